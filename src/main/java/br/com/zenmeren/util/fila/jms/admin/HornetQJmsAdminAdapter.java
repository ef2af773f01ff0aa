/*
 * Ensures HornetQ queues exist on the server through the JMS server management MBean over JMX, and
 * looks up the connection factory through JNDI. Settings come from the "hornetq" config through
 * AbstractJmsAdmin unless a holder is set. Queues already ensured are cached by name, and the
 * management proxy is created lazily per instance. The InitialContext is static, so one instance's
 * naming properties serve the whole JVM. main enqueues 1000 strings on a test queue through
 * FilaFactory and then consumes 1000.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.InitialContext;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.management.ObjectNameBuilder;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.management.JMSServerControl;

class HornetQJmsAdminAdapter extends AbstractJmsAdmin {

	private static final String DEFAULT_CONFIG = "hornetq";

	private static Logger log = Logger.getLogger(HornetQJmsAdminAdapter.class);
	
	/**
	 * This is built once by whichever instance first calls getInitialContext, using that
	 * instance's properties.
	 */
	private static InitialContext initialContext;

	private JMSServerControl serverControl;
	
	/**
	 * Holds queues already ensured; a name is added only after creation succeeds, so a failed
	 * attempt is retried on the next call.
	 */
	private Map<String, Queue> filas = new ConcurrentHashMap<String, Queue>();
	
	public static void main(String[] args) throws Exception {

		AbstractFilaFactory factory = FilaFactory.getInstance();
		log.info("enfileirando");
		Enfileirador enfileirador = factory.getEnfileirador("oobj_nfe_teste");
		int vezes = 1000;
		for (int i = 0; i < vezes; i++) {
			enfileirador.enfileirar("mein message "+i);
		}
		
		log.info("consumindo");
		Consumidor consumidor = factory.getConsumidor("oobj_nfe_teste");
		for (int i = 0; i < 1000; i++) {
			System.out.println("Mensagem consumida: " + consumidor.consumirString());
		}
		
	}

	@Override
	public Queue garantirFila(String nomeFila) throws EnfileiramentoException {
		// Reads the cache without locking first, then checks again under the instance lock so only
		// one thread creates a given queue. All names share that one lock.
		Queue fila = filas.get(nomeFila);
		if (fila == null) {
			synchronized(this) {
				fila = filas.get(nomeFila);
				if (fila == null) {
					// The prefixed name is the second argument to createQueue, the JNDI binding;
					// for example, "pedidos" is bound as "jms.queue.pedidos".
					String nomeCompleto = "jms.queue."+nomeFila;
					try {
						String[] queueNames = getServerControl().getQueueNames();
						boolean created = false;
						// If the server returns null, ArrayUtils.contains gives false and creation
						// is attempted.
						if (!ArrayUtils.contains(queueNames, nomeFila)) {
							try {
								created = getServerControl().createQueue(nomeFila, nomeCompleto);
							} catch (HornetQException e) {
								if (e.getCode() == 101) {
									// Fila ja existente
									created = true;
								} else {
									// Any other HornetQException is rethrown and then wrapped in
									// EnfileiramentoException by the outer catch.
									throw e;
								}
							}
							// This is also logged when the queue already existed under code 101.
							log.info("Fila criada: "+nomeFila);
						} else {
							created = true;
						}
						// createQueue returning false ends in this RuntimeException, which the
						// outer catch wraps as well.
						if (!created) {
							throw new RuntimeException("Fila nao foi criada por motivo desconhecido: "+ nomeFila);
						}
						// The client-side Queue is built only from the name, independent of the
						// management call.
						fila = HornetQJMSClient.createQueue(nomeFila);
						filas.put(nomeFila, fila);
					} catch (Exception e) {
						throw new EnfileiramentoException (e);
					}
				}
			}
		}
		return fila;
	}

	/**
	 * The JMX URL comes from the "jmx.url" property. The connector is not kept in a field, and
	 * only the MBean proxy is stored.
	 */
	private JMSServerControl getServerControl() throws Exception {
		if (serverControl == null) {
			synchronized(this) {
				if (serverControl == null) {
					ObjectName on = ObjectNameBuilder.DEFAULT.getJMSServerObjectName();
					
					//Step 1. Create an RMI JMX connector client
					JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(getProperty("jmx.url")), new HashMap());
					
					//Step 2. use the JMX Connector to retrieve an MBeanServerConnection
					MBeanServerConnection mbsc = connector.getMBeanServerConnection();
			
					// The proxy forwards each JMSServerControl call to the remote MBean named by
					// the default JMS server object name.
					serverControl = MBeanServerInvocationHandler.newProxyInstance(mbsc, on, JMSServerControl.class, false);
				}
			}
		}
		return serverControl;
	}

	@Override
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
		try {
			// JNDI is queried again on each call; any lookup failure is wrapped in
			// EnfileiramentoException.
			return (ConnectionFactory) getInitialContext().lookup("/ConnectionFactory");
		} catch (Exception e) {
			throw new EnfileiramentoException(e);
		}
	}

	private InitialContext getInitialContext() {
		if (initialContext == null) {
			synchronized(HornetQJmsAdminAdapter.class) {
				if (initialContext == null) {
					// Only naming keys that are set are copied, so absent ones fall back to JNDI's
					// standard sources such as system properties or jndi.properties.
					Hashtable<String, String> table = new Hashtable<String, String>();
					if (getProperty("java.naming.factory.initial") != null) {
						table.put("java.naming.factory.initial", getProperty("java.naming.factory.initial"));
					}
					if (getProperty("java.naming.provider.url") != null) {
						table.put("java.naming.provider.url", getProperty("java.naming.provider.url"));
					}
					if (getProperty("java.naming.factory.url.pkgs") != null) {
						table.put("java.naming.factory.url.pkgs", getProperty("java.naming.factory.url.pkgs"));
					}
					try {
						initialContext = new InitialContext(table);
					} catch (Exception e) {
						// On failure the field stays null, so the next call tries to build the
						// context again.
						throw new RuntimeException(e);
					}
				}
			}
		}
		return initialContext;
	}	

	@Override
	protected String getDefaultConfigName() {
		return DEFAULT_CONFIG;
	}
}
