/*
 * Factory that builds JMS enqueuers and consumers for a named queue. Any exception thrown while
 * constructing one is wrapped in an EnfileiramentoException with a fixed message, so callers deal
 * with only one error type. All the consumer overloads end in the three-argument form, and the
 * map-based forms first turn their property map into a selector string through FilaUtil. ping
 * tests the broker by building a consumer on the queue "filaPing".
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaUtil;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fabrica de enfileiradores e consumidores JMS
 */
public class FilaJMS implements AbstractFilaFactory
{
	private final static Logger log = Logger.getLogger(FilaJMS.class);

	public Enfileirador getEnfileirador(String nomeFila) throws EnfileiramentoException
	{
		EnfileiradorJMS enfileirador;
		try
		{
			enfileirador = new EnfileiradorJMS (nomeFila);
		}
		catch (Exception e)
		{
			throw new EnfileiramentoException("Erro ao instanciar o EnfileiradorJMS", e);
		}
		return enfileirador;
	}

	public Consumidor getConsumidor(String nomeFila) throws EnfileiramentoException
	{
		ConsumidorJMS consumidor;
		try
		{
			consumidor = new ConsumidorJMS (nomeFila);
		}
		catch (Exception e)
		{
			throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", e);
		}
		return consumidor;
	}

    public Consumidor getConsumidor(String nomeFila, boolean autocommit, String selector) throws EnfileiramentoException
    {
        ConsumidorJMS consumidor;
        try
        {
            consumidor = new ConsumidorJMS (nomeFila, autocommit, selector);
        }
        catch (Exception e)
        {
            throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", e);
        }
        return consumidor;
    }

    public Consumidor getConsumidor(String idFila, boolean autocommit) throws EnfileiramentoException {
        // The explicit cast picks the String-selector overload, since a bare null would also match
        // the Map overload; a null selector means no filtering.
        return getConsumidor(idFila, autocommit, (String)null);
    }

    public Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException {
        // A selector-only request defaults to autocommit true.
        return getConsumidor(idFila, true, messageSelector);
    }
    
	public Consumidor getConsumidor(String idFila, boolean autocommit, Map<String, String> messageProperties) throws EnfileiramentoException {
        
        // The property map is converted into a message selector string, so consumers filter on the
        // same keys that EnfileiradorJMS writes as properties.
        return getConsumidor(idFila, autocommit, FilaUtil.montarMessageSelector(messageProperties));
    }
    
	public Consumidor getConsumidor(String idFila, Map<String, String> messageProperties) throws EnfileiramentoException {
        return getConsumidor(idFila, FilaUtil.montarMessageSelector(messageProperties));
    }

    public Enfileirador getEnfileirador(String idFila, boolean autocommit) throws EnfileiramentoException {
		EnfileiradorJMS enfileirador;
		try
		{
			enfileirador = new EnfileiradorJMS (idFila, autocommit);
		}
		catch (Exception e)
		{
			throw new EnfileiramentoException("Erro ao instanciar o EnfileiradorJMS", e);
		}
		return enfileirador;
    }
    
    /**
     * Returns false, and logs the problem, when the ping consumer cannot even be built; otherwise
     * the answer comes from the consumer's own ping.
     */
    public boolean ping() {
        ConsumidorJMS pinger;
        try {
            pinger = new ConsumidorJMS ("filaPing",true);
        } catch (Exception ex) {
            log.error("Problema com jms no ping",ex);
            return false;
        }
        
        return pinger.ping();
    }

}
