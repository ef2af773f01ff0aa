/*
 * Serves as the commons-pool factory for one mechanism ID: it builds connections through
 * JMSRegistry, closes them when the pool discards them, and checks them by stopping and restarting
 * them.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.jms.JMSRegistry;

import javax.jms.Connection;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class JmsConnectionFactory extends BasePoolableObjectFactory {
    protected static final Logger LOG = Logger
            .getLogger(JmsConnectionFactory.class);
    
    private final String idMecanismo;
    
    /**
     * idMecanismo may be null; the pool class passes null through for the default mechanism.
     */
    JmsConnectionFactory(String idMecanismo) {
        this.idMecanismo = idMecanismo;
    }
    
    @Override
    public Object makeObject() throws Exception {
        // Started before entering the pool, so a borrower gets a connection that is already
        // delivering.
        Connection conn = JMSRegistry.makeConnection(idMecanismo);
        conn.start();
        LOG.trace("### criando nova conexao JMS ###");
        return conn;
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        LOG.trace("### fechando conexao JMS ###");
        ((Connection) obj).close();
    }

    @Override
    public boolean validateObject(Object obj) {
        // Any failure in stop or start marks the connection invalid, so the pool drops it instead
        // of handing it out again.
        try {
            ((Connection) obj).stop();
            ((Connection) obj).start();
            return true;
        } catch (Exception e) {
            LOG.warn("Conexao JMS invalida sera substituida: " + e.getMessage());
            return false;
            
        }
    }
}
