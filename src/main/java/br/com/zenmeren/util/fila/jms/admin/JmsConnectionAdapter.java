/*
 * Wraps a JMS Connection and passes every call straight through, except that it keeps track of the
 * sessions it hands out and puts off the real close until they are all gone. createSession wraps
 * each new session in a JMSSessionAdapter that holds a reference back to this object. close()
 * records that a close was asked for and tries internalClose, which closes the underlying
 * connection only when the session set is empty. Otherwise it logs a warning, and each later
 * sessionClosed call removes its session and tries the close again.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.jms.JMSSessionAdapter;

import java.util.HashSet;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.log4j.Logger;

public class JmsConnectionAdapter implements Connection {
    private static final Logger LOGGER = Logger.getLogger("jms-connections");

    private Connection conn;

    /**
     * Set by close() and never cleared, so once a close is pending, every later sessionClosed
     * retries it.
     */
    private boolean fecharSolicitado = false;

    /**
     * Holds the adapters rather than the provider's sessions, because sessionClosed receives the
     * adapter and removes by that object.
     */
    private HashSet<Session> sessionsSet = new HashSet<Session>();

    public JmsConnectionAdapter(Connection conn) {
        this.conn = conn ;
    }

    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
        Session session = conn.createSession(transacted, acknowledgeMode) ;

        // Passing this lets the session adapter report its own closing through sessionClosed.
        JMSSessionAdapter adapter = new JMSSessionAdapter(session, this) ;
        LOGGER.info("Session criada : " + adapter.hashCode() );
        sessionsSet.add( adapter  ) ;
        return adapter;
    }

    public String getClientID() throws JMSException {
        return conn.getClientID() ;
    }

    public void setClientID(String clientID) throws JMSException {
        conn.setClientID(clientID) ;
    }

    public ConnectionMetaData getMetaData() throws JMSException {
        return conn.getMetaData() ;
    }

    public ExceptionListener getExceptionListener() throws JMSException {
        return conn.getExceptionListener() ;
    }

    public void setExceptionListener(ExceptionListener listener)
            throws JMSException {
        conn.setExceptionListener(listener) ;

    }

    public void start() throws JMSException {
        conn.start() ;

    }

    public void stop() throws JMSException {
        conn.stop() ;

    }

    /**
     * Does not close at once while sessions are open; the flag makes the close happen when the
     * last session reports back.
     */
    public void close() throws JMSException {
        fecharSolicitado = true ;
        internalClose() ;
    }

    public ConnectionConsumer createConnectionConsumer(
            Destination destination, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages) throws JMSException {
        return conn.createConnectionConsumer(destination, messageSelector, sessionPool, maxMessages) ;
    }

    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
            String subscriptionName, String messageSelector,
            ServerSessionPool sessionPool, int maxMessages)
            throws JMSException {
        return conn.createDurableConnectionConsumer(
                topic, subscriptionName, messageSelector, sessionPool, maxMessages) ;
    }

    /**
     * The client ID is read before conn.close() so the log line can name the connection
     * afterwards.
     */
    private void internalClose() throws JMSException {
        if( sessionsSet.isEmpty()){
            String id = conn.getClientID();
            conn.close();
            LOGGER.info(String.format("Conexao JMS %s fechada", id));
        }
        else {
            LOGGER.warn(String.format("Nao pude fechar conexao JMS pois existem %s sessoes abertas associadas a ela: %s" , sessionsSet.size(), conn.getMetaData().getJMSProviderName()));
        }
    }

    /**
     * Removing an adapter that is not in the set changes nothing. With a close pending, the
     * connection is closed only on the call that leaves the set empty.
     */
    public void sessionClosed(JMSSessionAdapter session)
            throws JMSException {
        LOGGER.info("Fechando session: " + session.hashCode() );
        sessionsSet.remove(session);
        if( fecharSolicitado )
            internalClose() ;
    }
}
