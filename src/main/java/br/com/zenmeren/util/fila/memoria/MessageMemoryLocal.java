/*
 * Implements the JMS Message contract with plain fields for messages that never leave the process,
 * holding a generic payload that the text and object subclasses expose. Each message gets a random
 * UUID id unless one is given, and always a creation timestamp. Properties live in a HashMap that
 * the typed setters, putPropertie and setProperties write and the typed getters read back by
 * casting. Reply-to, type, delivery mode, expiration and priority are fixed values or ignored, and
 * acknowledge and clearBody do nothing.
 */
package br.com.zenmeren.util.fila.memoria;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

public abstract class MessageMemoryLocal<T> implements Message {

    private String id;
    private long timestamp;
    private String correlationID;
    private boolean redelivered;
    private Destination destino;
    /**
     * Plain HashMap: concurrent writes to one message's properties are not coordinated.
     */
    private Map<String, Object> propriedades;
    private T payload;

    public MessageMemoryLocal() {
        // Without arguments the message gets a random id and a null payload.
        this(UUID.randomUUID().toString(), null);
    }

    public MessageMemoryLocal(String id, T conteudo) {
        this.id = id;
        // Timestamp is the creation time, not when the message enters a queue.
        this.timestamp = System.currentTimeMillis();
        this.propriedades = new HashMap<String, Object>();
        setPayload(conteudo);
    }

    public MessageMemoryLocal(T payload) {
        this(UUID.randomUUID().toString(), payload);
    }

    @Override
    public String getJMSMessageID() throws JMSException {
        return this.id;
    }

    @Override
    public void setJMSMessageID(String id) throws JMSException {
        this.id = id;
    }

    @Override
    public long getJMSTimestamp() throws JMSException {
        return this.timestamp;
    }

    @Override
    public void setJMSTimestamp(long timestamp) throws JMSException {
        this.timestamp = timestamp;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        // Encoded as UTF-8; a null correlation id stays null.
        return this.correlationID == null ? null : this.correlationID.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
        try {
            // A null array makes the String constructor throw NullPointerException.
            this.correlationID = new String(correlationID, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void setProperties(Map<String, Object> propriedades) {
        // The given map is kept as-is, not copied: later changes by the caller show up here, and a
        // null map makes later property calls throw NullPointerException.
        this.propriedades = propriedades;
    }

    @Override
    public void setJMSCorrelationID(String correlationID) throws JMSException {
        this.correlationID = correlationID;
    }

    public void putPropertie(String key, Object value) {
        // An existing key is overwritten; FilaMemoriaLocal uses this to copy caller properties.
        this.propriedades.put(key, value);
    }

    @Override
    public String getJMSCorrelationID() throws JMSException {
        return correlationID;
    }

    public T getPayload() {
		return payload;
	}

	@Override
    public Destination getJMSReplyTo() throws JMSException {
        return null; //not supported
    }

    public void setPayload(T payload) {
		this.payload = payload;
	}

	@Override
    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        //not supported
    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        return this.destino;
    }

    @Override
    public void setJMSDestination(Destination destination) throws JMSException {
        this.destino = destination;
    }

    @Override
    public int getJMSDeliveryMode() throws JMSException {
        // Always 0 whatever was set, because the setter ignores its argument; expiration and
        // priority below behave the same way.
        return 0;
    }

    @Override
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        //not supported
    }

    @Override
    public boolean getJMSRedelivered() throws JMSException {
        return this.redelivered;
    }

    @Override
    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        this.redelivered = redelivered;
    }

    @Override
    public String getJMSType() throws JMSException {
        return null; //not supported
    }

    @Override
    public void setJMSType(String type) throws JMSException {
        //not supported
    }

    @Override
    public long getJMSExpiration() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSExpiration(long expiration) throws JMSException {
        //not supported
    }

    @Override
    public int getJMSPriority() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSPriority(int priority) throws JMSException {
        //not supported
    }

    @Override
    public void clearProperties() throws JMSException {
        this.propriedades.clear();
    }

    @Override
    public boolean propertyExists(String name) throws JMSException {
        return this.propriedades.containsKey(name);
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        // The cast unboxes, so the property must hold a Boolean: an absent name gives
        // NullPointerException and another type gives ClassCastException; the numeric getters
        // follow the same rule.
        return (boolean) this.propriedades.get(name);
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        return (byte) this.propriedades.get(name);
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        return (short) this.propriedades.get(name);
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        // Example: a value stored by setLongProperty is a Long, so reading it here throws
        // ClassCastException because the cast targets Integer.
        return (int) this.propriedades.get(name);
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        // FilaMemoriaLocal reads notBefore through this when it is not a Date, so that value must
        // be stored as a Long.
        return (long) this.propriedades.get(name);
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        return (float) this.propriedades.get(name);
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        return (double) this.propriedades.get(name);
    }

    @Override
    public String getStringProperty(String name) throws JMSException {
        // A non-String value throws ClassCastException instead of being converted.
        return (String) this.propriedades.get(name);
    }

    @Override
    public Object getObjectProperty(String name) throws JMSException {
        // Returns null for an absent name, unlike the primitive getters.
        return this.propriedades.get(name);
    }

    @Override
    public Enumeration<?> getPropertyNames() throws JMSException {
        // Enumerates the live key set, so changing the properties during enumeration can make it
        // fail.
        return Collections.enumeration(this.propriedades.keySet());
    }

    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        // The value is autoboxed, so getBooleanProperty reads it back as the same type; each typed
        // setter keeps its wrapper type this way.
        this.propriedades.put(name, value);
    }

    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setShortProperty(String name, short value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setIntProperty(String name, int value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setLongProperty(String name, long value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setStringProperty(String name, String value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
        this.propriedades.put(name, value);
    }

    @Override
    public void acknowledge() throws JMSException {
        //not supported
    }

    @Override
    public void clearBody() throws JMSException {
        //not supported
    }
}
