/*
 * JmsAdmin that only looks up objects already bound through ServiceLocator and creates nothing;
 * any lookup failure is rethrown as an EnfileiramentoException.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import org.apache.log4j.Logger;

public class JBossMQJmsAdminAdapter implements JmsAdmin {
	private static Logger log = Logger.getLogger(JBossMQJmsAdminAdapter.class);

	/* (non-Javadoc)
	 * @see br.com.zenmeren.util.fila.jms.admin.JmsAdmin#garantirFila(java.lang.String)
	 */
	public Queue garantirFila(String nomeFila) throws EnfileiramentoException {
		try {
			log.debug("criando ou obtendo fila - inicio");
			// The queue name is prefixed, so "pedidos" is looked up as "queue/pedidos"; a queue
			// with no binding fails rather than being created.
			Queue queue = ServiceLocator.getInstance().getQueue("queue/" + nomeFila);
			log.debug("criando ou obtendo fila - fim");
			return queue;
		} catch (ServiceLocatorException e) {
			throw new EnfileiramentoException(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see br.com.zenmeren.util.fila.jms.admin.JmsAdmin#getConnectionFactory()
	 */
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
		try {
			// Always looks up the factory bound under the fixed name "ConnectionFactory".
			return ServiceLocator.getInstance().getQueueConnectionFactory("ConnectionFactory");
		} catch (Exception e) {
			throw new EnfileiramentoException(e);
		}
	}
}
