/*
 * Talks to an ActiveMQ broker through one connection factory built in the constructor. Its
 * settings come from environment variables, system properties and a config-pool source: the given
 * name, or "activemq" when that name is blank. The broker URL is either taken as configured or
 * assembled from host, port and URL parameters. garantirFila and contarMensagens each open their
 * own connection with the stored user and password and close it in finally. The property-holder
 * methods do nothing, so settings are fixed once the constructor returns.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.env.DefaultPropertyEnvironment;
import br.com.zenmeren.env.PropertyEnvironment;
import br.com.zenmeren.env.SystemEnvironmentPropertySource;
import br.com.zenmeren.env.SystemPropertiesPropertySource;
import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.config.ConfigPoolPropertySource;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilasCriadas;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ActiveMQJmsAdminAdapter implements JmsAdmin {

	private static final Logger LOG = Logger.getLogger(ActiveMQJmsAdminAdapter.class);

	private static final String DEFAULT_HOST             = "localhost";
	private static final String DEFAULT_PORT             = "61616";
	private static final String DEFAULT_USER             = "admin";
	private static final String DEFAULT_PASSWORD         = "admin";
	/**
	 * These parameters are appended to the URL as is, so a configured value must start with "?".
	 */
	private static final String DEFAULT_URL_PARAMS       = "?jms.prefetchPolicy.all=0&jms.redeliveryPolicy.maximumRedeliveries=100";
	private static final String DEFAULT_USAR_SSL         = "false";
	/**
	 * All fields below are assigned once, in the constructor, and never changed afterwards.
	 */
	private String              host;
	private Integer             port;
	private String              user;
	private String              password;
	private String              urlParams;
	private String              url;
	private String              brokerUrl;
	private String              trustStorePath;
	private String              keystorePath;
	private String              keystorePassword;
	private boolean             usarSsl;
	private ConnectionFactory   connectionFactory;

	public ActiveMQJmsAdminAdapter(String pathFileConfig) throws Exception {
		PropertyEnvironment env = new DefaultPropertyEnvironment();
		env.addPropertySource(new SystemEnvironmentPropertySource());
		env.addPropertySource(new SystemPropertiesPropertySource());
		// A null, empty or whitespace-only name falls back to the "activemq" config.
		env.addPropertySource(new ConfigPoolPropertySource(StringUtils.isNotBlank(pathFileConfig) ? pathFileConfig : ActiveMQJmsConfigKeys.PROPERTIES_FILE));

		this.host = env.getProperty(ActiveMQJmsConfigKeys.HOST, DEFAULT_HOST);
		// A non-numeric port makes parseInt throw, which aborts construction.
		this.port = Integer.parseInt(env.getProperty(ActiveMQJmsConfigKeys.PORT, DEFAULT_PORT));
		this.user = env.getProperty(ActiveMQJmsConfigKeys.USER, DEFAULT_USER);
		this.password = env.getProperty(ActiveMQJmsConfigKeys.PASSWORD, DEFAULT_PASSWORD);
		this.urlParams = env.getProperty(ActiveMQJmsConfigKeys.URL_PARAMS, DEFAULT_URL_PARAMS);
		// BooleanUtils.toBoolean treats "true", "yes" and "on" (any case) as true; anything else,
		// including a missing value, disables SSL.
		this.usarSsl = BooleanUtils.toBoolean(env.getProperty(ActiveMQJmsConfigKeys.USAR_SSL, DEFAULT_USAR_SSL));
		// These three values are read even without SSL but are only applied in the SSL branch
		// below; each may be null.
		this.keystorePath = env.getProperty(ActiveMQJmsConfigKeys.KEYSTORE_PATH);
		this.keystorePassword = env.getProperty(ActiveMQJmsConfigKeys.KEYSTORE_PASSWORD);
		this.trustStorePath = env.getProperty(ActiveMQJmsConfigKeys.TRUSTSTORE_PATH);
		this.url = env.getProperty(ActiveMQJmsConfigKeys.BROKER_URL);
		
		// An explicit broker URL wins and host, port and parameters are then ignored; an empty
		// string counts as absent.
		if (StringUtils.isNotEmpty(url)) {
			this.brokerUrl = url;
		} else {
			this.brokerUrl = loadBrokerUrl();
		}
		ActiveMQConnectionFactory cf = null;
		ActiveMQConnectionFactory amqCF = null;
		if (this.usarSsl) {
			ActiveMQSslConnectionFactory amqSslCF = new ActiveMQSslConnectionFactory(this.brokerUrl);
			amqSslCF.setKeyStore(keystorePath);
			amqSslCF.setKeyStorePassword(keystorePassword);
			// The same password is used to open the keystore and to unlock its key.
			amqSslCF.setKeyStoreKeyPassword(keystorePassword);
			amqSslCF.setTrustStore(trustStorePath);
			cf = amqSslCF;
		} else {
			amqCF = new ActiveMQConnectionFactory(this.brokerUrl);
			cf = amqCF;
		}
		// The credentials are stored on the factory as well as passed explicitly to
		// createConnection by the methods below.
		cf.setUserName(user);
		cf.setPassword(password);
		cf.setTrustAllPackages(true);
		this.connectionFactory = cf;
	}

	private String loadBrokerUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("failover://")
		  .append(this.usarSsl ? "ssl://" : "tcp://")
		  .append(this.host)
		  .append(":")
		  .append(this.port)
		  .append(this.urlParams);
		return sb.toString();
	}

	@Override
	public Queue garantirFila(String nomeFila) throws EnfileiramentoException {
		LOG.info("Garantindo a criacao da fila '"+nomeFila+"' para ActiveMQ");
		Connection conn = null;
		try {
			// The connection comes from getConnectionFactory(), so a subclass override (the
			// embedded adapter) decides the broker.
			conn = getConnectionFactory().createConnection(getUsername(), getPassword());
			// The session creates the Queue for the name, and the finally block closes the
			// connection before the caller receives it. The returned object therefore only
			// identifies the destination.
			return conn.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue(nomeFila);
		} catch (JMSException e) {
			throw new EnfileiramentoException(e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (JMSException e) {
					// A failed close is only logged, so it never replaces the returned queue or
					// the exception already being thrown.
					LOG.warn(e.getMessage());
				}
			}
		}
	}

	@Override
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
		return this.connectionFactory;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getUsername() {
		return user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public ReadablePropertyHolder getPropertyHolder() {
		// No holder is kept; the setter below ignores its argument.
		return null;
	}

	@Override
	public void setPropertyHolder(ReadablePropertyHolder holder) {
	}

	/**
	 * Informa a quantidade de mensagens pendentes de uma fila
	 */
	@Override
	public int contarMensagens(String nomeFila) throws EnfileiramentoException{
		Connection conn = null;
		try {
			conn = getConnectionFactory().createConnection(getUsername(), getPassword());
			Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE); 
			// The queue comes from FilasCriadas rather than from session.createQueue, so the count
			// depends on what that registry returns for the name.
			Queue fila = FilasCriadas.obtemFila(nomeFila);
			QueueBrowser browser = session.createBrowser(fila);
			// The connection is started before browsing so the browser can receive the queued
			// messages.
			conn.start();
			int numMsgs = 0;
			// Counting walks the whole enumeration one message at a time, so the cost grows with
			// queue depth. The result is a snapshot that can be stale by the time it is returned.
			for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); e.nextElement()) {
				numMsgs ++;
			}
			return numMsgs;
		} catch (JMSException e) {
			throw new EnfileiramentoException("Erro ao executar a contagem de mensagens da fila "+nomeFila+" no adaptador JMS "+this.getClass().getName(), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (JMSException e) {
					LOG.warn(e.getMessage());
				}
		    }
		}
	}

	/**
	 * Adiciona uma propriedade na mensagem do ActiveMQ
	 *
	 * @param chave - header da mensagem
	 * @param valor - nao utilizado; o valor gravado e o timestamp JMS da mensagem, convertido para String
	 * @param mensagem
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void adicionarPropriedadeNaMensagem(Object chave, Object valor, Message mensagem) throws JMSException{
		// A message that is not an ActiveMQMessage fails here with ClassCastException.
		ActiveMQMessage activemqMsg = (ActiveMQMessage) mensagem;
		Map<String, Object> propriedades = new HashMap<String, Object>();

		try {
			// The existing properties are copied out, cleared and then written back together with
			// the new key. An existing property under the same key is overwritten.
			for (String key : activemqMsg.getProperties().keySet()) {
				propriedades.put(key, activemqMsg.getProperty(key));
			}
			activemqMsg.clearProperties();
			// The stored value is the message's JMS timestamp as text; for example, a timestamp of
			// 1700 becomes "1700". chave must be a String or the cast fails.
			propriedades.put((String)chave, Long.toString(mensagem.getJMSTimestamp()));
			activemqMsg.setProperties(Collections.unmodifiableMap(propriedades));
		} catch (IOException e) {
			// The IOException is not attached as a cause, so only this message reaches the caller.
			throw new JMSException("Erro ao tentar adcionar uma propriedade na mensagem pelo "+this.getClass().getName());
		}

	}
}
