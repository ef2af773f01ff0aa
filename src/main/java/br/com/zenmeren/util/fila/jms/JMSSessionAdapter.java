/*
 * Forwards every Session call unchanged to the wrapped session, except close, which also reports
 * this wrapper to the owning JmsConnectionAdapter. The wrapper keeps no state beyond the two
 * references from the constructor, and the objects it hands back (messages, producers, consumers,
 * browsers, destinations) come straight from the inner session.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.jms.admin.JmsConnectionAdapter;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Wraps a Session created through a JmsConnectionAdapter; closing it tells the connection adapter,
 * which closes the real connection once no session remains. Equality is identity (kept in a HashSet).
 */
public class JMSSessionAdapter implements Session {

    /**
     * The real session; all JMS work, including transactions and acknowledgement, is done on it.
     */
    private Session session;

    /**
     * Receives this wrapper, not the inner session, in sessionClosed, so the adapter must know its
     * sessions by the wrapper reference.
     */
    private JmsConnectionAdapter connection;

    /**
     * Neither argument is checked: a null session fails on the first forwarded call, and a null
     * connection fails only when close reaches its finally block.
     */
    public JMSSessionAdapter(Session session, JmsConnectionAdapter connection) {
        this.session = session ;
        this.connection = connection ;
    }

    public void close() throws JMSException {
        // The finally makes the report to the connection adapter happen even when the inner close
        // throws; that JMSException then still propagates, unless sessionClosed throws and
        // replaces it.
        try {
            session.close() ;
        } finally {
            connection.sessionClosed(this) ;
        }
    }

    public BytesMessage createBytesMessage() throws JMSException {
        return session.createBytesMessage() ;
    }

    public MapMessage createMapMessage() throws JMSException {
        return session.createMapMessage() ;
    }

    public Message createMessage() throws JMSException {
        return session.createMessage() ;
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        return session.createObjectMessage() ;
    }

    public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
        return session.createObjectMessage(object) ;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        return session.createStreamMessage() ;
    }

    public TextMessage createTextMessage() throws JMSException {
        return session.createTextMessage() ;
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        return session.createTextMessage(text) ;
    }

    public boolean getTransacted() throws JMSException {
        return session.getTransacted() ;
    }

    public int getAcknowledgeMode() throws JMSException {
        return session.getAcknowledgeMode() ;
    }

    /**
     * Commit and rollback act only as the inner session allows; on a session that is not
     * transacted, JMS rejects them with an exception.
     */
    public void commit() throws JMSException {
        session.commit() ;
    }

    public void rollback() throws JMSException {
        session.rollback() ;
    }

    /**
     * recover restarts delivery from the oldest unacknowledged message on the inner session;
     * nothing in this wrapper changes.
     */
    public void recover() throws JMSException {
        session.recover() ;
    }

    public MessageListener getMessageListener() throws JMSException {
        return session.getMessageListener() ;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        session.setMessageListener(listener) ;
    }

    public void run() {
        session.run() ;
    }

    /**
     * Producers, consumers and browsers are returned unwrapped, so closing them never reaches the
     * connection adapter; only closing this session does.
     */
    public MessageProducer createProducer(Destination destination) throws JMSException {
        return session.createProducer(destination) ;
    }

    public MessageConsumer createConsumer(Destination destination) throws JMSException {
        return session.createConsumer(destination) ;
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
        return session.createConsumer(destination, messageSelector) ;
    }

    public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal)
            throws JMSException {
        return session.createConsumer(destination, messageSelector, noLocal) ;
    }

    public Queue createQueue(String queueName) throws JMSException {
        return session.createQueue(queueName) ;
    }

    public Topic createTopic(String topicName) throws JMSException {
        return session.createTopic(topicName) ;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
        return session.createDurableSubscriber(topic, name) ;
    }

    public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector,
            boolean noLocal) throws JMSException {
        return session.createDurableSubscriber(topic, name, messageSelector, noLocal) ;
    }

    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        return session.createBrowser(queue) ;
    }

    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return session.createBrowser(queue, messageSelector) ;
    }

    /**
     * Temporary destinations belong to the inner session's connection and are not tracked by this
     * wrapper.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return session.createTemporaryQueue() ;
    }

    public TemporaryTopic createTemporaryTopic() throws JMSException {
        return session.createTemporaryTopic() ;
    }

    /**
     * Forwarded as is; JMS refuses it while a subscriber on that durable subscription is still
     * active.
     */
    public void unsubscribe(String name) throws JMSException {
        session.unsubscribe(name) ;
    }
}
