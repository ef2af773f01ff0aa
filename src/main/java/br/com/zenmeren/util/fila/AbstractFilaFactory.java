package br.com.zenmeren.util.fila;

import java.util.Map;

/**
 * Fabrica de meios de enfileiramento
 */
public interface AbstractFilaFactory {

    /**
     * Every factory method reports failure as the checked EnfileiramentoException.
     */
    Enfileirador getEnfileirador(String nomeFila) throws EnfileiramentoException;
    Enfileirador getEnfileirador(String nomeFila, boolean insistente) throws EnfileiramentoException;

    Consumidor getConsumidor(String nomeFila) throws EnfileiramentoException;
    Consumidor getConsumidor(String nomeFila, boolean transacional) throws EnfileiramentoException;
    Consumidor getConsumidor(String nomeFila, boolean transacional, String seletor) throws EnfileiramentoException;
    Consumidor getConsumidor(String nomeFila, boolean transacional, int prefetch, String seletor) throws EnfileiramentoException;
    /**
     * seletor is a message selector string. BufferMensagensAntigasFila passes "JMSTimestamp <=
     * ...L". tamMaxLote bounds the batch size.
     */
    ConsumidorEmBatch getConsumidorEmBatch(String nomeFila, int tamMaxLote, String seletor) throws EnfileiramentoException;

    Consumidor getConsumidor(String nomeFila, String seletor) throws EnfileiramentoException;

    Consumidor getConsumidor(String nomeFila, boolean transacional, Map<String, String> propriedades) throws EnfileiramentoException;
    Consumidor getConsumidor(String nomeFila, Map<String, String> propriedades) throws EnfileiramentoException;

    /**
     * Verifica se o mecanismo configurado esta operacional e responde a pings.
     *
     * @return true se estiver operando normalmente
     */
    boolean ping();

    /**
     * @return o identificador do mecanismo de fila.
     */
    String getIdMecanismo();
}
