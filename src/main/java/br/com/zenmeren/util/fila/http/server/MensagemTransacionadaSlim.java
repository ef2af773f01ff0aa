/*
 * Carries a JMS text or object message across HTTP as plain fields that XStream can serialize.
 * setMessage copies the body, four JMS headers and every property out of a live Message.
 * getMessage does the reverse on the other side, building an in-memory TextMessageMemoryLocal or
 * ObjectMessageMemoryLocal from the same fields. tipo decides which of the two is rebuilt.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.memoria.ObjectMessageMemoryLocal;
import br.com.zenmeren.util.fila.memoria.TextMessageMemoryLocal;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class MensagemTransacionadaSlim implements MensagemTransacionada {

    /**
     * The servlet and the HTTP consumers use XStream without processing annotations, so tipo is
     * written and read back, and a text message comes back as a TextMessage.
     */
    @XStreamOmitField
    private MensagemTipo tipo;
    private int jmsPriority;
    private long jmsExpiration;
    private long jmsTimestamp;
    private String jmsId;
    /**
     * Starts empty; setMessage replaces it with a new map rather than clearing it.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Holds the text for TEXT messages and the object body otherwise.
     */
    private Serializable payload;

    /**
     * Kept apart from the JMS fields; getMessage does not copy it into the rebuilt message.
     */
    private String idCommit;

    @Override
    public String getIdCommit() {
        return idCommit;
    }

    @Override
    public void setIdCommit(String idCommit) {
        this.idCommit = idCommit;
    }

    @Override
    public Message getMessage() {
        try {
            // Any tipo other than TEXT, null included, rebuilds an ObjectMessage.
            if (tipo == MensagemTipo.TEXT){
                return makeTextMessage();
            }
            return makeObjectMessage();
        } catch (JMSException e){
            // The JMSException is wrapped because the interface's getMessage declares no checked
            // exception.
            throw new RuntimeException("Ocorreram erros na construção do da mensagem JMS.", e);
        }
    }

    private TextMessage makeTextMessage() throws JMSException{
        // A null text captured by setMessage makes payload.toString() throw NullPointerException
        // here.
        TextMessageMemoryLocal message = new TextMessageMemoryLocal(payload.toString());
        setJMSHeaders(message);
        setJMSProperties(message);
        return message;
    }

    private ObjectMessage makeObjectMessage() throws JMSException{
        ObjectMessageMemoryLocal message = new ObjectMessageMemoryLocal(payload);
        setJMSHeaders(message);
        setJMSProperties(message);
        return message;
    }

    /**
     * Only priority, timestamp, expiration and message id are carried; other JMS headers of the
     * original are not restored.
     */
    private void setJMSHeaders(Message message) throws JMSException{
        message.setJMSPriority(jmsPriority);
        message.setJMSTimestamp(jmsTimestamp);
        message.setJMSExpiration(jmsExpiration);
        message.setJMSMessageID(jmsId);
    }

    /**
     * Each value goes back through setObjectProperty, the counterpart of the getObjectProperty
     * call that read it.
     */
    private void setJMSProperties(Message message) throws JMSException{
        for(Map.Entry<String, Object> entry : properties.entrySet()){
            message.setObjectProperty(entry.getKey(), entry.getValue());
        }
    }


    @Override
    public void setMessage(Message message) {
        try {
            // Anything that is not a TextMessage is treated as an ObjectMessage, so another
            // message kind fails the cast with a ClassCastException that is not caught here.
            if (message instanceof TextMessage) {
                payload = ((TextMessage) message).getText();
                tipo = MensagemTipo.TEXT;
            } else {
                payload = ((ObjectMessage) message).getObject();
                tipo = MensagemTipo.OBJECT;
            }

            jmsId = message.getJMSMessageID();
            jmsTimestamp = message.getJMSTimestamp();
            jmsExpiration = message.getJMSExpiration();
            jmsPriority = message.getJMSPriority();

            populateJMSPropertiesMap(message);
        } catch (JMSException e){
            throw new RuntimeException("Ocorreram erros ao capturar cabeçalhos JMS da mensagem.", e);
        }
    }

    /**
     * Replacing the map leaves untouched any map passed in earlier through setProperties.
     */
    private void populateJMSPropertiesMap(Message message) throws JMSException{
        properties = new HashMap<String, Object>();
        Enumeration<String> propertyNames = message.getPropertyNames();
        while(propertyNames.hasMoreElements()){
            String name = propertyNames.nextElement();
            Object value = message.getObjectProperty(name);
            properties.put(name, value);
        }
    }

    private enum MensagemTipo {
        TEXT,
        OBJECT
    }

    public int getJmsPriority() {
        return jmsPriority;
    }

    public void setJmsPriority(int jmsPriority) {
        this.jmsPriority = jmsPriority;
    }

    public long getJmsExpiration() {
        return jmsExpiration;
    }

    public void setJmsExpiration(long jmsExpiration) {
        this.jmsExpiration = jmsExpiration;
    }

    public long getJmsTimestamp() {
        return jmsTimestamp;
    }

    public void setJmsTimestamp(long jmsTimestamp) {
        this.jmsTimestamp = jmsTimestamp;
    }

    public String getJmsId() {
        return jmsId;
    }

    public void setJmsId(String jmsId) {
        this.jmsId = jmsId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Serializable getPayload() {
        return payload;
    }

    public void setPayload(Serializable payload) {
        this.payload = payload;
    }

}
