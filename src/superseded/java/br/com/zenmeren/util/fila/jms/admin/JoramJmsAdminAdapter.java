package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;

import org.apache.log4j.Logger;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.QueueTcpConnectionFactory;

/**
 * JmsAdmin for Joram. garantirFila connects the static AdminModule to the configured host and port
 * with admin credentials, creates the queue or fetches the existing one, and opens it to every
 * user. The finally block disconnects on every path, and the method is synchronized so calls on
 * one adapter don't overlap on the shared admin connection. getConnectionFactory builds a single
 * TCP queue connection factory from the same host and port on first use and reuses it after that.
 */
class JoramJmsAdminAdapter implements JmsAdmin {
	protected static Logger log = Logger.getLogger(JoramJmsAdminAdapter.class);

	private static Config config = ConfigPool.getConfig("joram");
	
	/* (non-Javadoc)
	 * @see br.com.zenmeren.util.fila.jms.admin.JmsAdmin#garantirFila(java.lang.String)
	 */
	synchronized public Queue garantirFila(String nomeFila)
			throws EnfileiramentoException {
		try {
			log.debug("criando ou obtendo fila - inicio");
			AdminModule.connect(config.getProperty("factory.host"),
					Integer.parseInt(config.getProperty("factory.port")),
					config.getProperty("factory.user"),
					config.getProperty("factory.pass"), 60);

			//obtem um objeto queue, ou cria na inexistencia da mesma
			org.objectweb.joram.client.jms.Queue queue = org.objectweb.joram.client.jms.Queue
					.create(nomeFila);

			/*
			 * configura objeto queue, permitindo leitura e escrita livre.
			 */
			queue.setFreelyReadable(true);
			// Free reading and writing let any client, whatever its credentials, consume from and
			// produce to the queue.
			queue.setFreelyWriteable(true);

			log.debug("criando ou obtendo fila - fim");
			return queue;
		} catch (AdminException ex) {
			// Each checked admin or network failure is wrapped; a non-numeric port raises
			// NumberFormatException, which is unchecked and escapes garantirFila unwrapped.
			throw new EnfileiramentoException(ex);
		} catch (ConnectException ex) {
			throw new EnfileiramentoException(ex);
		} catch (UnknownHostException ex) {
			throw new EnfileiramentoException(ex);
		} finally {
			//desconecta do admin
			AdminModule.disconnect();
		}
	}
	
	/**
	 * Cached per adapter instance; because JmsAdminFactory keeps one adapter, every consumer and
	 * enqueuer obtained through it shares this factory.
	 */
	private QueueConnectionFactory cfSingleton;
	
	/* (non-Javadoc)
	 * @see br.com.zenmeren.util.fila.jms.admin.JmsAdmin#getConnectionFactory()
	 */
	public ConnectionFactory getConnectionFactory()
		throws EnfileiramentoException {
		try {
		    //fabrica unica, compartilhada por consumidores e enfileiradores
			if ( cfSingleton == null ) {
				cfSingleton = QueueTcpConnectionFactory.create(config
						.getProperty("factory.host"), Integer
						.parseInt(config.getProperty("factory.port")));
			}
			return cfSingleton;
		} catch (Exception ex) {
			// Unlike in garantirFila, a non-numeric factory.port fails here wrapped as an
			// EnfileiramentoException, and the cache stays null, so the next call retries.
			throw new EnfileiramentoException(ex);
		}
	}
}
