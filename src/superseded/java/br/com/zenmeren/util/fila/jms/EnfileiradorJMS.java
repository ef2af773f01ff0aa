/*
 * Puts messages on one JMS queue through a MessageProducer that criarAgente builds for getFila().
 * The enfileirar overloads for Serializable and String payloads pass the payload, a zero timeout
 * and any property map to the inherited processar. The action overloads wrap a payload as an
 * ObjectMessage or a TextMessage, copy the map into typed message properties through
 * setMessageProperties, and send it. enfileirar(Message) skips processar: it sends the ready-made
 * message itself and, after a JMSException, reconnects once and retries.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Enfileirador JMS
 */
public class EnfileiradorJMS extends AgenteJMS  implements Enfileirador
{
	private static Logger log = Logger.getLogger(EnfileiradorJMS.class);

	EnfileiradorJMS(String queueName ) throws JMSException, EnfileiramentoException
	{
		super(queueName);
	}

	EnfileiradorJMS(String queueName, boolean autocommit) throws JMSException, EnfileiramentoException
	{
		super(queueName, autocommit);
	}

	public void enfileirar (Serializable obj ) throws EnfileiramentoException
	{
		processar (obj, 0L,null);
	}

	public void enfileirar (String obj ) throws EnfileiramentoException
	{
		processar (obj, 0L,null);
	}

	public void enfileirar (String obj, Map<String, ? extends Object> messageProperties ) throws EnfileiramentoException
	{
		processar (obj, 0L,messageProperties);
	}

	public void enfileirar (Message msg ) throws EnfileiramentoException
	{
	    try {
            _enfileirar(msg);
        } catch (JMSException ex) {
            log.warn("Tentando reconectar 1 vez: "+ex.getMessage(),ex);
            try {
	            recuperar(); //se der pau, jogando p cima...
                _enfileirar(msg);
            } catch (EnfileiramentoException ex1) {
                throw ex1;
            } catch (Exception ex1) {
                // Wraps the first JMSException rather than the retry's failure, so the reported
                // cause is the original send error; an EnfileiramentoException raised by recuperar
                // or by the retry passes through unchanged.
                throw new EnfileiramentoException(ex.getMessage(),ex);
            }
        }

	}

    /**
     * envia a mensagem repassando o JMSException; o enfileirar(Message) trata o erro e tenta reconectar
     * @param msg
     * @throws JMSException
     */
    public void _enfileirar(Message msg) throws JMSException {
        // Times the send and adds it to the inherited totalActionTime; for example, a 620 ms send
        // adds 620 and logs a warning because it exceeds 500 ms.
        long inicio = System.currentTimeMillis();
        // The cast holds because criarAgente creates agent as a producer.
        MessageProducer sender = (MessageProducer) agent;
        sender.send (msg);
        long t =  System.currentTimeMillis()-inicio;
        totalActionTime+=t;
        if ( t > 500 ) log.warn("tempo de enfileiramento/consumo: "+t);
    }

    public void enfileirar(Serializable obj, Map<String,? extends Object> messageProperties) throws EnfileiramentoException {
		processar (obj, 0L,messageProperties);
    }

    /**
     * Returns null because a send produces no reply; properties must be set before send, since
     * they travel with the message.
     */
    protected Message action (Serializable obj, long timeout,Map<String,? extends Object> messageProperties ) throws JMSException
	{
		MessageProducer sender = (MessageProducer) agent;
		ObjectMessage message = session.createObjectMessage (obj);
        setMessageProperties(message, messageProperties);
		sender.send (message);
		return null;
	}
    /**
     * Adiciona os items de filtro da fila de acordo com o Map
     * @param message
     * @param messageProperties
     * @throws JMSException
     */
    private void setMessageProperties(Message message, Map<String,? extends Object> messageProperties) throws JMSException {
        // A null map means the message is sent with no properties.
        if ( messageProperties == null ) return;
        Iterator<?> iter = messageProperties.entrySet().iterator();
        while ( iter.hasNext() ) {
            // The unchecked cast relies on the map's declared String keys.
            Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iter.next();
            Object value = entry.getValue();
            // A null value is logged and skipped, and a null key is skipped silently, so one bad
            // entry never aborts the send.
            if ( value == null ){
                log.warn("Propriedade veio nula: "+entry.getKey());
                continue;
            }
            if ( entry.getKey() == null ) continue;
            // Wrapper types go to their matching typed setter; Date and Calendar become a long
            // property holding epoch milliseconds, so selectors can compare them numerically.
            if ( value instanceof String )
                message.setStringProperty(entry.getKey(), (String)value);
            else if ( value instanceof Boolean )
                message.setBooleanProperty(entry.getKey(), (Boolean)value);
            else if ( value instanceof Byte )
                message.setByteProperty(entry.getKey(), (Byte)value);
            else if ( value instanceof Double )
                message.setDoubleProperty(entry.getKey(), (Double)value);
            else if ( value instanceof Float )
                message.setFloatProperty(entry.getKey(), (Float)value);
            else if ( value instanceof Integer )
                message.setIntProperty(entry.getKey(), (Integer)value);
            else if ( value instanceof Long )
                message.setLongProperty(entry.getKey(), (Long)value);
            else if ( value instanceof Short )
                message.setShortProperty(entry.getKey(), (Short)value);
            else if ( value instanceof Date )
                message.setLongProperty(entry.getKey(), ((Date)value).getTime());
            else if ( value instanceof Calendar )
                message.setLongProperty(entry.getKey(), ((Calendar)value).getTime().getTime());
            else //tentando fazer, se valer (bytearray nao vale, nem nenhum outro que tenha no formato "to") 
                message.setObjectProperty(entry.getKey(), value);
        }
    }

	/**
	 * Same steps as the Serializable action, but the body is sent as text.
	 */
	protected String action (String str, long timeout,Map<String,? extends Object> messageProperties ) throws JMSException
	{
		MessageProducer sender = (MessageProducer) agent;
		TextMessage message = session.createTextMessage (str);
        setMessageProperties(message, messageProperties);
		sender.send (message);
		return null;
	}

	/**
	 * Called for the agent that every send method casts to MessageProducer.
	 */
	protected Object criarAgente() throws JMSException
	{
		return session.createProducer (getFila());
	}
}
