/*
 * Reuses the ActiveMQ adapter's configuration but replaces the broker connection with an in-VM,
 * non-persistent one, so the inherited garantirFila and contarMensagens run against a local
 * embedded broker.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ActiveMQEmbeddedJmsAdminAdapter extends ActiveMQJmsAdminAdapter {

	public ActiveMQEmbeddedJmsAdminAdapter(String pathFileConfig) throws Exception {
		super(pathFileConfig);
	}

	@Override
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
		// Each call builds a new factory; the one the superclass constructor created is not used.
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false");
		connectionFactory.setTrustAllPackages(true);
		return connectionFactory;
	}
}
