/*
 * Keeps one JMS connection per thread. begin creates it from the admin connection factory, using
 * the fila.registry.user and fila.registry.pass settings, and end closes and clears it.
 * getInstanceConnection returns null before begin and after end.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminFactory;

import javax.jms.Connection;
import javax.jms.JMSException;

public class JMSRegistry
 {
     private JMSRegistry()
     { }
     private static final Config config = ConfigPool.getConfig("fila");
    private static ThreadLocal<Connection> instances = new ThreadLocal<Connection>();
    public static Connection getInstanceConnection()
    {
        return instances.get();
    }
    public static void begin() throws JMSException, EnfileiramentoException
    {
        // A second begin on the same thread reuses the existing connection instead of opening
        // another.
        if ( instances.get() == null ) {
            instances.set(JmsAdminFactory.getJmsAdmin().getConnectionFactory().createConnection(
                    config.getProperty("fila.registry.user"),
                    config.getProperty("fila.registry.pass")));
        }
    }
    public static void end() throws JMSException
    {
        if ( getInstanceConnection() != null ) {
            getInstanceConnection().close();
            // Clearing the slot lets a later begin on this thread open a fresh connection.
            instances.set(null);
        }
    }
 }
