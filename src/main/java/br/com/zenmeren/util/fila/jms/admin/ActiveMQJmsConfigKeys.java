/*
 * Holds the property keys ActiveMQJmsAdminAdapter reads, plus "activemq", the config name used
 * when no other is given.
 */
package br.com.zenmeren.util.fila.jms.admin;

public interface ActiveMQJmsConfigKeys {
	final String PROPERTIES_FILE = "activemq";
	final String HOST = "activemq.host";
	final String PORT = "activemq.port";
	final String USER = "activemq.user";
	final String PASSWORD = "activemq.password";
	final String QTDE_CONN = "activemq.qtde.conexoes";
	final String URL_PARAMS = "activemq.url.params";
	final String BROKER_URL = "activemq.broker.url";
	
	/**
	 * The keystore and truststore keys below only take effect when this flag resolves to true.
	 */
	final String USAR_SSL = "activemq.ssl";
	final String KEYSTORE_PATH = "activemq.keystore.path";
	final String KEYSTORE_PASSWORD = "activemq.keystore.password";
	final String TRUSTSTORE_PATH = "activemq.truststore.path";
}
