/*
 * A lazily built singleton holding one InitialContext; getInstance creates it on the first call,
 * and each lookup casts the bound object to the requested JMS type, turning naming failures into
 * ServiceLocatorException.
 */
package br.com.zenmeren.util.fila.jms.admin;

import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks JMS objects up by JNDI name in the default InitialContext (jndi.properties on the classpath).
 */
public class ServiceLocator {

	private static ServiceLocator instance;

	private InitialContext context;

	private ServiceLocator() throws ServiceLocatorException {
		try {
			context = new InitialContext();
		} catch (NamingException e) {
			throw new ServiceLocatorException(e);
		}
	}

	/**
	 * Synchronized so concurrent first calls build only one instance; if creating the
	 * InitialContext fails, instance stays null and the next call tries again.
	 */
	public static synchronized ServiceLocator getInstance() throws ServiceLocatorException {
		if (instance == null) {
			instance = new ServiceLocator();
		}
		return instance;
	}

	public Queue getQueue(String jndiName) throws ServiceLocatorException {
		try {
			// A binding of another type raises ClassCastException, which is not wrapped.
			return (Queue) context.lookup(jndiName);
		} catch (NamingException e) {
			throw new ServiceLocatorException(e);
		}
	}

	public QueueConnectionFactory getQueueConnectionFactory(String jndiName) throws ServiceLocatorException {
		try {
			return (QueueConnectionFactory) context.lookup(jndiName);
		} catch (NamingException e) {
			throw new ServiceLocatorException(e);
		}
	}
}
