package br.com.zenmeren.util.fila;

/**
 * Consumidor notificante que lê de uma fila respeitando uma data de agendamento na mensagem,
 * informada pela propriedade {@code notBeforeProp}.
 * 
 * <p> As mensagens são processadas pelo {@link ConsumidorListener} informado.</p>
 * 
 */
public class SchedulingConsumidorNotificante extends ConsumidorNotificanteOneMessage {
    
    /**
     * Name of the message property that holds the time before which the message must not be
     * delivered.
     */
    private final String notBeforeProp;
    /**
     * Mutable. It is read each time newConsumidor builds a consumer, so a change applies only to
     * consumers created after it.
     */
    private boolean acceptNotTagged;
    
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, long timeout, long delayIfEmpty) {
        this(idFila, listener, notBeforeProp, false, timeout, delayIfEmpty, null);
    }
    
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, boolean acceptNotTagged, long timeout, long delayIfEmpty, String selector) {
        this(idFila, listener, notBeforeProp,  acceptNotTagged, timeout, delayIfEmpty, selector, null);
    }
    
    /**
     * Create a new scheduling consumer.
     * @param idFila name of the queue
     * @param listener processor of the messages
     * @param notBeforeProp  field that holds the timestamp for the message
     * @param acceptNotTagged if true, accepts messages without the timestamp header
     * @param timeout timeout for consume
     * @param delayIfEmpty delay when the queue is empty
     * @param selector filter for the consumer
     * @param mecanismo queue mechanism
     */
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, boolean acceptNotTagged, long timeout, long delayIfEmpty, String selector, String mecanismo) {
        super(idFila, mecanismo, listener, false, timeout, delayIfEmpty, selector);
        this.notBeforeProp = notBeforeProp;
        this.acceptNotTagged = acceptNotTagged;
    }
    
    /**
     * Defaults: messages without the property are rejected, no selector, timeout 2000 ms, no extra
     * delay when empty.
     */
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp) {
        this(idFila, listener, notBeforeProp, false, null);
    }
    
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, boolean acceptNotTagged) {
        this(idFila, listener, notBeforeProp, acceptNotTagged, null);
    }
    
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, boolean acceptNotTagged, String selector) {
        this(idFila, listener, notBeforeProp, acceptNotTagged, 2000, 0, selector);
    }
    
    /**
     * Same defaults as above, with an explicit selector and mechanism.
     */
    public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String notBeforeProp, String selector, String mecanismo) {
        this(idFila, listener, notBeforeProp, false, 2000, 0, selector, mecanismo);
    }
    
    /**
     * Every consumer the parent creates is replaced by a scheduling consumer using this property
     * and flag.
     */
    @Override
    protected Consumidor newConsumidor() throws EnfileiramentoException {
        return FilaUtil.newConsumidorAgendado(
                idFila, tipoFila, messageSelector, notBeforeProp, acceptNotTagged);
    }
    
    public boolean isAcceptNotTagged() {
        return acceptNotTagged;
    }
    
    public void setAcceptNotTagged(boolean acceptNotTagged) {
        this.acceptNotTagged = acceptNotTagged;
    }
    
}
