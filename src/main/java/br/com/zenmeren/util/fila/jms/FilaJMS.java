/*
 * Factory that builds JMS senders and consumers for queues under one mechanism id given at
 * construction. Each get method creates a new agent, which connects at once, and wraps any failure
 * in an EnfileiramentoException. The overloads that take a property map turn it into a selector
 * through FilaUtil before delegating. Batch consumption is not provided, and ping opens a direct
 * connection instead of borrowing from the pool.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaUtil;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Classe concreta do padrao factory method da interface Fila que padroniza a
 * classe de acesso a filas, para uso do JMS. Esta classe faz acesso a Filas do JMS.
 * 
 *
 */
public class FilaJMS implements AbstractFilaFactory{
	
	private static final Logger log = Logger.getLogger(FilaJMS.class);
	/**
	 * Passed to every agent created here; it selects the JmsAdmin and the connection pool they
	 * use.
	 */
	private final String idMecanismo;
	
	public FilaJMS(String idMecanismo) {
		this.idMecanismo = idMecanismo;
	}

    /**
     * Each call builds a new agent with its own session, which the caller closes with fechar.
     */
    public Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException {
    	try {
			return new EnfileiradorJMS(idMecanismo, idFila);
		} catch (Exception ex) {
			throw new EnfileiramentoException("Erro ao instanciar o EnfileiradorJMS", ex);
		}
    }

    public Enfileirador getEnfileirador(String idFila, boolean autoCommit) throws EnfileiramentoException {
    	try {
			return new EnfileiradorJMS(idMecanismo, idFila, autoCommit);
		} catch (Exception ex) {
			throw new EnfileiramentoException("Erro ao instanciar o EnfileiradorJMS", ex);
		}
    }
    
    public Consumidor getConsumidor(String idFila) throws EnfileiramentoException {
    	try {
			return new ConsumidorJMS(idMecanismo, idFila);
		} catch (Exception ex) {
			throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", ex);
		}
    }

    public Consumidor getConsumidor(String idFila, boolean autoCommit) throws EnfileiramentoException {
    	// The cast to String picks the selector overload, so this yields a consumer with no
    	// selector.
    	return getConsumidor(idFila, autoCommit, (String)null);    
    }

	public Consumidor getConsumidor(String idFila, boolean autoCommit,
			String messageSelector) throws EnfileiramentoException {
		try {
			return new ConsumidorJMS(idMecanismo, idFila, autoCommit, messageSelector);
		} catch (Exception ex) {
			throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", ex);
		}		
	}

	public Consumidor getConsumidor(String idFila, boolean autoCommit,
			int ackmode, String messageSelector) throws EnfileiramentoException {
		
		try {
			return new ConsumidorJMS(idMecanismo, idFila, autoCommit, ackmode, messageSelector);
		} catch (Exception ex) {
			throw new EnfileiramentoException("Erro ao instanciar o ConsumidorJMS", ex);
		}		
	}

	/**
	 * Throws the unchecked NotImplementedException on every call, not the declared
	 * EnfileiramentoException.
	 */
	public ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode,
			String messageSelector) throws EnfileiramentoException {
		throw new NotImplementedException("Consumo em batch nao suportado.");
	}

	/**
	 * autoCommit defaults to true here, giving a non-transacted session.
	 */
	public Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException {
		return this.getConsumidor(idFila, true, messageSelector);
	}

	public Consumidor getConsumidor(String idFila, boolean autoCommit,
			Map<String, String> messageProperties)
			throws EnfileiramentoException {
		
		// The map is turned into a selector string before delegating, so filtering happens in the
		// JMS consumer.
		return this.getConsumidor(idFila, autoCommit,
				FilaUtil.montarMessageSelector(messageProperties));
	}

	public Consumidor getConsumidor(String idFila,
			Map<String, String> messageProperties)
			throws EnfileiramentoException {
		
		return this.getConsumidor(idFila, 
				FilaUtil.montarMessageSelector(messageProperties));
	}

	/**
	 * A connection is opened through JMSRegistry outside the pool, so a pool failure does not show
	 * up here; it is closed in finally, and a close error is only logged without changing the
	 * result.
	 */
	public boolean ping() {
		Connection conn = null;
		try {
			conn = JMSRegistry.makeConnection(idMecanismo);
			return true;
		} catch (Exception ex) {
			log.error("Problema com jms no ping", ex);
			return false;
		} finally {
			if (conn!=null)
				try {
					conn.close();
				} catch (JMSException e) {
					log.error("Problema ao fechar conexão JMS durante o ping", e);					
				}
		}
	}

	public String getIdMecanismo() {
		return this.idMecanismo;
	}
}
