package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;

/**
 * <p> Essa classe monitora vários nomes de filas diferentes ao mesmo tempo e repassa as
 * mensagens para seu listener sempre que houver uma mensagem disponível. </p>
 * <p> A sincronização garante que a qualquer momento haja apenas um listener tratando uma mensagem.
 * Qualquer uma das filas pode receber uma mensagem e sempre será encaminhada ao mesmo
 * listener desde que o mesmo esteja desocupado. </p>
 * */
public class PoolConsumidores implements ConsumidorListener {
    
    private final ConsumidorListener listener;
    
    /**
     * Inicializa um consumidor notificante, em uma thread própria, para cada fila.
     * 
     * @param idFilas nomes das filas a serem monitoradas, deve haver ao menos duas
     * @param listener deve ser único para que seja garantido que a sincronização funcione
     * @param isDaemon define se sera usado daemon thread
     * */
    public PoolConsumidores(String[] idFilas, ConsumidorListener listener, boolean isDaemon, long timeout, long delayIfEmpty) {
        // Null or fewer than two queue names is rejected.
        if (idFilas == null || idFilas.length < 2) {
            throw new IllegalArgumentException("Devem ser especificadas ao menos duas filas: " + Arrays.toString(idFilas));
        }
        this.listener = listener;
        final Set<String> set = new HashSet<>();
        for (int i = 0; i < idFilas.length; i++) {
            // Duplicate names are rejected, since each name gets its own consumer and thread.
            if (set.contains(idFilas[i])) {
                throw new IllegalArgumentException("Existem duas filas com o mesmo id: " + idFilas[i]);
            }
            set.add(idFilas[i]);
            
            // The pool registers itself as the listener, so every thread's messages pass through
            // the synchronized novaMensagem below.
            ConsumidorNotificante consumidorNotificante = new ConsumidorNotificanteBuilder(idFilas[i], null, this)
                    .withAssincrono(false)
                    .withTimeout(timeout)
                    .withDelay(delayIfEmpty)
                    .build();
            Thread thread = new Thread(consumidorNotificante);
            thread.setDaemon(isDaemon);
            thread.start();
        }
    }
    
    /**
     * Synchronizing on the pool lets only one thread at a time reach the wrapped listener. The
     * other consumer threads block here holding their message. The listener's result is returned
     * unchanged.
     */
    @Override
    public synchronized boolean novaMensagem(String fila, Message msg)
            throws ReenfileirarException {
        return listener.novaMensagem(fila, msg);
    }
    
}
