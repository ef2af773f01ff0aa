/*
 * Resolves JBossMQ queues and the connection factory by JNDI name through ServiceLocator. A queue
 * is looked up as "queue/" plus its name, and the factory as "ConnectionFactory". The adapter
 * keeps no state: connection details come back as null or 0, the property holder is ignored, and
 * counting and message properties are unsupported.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class JBossMQJmsAdminAdapter implements JmsAdmin {

	private static Logger log = Logger.getLogger(JBossMQJmsAdminAdapter.class);

	@Override
	public Queue garantirFila(String nomeFila) throws EnfileiramentoException {
		try {
			log.debug("criando ou obtendo fila - inicio");
			// Nothing is created here; for "pedidos" the result is whatever ServiceLocator returns
			// for "queue/pedidos".
			Queue queue = ServiceLocator.getInstance().getQueue("queue/"+nomeFila);
			log.debug("criando ou obtendo fila - fim");
			return queue;
		} catch (ServiceLocatorException e) {
			throw new EnfileiramentoException (e);
		}
	}


	@Override
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
	       try {
	            // Any exception, checked or not, is wrapped in EnfileiramentoException.
	            return ServiceLocator.getInstance().getQueueConnectionFactory("ConnectionFactory");
	        } catch (Exception e) {
	            throw new EnfileiramentoException(e);
	        }
	}
	
	/**
	 * Connection details are not tracked here, so callers get null or 0 and must not use them to
	 * open connections.
	 */
	@Override
	public String getHost() {
		return null;
	}

	@Override
	public int getPort() {
		return 0;
	}

	@Override
	public String getUsername() {
		return null;
	}

	@Override
	public String getPassword() {
		return null;
	}

	@Override
	public ReadablePropertyHolder getPropertyHolder() {
		return null;
	}

	@Override
	public void setPropertyHolder(ReadablePropertyHolder holder) {
	}

	/**
	 * Operacao nao suportada pela implementacao padrao.
	 */
	@Override
	public int contarMensagens(String nomeFila) throws EnfileiramentoException {
		throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
	}
	
	/**
	 * Operacao nao suportada pela implementacao padrao.
	 */
	@Override
	public void adicionarPropriedadeNaMensagem(Object chave, Object valor, Message mensagem) throws JMSException {
		throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
	}
}
