/*
 * Hands out in-memory queues by name, creating a FilaMemoriaLocal on first request and caching it
 * in a concurrent map, so later requests for that name get the same instance. Producer and
 * consumer requests share that object: an enqueue through one is visible to consumers from the
 * other. Every getEnfileirador and getConsumidor overload delegates to getFila and ignores
 * autoCommit, acknowledge mode, selectors and property filters. Batch consumption is rejected,
 * ping always answers true and the mechanism id is only stored and returned.
 */
package br.com.zenmeren.util.fila.memoria;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class FilaMemoriaLocalFactory implements AbstractFilaFactory {

    static final Logger log = Logger.getLogger(FilaMemoriaLocalFactory.class);

    /**
     * One queue per name, shared by every producer and consumer of that name.
     */
    private ConcurrentHashMap<String, FilaMemoriaLocal> filas = new ConcurrentHashMap<String, FilaMemoriaLocal>();

    private String idMecanismo;

    public FilaMemoriaLocalFactory(String idMecanismo) {
        this.idMecanismo = idMecanismo;
    }

    @Override
    public Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException {
        return getFila(idFila);
    }

    /**
     * A null name makes ConcurrentHashMap throw NullPointerException.
     */
    public final FilaMemoriaLocal getFila(String nome) {
        if (this.filas.containsKey(nome)) {
            return this.filas.get(nome);
        } else {
        	//putIfAbsent garante que apenas uma fila fique registrada por nome
            this.filas.putIfAbsent(nome, new FilaMemoriaLocal(nome));
            // Reading back after putIfAbsent returns whichever instance won a race between two
            // threads; the losing thread's new queue is simply dropped.
            return this.filas.get(nome);
        }
    }

    @Override
    public Enfileirador getEnfileirador(String idFila, boolean autoCommit) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila, boolean autoCommit) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila, boolean autoCommit, String messageSelector) throws EnfileiramentoException {
        // The selector is ignored, so every message in the queue is delivered.
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila, boolean autoCommit, int ackmode, String messageSelector) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode, String messageSelector) throws EnfileiramentoException {
        // Consumo em batch has no in-memory support and always fails.
        throw new NotImplementedException("Consumo em batch nao suportado.");
    }

    @Override
    public Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila, boolean autoCommit, Map<String, String> messageProperties) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public Consumidor getConsumidor(String idFila, Map<String, String> messageProperties) throws EnfileiramentoException {
        return getFila(idFila);
    }

    @Override
    public boolean ping() {
        // No connection is involved, so the mechanism is reported as always available.
        return true;
    }

    @Override
    public String getIdMecanismo() {
        return idMecanismo;
    }
}
