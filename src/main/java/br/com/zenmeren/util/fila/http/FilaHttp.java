/*
 * Factory that builds HTTP-backed producers and consumers for named queues. At class load it reads
 * a provider class name from the "filahttp" configuration and instantiates it by reflection. Every
 * producer and consumer it creates gets its EnfileiradorConnectionConfig from a fresh call to that
 * provider. Consumer overloads narrow down to the name, autoCommit and selector form, and consumer
 * construction failures are wrapped in EnfileiramentoException.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Implementação da interface de fila baseada em HTTP.
 */
public class FilaHttp implements AbstractFilaFactory {

    /**
     * Loaded when the class is initialised, so the "filahttp" configuration must exist before
     * FilaHttp is first used.
     */
    private static Config config = ConfigPool.getConfig("filahttp");
    /**
     * Shared by all instances; assigned only in the static block.
     */
    private static FilaHttpConnectionConfigProvider configProvider;

    /**
     * Only returned by getIdMecanismo; no queue operation here uses it.
     */
    private final String idMecanismo;

    static {
        // Any failure below becomes a RuntimeException during class initialisation. The JVM then
        // reports it as ExceptionInInitializerError, and FilaHttp stays unusable for the life of
        // the class loader.
        String nomeclasse = config.getProperty("config.provider.class", true);
        try {
            // The named class must be public, implement FilaHttpConnectionConfigProvider and have
            // an accessible no-argument constructor.
            configProvider = (FilaHttpConnectionConfigProvider) Class.forName(nomeclasse).newInstance();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                "Classe informada como config provider para fila HTTP nao foi encontrada: " + nomeclasse, e);
        } catch (InstantiationException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * Cria uma nova instancia da clase.
     * 
     * @param idMecanismoFilaHttp Identificador do mecanismo de comunicacao de fila utilizado.
     */
    public FilaHttp(String idMecanismoFilaHttp) {
        this.idMecanismo = idMecanismoFilaHttp;
    }

    @Override
    public Enfileirador getEnfileirador(String nomeFila) throws EnfileiramentoException {
        return new EnfileiradorHttp(configProvider.getConfig(), nomeFila);
    }

    @Override
    public Enfileirador getEnfileirador(String nomeFila, boolean autoCommit) throws EnfileiramentoException {
        throw new NotImplementedException("");
    }

    @Override
    public Consumidor getConsumidor(String nomeFila) throws EnfileiramentoException {
        // When not given, autoCommit defaults to true.
        return getConsumidor(nomeFila, true);
    }

    @Override
    public Consumidor getConsumidor(String nomeFila, boolean autoCommit) throws EnfileiramentoException {
        return getConsumidor(nomeFila, autoCommit, (String) null);
    }

    @Override
    public Consumidor getConsumidor(String nomeFila, boolean autoCommit, String selector)
            throws EnfileiramentoException {
        try {
            return new ConsumidorHttp(configProvider.getConfig(), nomeFila, autoCommit, selector);
        } catch (Exception ex) {
            throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", ex);
        }
    }

    /**
     * acknowledgeMode is dropped; only the name, autoCommit and selector reach the consumer.
     */
    @Override
    public Consumidor getConsumidor(String nomeFila,
                                    boolean autoCommit,
                                    int acknowledgeMode,
                                    String messageSelector) throws EnfileiramentoException {
        return getConsumidor(nomeFila, autoCommit, messageSelector);
    }

    /**
     * acknowledgeMode is ignored, and the batch consumer takes no autoCommit flag.
     */
    @Override
    public ConsumidorEmBatch getConsumidorEmBatch(String nomeFila, int acknowledgeMode, String messageSelector)
            throws EnfileiramentoException {
        try {
            return new ConsumidorHttpEmBatch(configProvider.getConfig(), nomeFila, messageSelector);
        } catch (Exception ex) {
            throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", ex);
        }
    }

    @Override
    public Consumidor getConsumidor(String nomeFila, String selector) throws EnfileiramentoException {
        return getConsumidor(nomeFila, true, selector);
    }

    @Override
    public Consumidor getConsumidor(String nomeFila, boolean autoCommit, Map<String, String> selectors)
            throws EnfileiramentoException {
        throw new NotImplementedException("");
    }

    @Override
    public Consumidor getConsumidor(String nomeFila, Map<String, String> selectors) throws EnfileiramentoException {
        return getConsumidor(nomeFila, true, selectors);
    }

    @Override
    public boolean ping() {
        throw new NotImplementedException("");
    }

    @Override
    public String getIdMecanismo() {
        return idMecanismo;
    }
}
