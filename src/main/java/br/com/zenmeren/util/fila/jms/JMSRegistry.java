/*
 * Opens new JMS connections for a mechanism id, taking the connection factory and the credentials
 * from that mechanism's JmsAdmin and logging the provider name and version. The class only holds
 * this static method, and its private constructor blocks instantiation. The caller owns each
 * connection; FilaJMS.ping closes its own in finally.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.admin.JmsAdmin;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminFactory;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class JMSRegistry {
	private static final Logger LOGGER = Logger.getLogger("jms-connections");

	private JMSRegistry() {
	}
	
	public static Connection makeConnection(String idMecanismo) throws JMSException, EnfileiramentoException {
		JmsAdmin jmsAdmin = JmsAdminFactory.getJmsAdmin(idMecanismo);
		ConnectionFactory connectionFactory = jmsAdmin.getConnectionFactory();
		Connection connection = 
			connectionFactory.createConnection(jmsAdmin.getUsername(), jmsAdmin.getPassword());
		// Reading the metadata is a call on the live connection, so a broken connection can fail
		// here after it has been created.
		ConnectionMetaData metaData = connection.getMetaData();
		LOGGER.info("Obtendo conexao " + metaData.getJMSProviderName() + ": " 
				+ metaData.getProviderVersion() + " para mecanismo " + idMecanismo);
		return connection;
	}
}
