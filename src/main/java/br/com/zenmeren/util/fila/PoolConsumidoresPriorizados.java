/*
 * Consumes from several JMS queues on one thread and gives strict priority to earlier queue names.
 * Each round scans the queues in order and stops at the first message, which goes to the listener.
 * The message is committed when the listener returns true and rolled back when it returns false. A
 * ReenfileirarException puts the message back on the same queue through a cached
 * EnfileiradorInsistente, then commits the original. Consumers are rebuilt by init at start-up,
 * after a round with no messages and after queue errors. The loop runs until parar sets the stop
 * flag, and all consumers are closed on exit.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * <p> Monitora diversas filas ao mesmo tempo dando MAIS prioridade de processamento para as
 * primeiras filas que para as filas posteriores na lista. </p>
 * <p> As exceções {@link ReenfileirarException} são tratadas aqui internamente. Para cada fila,
 *  um {@link EnfileiradorInsistente} será criado e a mensagem será enfileirada na mesma fila.</p>
 * */
public class PoolConsumidoresPriorizados implements Runnable {
    
    /**
     * In milliseconds, both the default extra wait after an empty round and the pause before
     * rebuilding consumers after a queue error.
     */
    protected static final long DELAY_PADRAO = 2000L;

    /**
     * The default wait passed to each consumir call.
     */
    protected static final long TIMEOUT_PADRAO = 50;

    private static final Logger LOG = Logger.getLogger(PoolConsumidoresPriorizados.class);
    
    protected final String mecanismo;

    private final String[] idFilas;
    
    /** timeout para cada consumir */
    private final long timeout;
    private final long delayIfEmpty;
    /**
     * Indexed in step with idFilas. The array is empty until init fills it, and a null slot tells
     * the loop to rebuild all consumers.
     */
    private final Consumidor[] consumidores;
    protected String messageSelector;
    private ConsumidorListener listener;
    /**
     * Volatile so a parar call from another thread is seen by the consuming loop.
     */
    private volatile boolean stop = false;

    /**
     * Lazily filled by getEnfileirador, with one entry per queue that has needed a re-enqueue.
     */
    private Map<String, EnfileiradorInsistente> enfileiradores = new HashMap<>();
    
    public PoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener) {
        this(idFilas, listener, TIMEOUT_PADRAO, DELAY_PADRAO);
    }
    
    /**
     * 
     * @param idFilas nome das filas a serem monitoradas
     * @param listener listener para as mensagens
     * @param timeout timeout para cada consumir
     * @param delayIfEmpty espera adicional no consumir seguinte a uma volta sem mensagens
     */
    public PoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener, long timeout, long delayIfEmpty) {
        this(idFilas, listener, timeout, delayIfEmpty, null, null);
    }
    
    /**
     * 
     * @param idFilas nome das filas a serem monitoradas
     * @param listener listener para as mensagens
     * @param timeout timeout para cada consumir
     * @param delayIfEmpty espera adicional no consumir seguinte a uma volta sem mensagens
     * @param messageSelector optional selector
     * @param mecanismo mecanismo de fila
     */
    public PoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener, 
            long timeout, long delayIfEmpty, String messageSelector, String mecanismo) {
        this.messageSelector = messageSelector;
        this.mecanismo = mecanismo;
        // At least two distinct names are required; null, a single name or a repeated name throws
        // IllegalArgumentException before any field derived from the list is set.
        if (idFilas == null || idFilas.length < 2) {
            throw new IllegalArgumentException("Devem ser especificadas ao menos duas filas: " + Arrays.toString(idFilas));
        }
        final Set<String> set = new HashSet<>();
        for (int i = 0; i < idFilas.length; i++) {
            if (set.contains(idFilas[i])) {
                throw new IllegalArgumentException("Existem duas filas com o mesmo id: " + idFilas[i]);
            }
            set.add(idFilas[i]);
        }
        this.idFilas = idFilas;
        this.listener = listener;
        this.timeout = timeout;
        this.delayIfEmpty = delayIfEmpty;
        // Only sized here; no connection is opened until run calls init.
        this.consumidores = new Consumidor[idFilas.length];
        if (this.timeout == 0) {
            LOG.warn("O timeout esta definido como 0. Isso pode causar problemas de comunicacao se o servidor de fila cair");
        }
    }
    
    public void setListener(ConsumidorListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        // A failed start-up is only logged. Slots left null make the loop call init again, so the
        // pool keeps retrying instead of exiting.
        try {
            init();
        } catch (EnfileiramentoException ex) {
            LOG.fatal("Nao foi possivel subir o PoolConsumidoresPriorizado por problema em uma das fila.", ex);
        }
        // Set after a round with no messages, so the next round waits longer on the first queue
        // only. With the defaults that is 2000 + 50 = 2050 for the first queue, then 50 for the
        // others.
        boolean vazio = false;
        loop:
        while (!stop) {
            Message obj = null;
            String idFila = null;
            Consumidor consumidor = null;
            try {
                LOG.debug("Consumir mensagem - start");
                // Each round restarts at index 0 and ends at the first message, so a later queue
                // is read only when every earlier queue returned nothing in that same round.
                for (int i = 0; i < consumidores.length && obj == null; i++) {
                    idFila = idFilas[i];
                    consumidor = consumidores[i];
                    // A slot can be null after a partial init failure; the whole set is rebuilt
                    // and the round restarts from the first queue.
                    if (consumidor == null) {
                        init();
                        continue loop;
                    }
                    obj = consumidor.consumir(vazio ? delayIfEmpty + timeout : timeout);
                    vazio = false;
                    // Checked after each consume, so a message taken just as parar is called is
                    // rolled back instead of processed, and the loop exits.
                    if (stop) {
                        try {
                            consumidor.rollback();
                        } catch (EnfileiramentoException ex) {
                            LOG.warn("Recebi comando de parar, havia pego uma mensagem da fila " + idFilas[i]
                                    + ", mas nao foi possivel dar rollback explicito.");
                        }
                        break loop;
                    }
                }
                // With no message anywhere, all consumers are closed and recreated before the
                // next, longer-waiting round.
                if (obj == null) {
                    vazio = true;
                    init();
                } else {
                    // The listener's boolean decides the outcome: true commits the message and
                    // false rolls it back on the consumer it came from.
                    if (listener.novaMensagem(idFila, obj)) {
                        consumidor.commit();
                    } else {
                        consumidor.rollback();
                    }
                    LOG.debug("Processamento - end");
                }
                // Runs only after a round that completes normally, whether or not a message was
                // processed. Exceptions and the stop break skip it.
                loopCompleto();
            } catch (EnfileiramentoException ex) {
                // idFila here is the last queue tried in the round, which need not be the one that
                // failed during init.
                LOG.error("Problemas com enfileiramento no PoolConsumidoresPriorizados da fila " + idFila + ". Aguardando 2 segundos pela solucao do problema.", ex);
                try {
                    Thread.sleep(DELAY_PADRAO);
                    init();
                } catch (InterruptedException iex) {
                    LOG.error("Sono da thread interrompido", ex);
                    // Restores the interrupt flag; the loop itself still runs until stop is set.
                    Thread.currentThread().interrupt();
                } catch (EnfileiramentoException eex) {
                    LOG.fatal("Erro fatal na reinicializacao da thread: " + eex.getMessage(), eex);
                }
            } catch (RuntimeException ex) {
                LOG.fatal("Erro inesperado", ex);
                try {
                    if (consumidor != null) {
                        // Rolls back whatever the current consumer holds so a message the listener
                        // failed on is not lost. The 500 ms pause keeps a repeating failure from
                        // spinning the thread.
                        consumidor.rollback();
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LOG.error("Sono da thread interrompido", e);
                        Thread.currentThread().interrupt();
                    }
                } catch (EnfileiramentoException ex1) {
                    LOG.fatal("Nao foi possivel recuperar o lote.", ex1);
                }
            } catch (ReenfileirarException e) {
                try {
                    // Republishes the message on its own queue, then commits so the original copy
                    // is removed. If republishing fails, the original is rolled back and the
                    // thread pauses 1 s.
                    reenfileirar(idFila, obj);
                    consumidor.commit();
                } catch (EnfileiramentoException e1) {
                    try {
                        consumidor.rollback();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e3) {
                            LOG.error("Sono da thread interrompido", e3);
                            Thread.currentThread().interrupt();
                        }
                    } catch (EnfileiramentoException e2) {
                        LOG.fatal("Nao foi possivel recuperar a mensagem.", e2);
                    }
                }
            }
        }
        // Reached only after stop; every open consumer is closed and its slot cleared, and close
        // errors are logged without ending the cleanup.
        for (int i = 0; i < consumidores.length; i++) {
            if (consumidores[i] != null) {
                try {
                    consumidores[i].fechar();
                } catch (EnfileiramentoException e) {
                    LOG.warn("Erro ao finalizar o consumidor: " + e.getMessage(), e);
                }
                consumidores[i] = null;
            }
        }
        LOG.info("PoolConsumidoresPriorizados FINALIZADO!");
    }

    /**
     * É chamado no inicio, quando nenhuma fila tem mensagens e após falhas de enfileiramento.
     * <br>Na primeira chamada, nunca fecha.
     */
    protected void init() throws EnfileiramentoException {
        //fecha e atribui null
        for (int i = 0; i < this.idFilas.length; i++) {
            // Close errors are only logged at debug level, so one broken consumer does not stop
            // the others from being released.
            try {
                if (this.consumidores[i] != null) {
                    this.consumidores[i].fechar();
                    this.consumidores[i] = null;
                }
            } catch (EnfileiramentoException ex) {
                LOG.debug(ex.getMessage());
            }
        }
        //cria novas instancias
        for (int i = 0; i < this.idFilas.length; i++) {
            // If newConsumidor throws partway, the slots after that point stay null and the
            // exception goes to the caller. The loop later sees the null slots and calls init
            // again.
            this.consumidores[i] = this.newConsumidor(this.idFilas[i]);
        }
    }

    /**
     * É chamado ao fim de cada volta pelos consumidores, com ou sem mensagem processada.
     * Se a volta tiver sido abortada, não entra aqui.
     */
    protected void loopCompleto() throws EnfileiramentoException {
    }

    private void reenfileirar(String idFila, Message msg) throws EnfileiramentoException {
        getEnfileirador(idFila).enfileirar(msg);
    }
    
    /**
     * Overridable factory used by init for every queue slot.
     */
    protected Consumidor newConsumidor(String idFila) throws EnfileiramentoException {
        return FilaFactory.getInstance(mecanismo).getConsumidor(idFila, false, messageSelector);
    }
    
    private EnfileiradorInsistente getEnfileirador(String idFila) throws EnfileiramentoException {
        EnfileiradorInsistente enf = enfileiradores.get(idFila);
        // The first lookup runs without a lock; on a miss, the map is checked again inside
        // synchronized so that only one instance is put for each queue.
        if (enf == null) {
            synchronized (this) {
                enf = enfileiradores.get(idFila);
                if (enf == null) {
                    enf = new EnfileiradorInsistente(mecanismo, idFila);
                    enfileiradores.put(idFila, enf);
                }
            }
        }
        return enf;
    }

    /** Aborta o loop e finaliza todos os consumidores. */
    public void parar() {
        // The loop stops at its next check, so a consumir call already waiting finishes first, up
        // to its timeout.
        stop = true;
    }
    
    public String getMessageSelector() {
        return messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }
    
}
