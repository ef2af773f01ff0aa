/*
 * Keeps messages in an unbounded in-process queue that one object both produces to and consumes
 * from, building text or object messages from plain values and copying any caller properties onto
 * them. Every enqueue ends in the private two-argument enfileirar. A message with a notBefore
 * property is handed to a scheduled executor, whose task later calls the same method with the
 * delay ignored. Any other message is appended and waiting consumers are woken. Consumers poll
 * and, when the queue is empty, wait on its monitor up to a timeout, pairing with the producers'
 * notifyAll; commit, rollback and fechar only log.
 */
package br.com.zenmeren.util.fila.memoria;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class FilaMemoriaLocal implements Enfileirador, Consumidor {

    private static final Logger LOG = Logger.getLogger(FilaMemoriaLocal.class);

    /**
     * Logger named "BENCHMARK", used only by the scheduled task to trace delayed enqueues.
     */
    private static Logger benchLog = Logger.getLogger("BENCHMARK");

    private String nomeFila;

    /**
     * Used as a FIFO: add appends at the tail and poll takes from the head; its monitor is also
     * the wait/notify point between producers and consumers.
     */
    private Queue<Message> fila = new ConcurrentLinkedDeque<Message>();

    /**
     * Largest size seen right after an immediate append; delayed messages count only once they
     * actually land in the queue.
     */
    private int peak;

    private ScheduledThreadPoolExecutor scheduledExecutor;

    public FilaMemoriaLocal(String nomeFila) {
        this.nomeFila = nomeFila;
        // Five core threads run the delayed enqueues scheduled by the private enfileirar.
        this.scheduledExecutor = new ScheduledThreadPoolExecutor(5, new ThreadPoolExecutor.CallerRunsPolicy());
    }

    @Override
    public String getNomeFila() {
        return nomeFila;
    }

    @Override
    public int contarMensagens() throws EnfileiramentoException {
        // The deque's size() walks the elements, so the count can already be stale while others
        // enqueue or consume.
        return fila.size();
    }

    @Override
    public void enfileirar(Serializable obj) throws EnfileiramentoException {
        enfileirar(criarMensagem(obj));
    }

    @Override
    public Message consumir() throws EnfileiramentoException {
        // Default wait of 1000 ms when the queue is empty.
        return consumir(1000L);
    }

    @Override
    public void fechar() throws EnfileiramentoException {
        LOG.debug("fechar");
    }

    @Override
    public Message consumir(long timeout) throws EnfileiramentoException {
        // Lock-free fast path; the monitor is taken only when nothing is waiting.
        Message mensagem = fila.poll();
        if (mensagem == null) {
            try {
                synchronized (fila) {
                    // Polling again under the lock avoids a lost wakeup: a producer appends before
                    // taking this lock to notify, so anything added before we locked is found
                    // here, and anything added later is notified only after wait has released the
                    // lock.
                    mensagem = fila.poll();
                    if (mensagem == null) {
                        // wait(0) waits until notified. After the wait the poll can still return
                        // null, on timeout, a spurious wakeup, or another consumer taking the
                        // message first.
                        fila.wait(timeout);
                        mensagem = fila.poll();
                    }
                }
            } catch (InterruptedException e) {
                LOG.error("Falha ao consumir mensagem da fila.", e);
                Thread.currentThread().interrupt();// restore interrupt status
                throw new EnfileiramentoException(e);
            }
        }
        return mensagem;
    }

    @Override
    public void enfileirar(String texto) throws EnfileiramentoException {
        enfileirar(criarMensagem(texto));
    }

    @Override
    public String consumirString() throws EnfileiramentoException {
        try {
            Message mensagem = consumir();
            if (mensagem == null) {
                return null;
            } else {
                // The head message must be a TextMessage; one enqueued from a Serializable is an
                // ObjectMessageMemoryLocal and the cast throws ClassCastException.
                return ((TextMessage) mensagem).getText();
            }
        } catch (JMSException ex) {
            throw new EnfileiramentoException(ex);
        }
    }

    @Override
    public void enfileirar(String texto, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
        MessageMemoryLocal<String> msg = criarMensagem(texto);
        if (messageProperties != null) {
            // Properties are copied one by one and a null map is skipped; a "notBefore" key here
            // makes the message a delayed one.
            for (String key : messageProperties.keySet()) {
                msg.putPropertie(key, messageProperties.get(key));
            }
        }
        enfileirar(msg);
    }

    @Override
    public String consumirString(long timeout) throws EnfileiramentoException {
        try {
            Message mensagem = consumir(timeout);
            if (mensagem == null) {
                return null;
            } else {
                return ((TextMessage) mensagem).getText();
            }
        } catch (JMSException ex) {
            throw new EnfileiramentoException(ex);
        }
    }

    @Override
    public void enfileirar(Serializable obj, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
        MessageMemoryLocal<Serializable> msg = criarMensagem(obj);
        if (messageProperties != null) {
            for (String key : messageProperties.keySet()) {
                msg.putPropertie(key, messageProperties.get(key));
            }
        }
        enfileirar(msg);
    }

    @Override
    public boolean hasNext() throws EnfileiramentoException {
        return !this.fila.isEmpty();
    }

    @Override
    public void enfileirar(Message msg) throws EnfileiramentoException {
        // The public path never skips the delay check; only the scheduled task passes true.
        enfileirar(msg, false);
    }

    @Override
    public void commit() throws EnfileiramentoException {
        LOG.debug("commit");
    }

    public static MessageMemoryLocal<String> criarMensagem(String texto) {
        return new TextMessageMemoryLocal(texto);
    }

    @Override
    public void rollback() throws EnfileiramentoException {
        LOG.debug("rollback");
    }

    public static MessageMemoryLocal<Serializable> criarMensagem(Serializable conteudo) {
        return new ObjectMessageMemoryLocal(conteudo);
    }

    private void enfileirar(Message msg, boolean ignoraDelay) throws EnfileiramentoException {
        try {
            long delay;
            // ignoraDelay keeps a rescheduled message from being scheduled again, since it still
            // carries notBefore when the task re-enters here.
            if (msg.propertyExists("notBefore") && !ignoraDelay) {
                if (msg.getObjectProperty("notBefore") instanceof Date) {
                    Date notBefore = (Date) msg.getObjectProperty("notBefore");
                    // Example: a notBefore 5000 ms ahead gives a delay of 5000. A past date gives
                    // a negative delay, which the executor runs without waiting.
                    delay = notBefore.getTime() - System.currentTimeMillis();
                } else {
                    // Any non-Date value must be stored as a Long, because getLongProperty unboxes
                    // by cast; absence is already ruled out by propertyExists.
                    Long notBefore = msg.getLongProperty("notBefore");
                    delay = notBefore - System.currentTimeMillis();
                }
                scheduledExecutor.schedule(new AgendamentoEnfileiramento(this, msg), delay, TimeUnit.MILLISECONDS);
                // Returning keeps the message out of the queue until the task appends it.
                return;
            }
            fila.add(msg);
            //notifica os consumidores que ha novos registros na fila, para nao ter que ficar consultando a cada x tempo toda a fila.
            synchronized (fila) {
                fila.notifyAll();
            }
            peak = Math.max(peak, fila.size());
        } catch (JMSException e) {
            throw new EnfileiramentoException(e);
        }
    }

    /**
     * Carries the owning queue and message until the delay expires, then appends the message with
     * the delay ignored.
     */
    private class AgendamentoEnfileiramento implements Runnable {

        private FilaMemoriaLocal fila;
        private Message msg;

        AgendamentoEnfileiramento(FilaMemoriaLocal fila, Message msg) {
            this.fila = fila;
            this.msg = msg;
        }

        @Override
        public void run() {
            try {
                benchLog.debug("BENCHMARK - agendamento---------------");
                this.fila.enfileirar(msg, true);
                benchLog.debug("BENCHMARK - mensagem enfileirada com delay");
            } catch (EnfileiramentoException e) {
                // run cannot throw the checked exception, so it is wrapped; the executor keeps it
                // in the task's future instead of the caller seeing it.
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Exposes the high-water mark kept by the private enfileirar.
     */
    protected int getPeak() {
        return peak;
    }

}
