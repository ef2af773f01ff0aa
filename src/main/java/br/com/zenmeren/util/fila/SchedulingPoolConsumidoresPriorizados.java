package br.com.zenmeren.util.fila;

/**
 * Consumidores agendados que obedecem prioridade.
 * <p>As mensagens são lidas respeitando a data de agendamento informada pela propriedade
 * {@code notBeforeProp}, e os consumidores são recriados ao fim de cada volta.
 */
public class SchedulingPoolConsumidoresPriorizados extends PoolConsumidoresPriorizados {
    
    private final String notBeforeProp;
    /**
     * Not set by any constructor, so it is false until setAcceptNotTagged is called.
     */
    private boolean acceptNotTagged;
    
    public SchedulingPoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener, String notBeforeProp) {
        // Defaults: timeout and delayIfEmpty of 2000 ms each, with no selector and no mechanism.
        this(idFilas, listener, notBeforeProp, 2000, 2000, null, null);
    }
    
    public SchedulingPoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener, String notBeforeProp,
            long timeout, long delayIfEmpty, String selector, String mecanismo) {
        super(idFilas, listener, timeout, delayIfEmpty, selector, mecanismo);
        this.notBeforeProp = notBeforeProp;
    }
    
    /**
     * Recreates all consumers after every completed pass, not only after empty passes or failures.
     */
    @Override
    protected void loopCompleto() throws EnfileiramentoException {
        this.init();
    }
    
    @Override
    protected Consumidor newConsumidor(String idFila) throws EnfileiramentoException {
        // Reads acceptNotTagged at build time, so a change made through the setter applies from
        // the next pass on.
        return FilaUtil.newConsumidorAgendado(idFila, mecanismo, messageSelector, notBeforeProp, acceptNotTagged);
    }
    
    public boolean isAcceptNotTagged() {
        return acceptNotTagged;
    }
    
    public void setAcceptNotTagged(boolean acceptNotTagged) {
        this.acceptNotTagged = acceptNotTagged;
    }
    
}
