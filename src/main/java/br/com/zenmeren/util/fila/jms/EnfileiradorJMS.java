package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.config.ConfigPool;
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
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Classe responsavel por gerenciar o envio de uma mensagem do JMS para uma 
 * QUEUE. Esta classe eh destinada para enfileirar uma mensagem, um objeto serializavel, 
 * ou uma String dentro do JMS
 *
 */
public class EnfileiradorJMS extends AgenteJMS implements Enfileirador{
	/**
	 * Hides AgenteJMS.LOG, so inherited methods log under AgenteJMS and this class under its own
	 * name.
	 */
	private static final Logger LOG = Logger.getLogger(EnfileiradorJMS.class); 
		
	EnfileiradorJMS(String idMecanismo, String queueName) throws JMSException, EnfileiramentoException{
        super(idMecanismo, queueName);
    }
	
	EnfileiradorJMS(String idMecanismo, String queueName, boolean autoCommit) throws JMSException, EnfileiramentoException{
        super(idMecanismo, queueName, autoCommit);
    }

    /**
     * Enfileira um objeto serializavel (Serializable) dentro da fila do Message.
     * 
     * @param obj
     *            O objeto
     * @throws EnfileiramentoException
     * 				 Relata falha ao enfileirar o objeto 
     */
	public void enfileirar(Serializable obj) throws EnfileiramentoException {
		// The timeout is passed as 0 since sending does not wait for a reply.
		processar(obj, 0L, null);
	}
    
	
    /**
     * Enfileira uma String dentro da fila de mensagens do Message. 
     * 
     * @param obj
     *            O objeto
     * @throws EnfileiramentoException
     * 				 Relata falha ao enfileirar a string 
     */
	public void enfileirar(String obj ) throws EnfileiramentoException {
			processar(obj, 0L, null);
	}

    /**
     * Enfileira uma String dentro da fila de mensagens do Message. 
     * 
     * @param obj
     *            O objeto
     * @throws EnfileiramentoException
     * 				 Relata falha ao enfileirar a string 
     */
	public void enfileirar(String obj, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
		processar(obj, 0L, messageProperties);
	}
    
	public void enfileirar(Serializable obj, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
		processar(obj, 0L, messageProperties);
	}
    
    /**
     * Enfileira um objeto qualquer dentro da fila de mensagens do JMS
     * 
     * @param msg elemento que sera enfileirado na fila de mensagens do JMS
     * @throws EnfileiramentoException
     */

    public void enfileirar(Message msg) throws EnfileiramentoException{
    	// Same rule as AgenteJMS.processar: one reconnect and one more send, with the first
    	// exception as cause if that also fails.
    	try{
    		_enfileirar(msg);
    	}catch(JMSException ex){
    		LOG.warn("Tentando reconectar 1 vez: " + ex.getMessage(), ex);

    		try{
    			recuperar();
    			_enfileirar(msg);
    		}catch(EnfileiramentoException e){
    			throw e;
    		}catch(Exception e){
    			throw new EnfileiramentoException(ex.getMessage(), ex);
    		}
    	}
    }
    
	public void _enfileirar(Message msg) throws JMSException {
		long inicio = System.currentTimeMillis();
		MessageProducer sender = (MessageProducer)agent;
		sender.send(msg);
		long t = (System.currentTimeMillis() - inicio);
		totalActionTime += t;
		// No timeout applies to a plain send, so any send over 500 ms is logged.
		if(t>500){
			LOG.warn("tempo de enfileiramento/consumo: " + t);
		}
	}
	
	
	@Metric(categoria=Categoria.ENFILEIRAMENTO)
	protected Object criarAgente() throws JMSException{
        return session.createProducer(getFila());
    }
	
	@Override
	protected Message action(Serializable msg, long timeout,
			Map<String, ? extends Object> messageProperties) 
	throws JMSException {
		MessageProducer sender = (MessageProducer)agent;						
		Message message = createMessage(msg);
		setMessageProperties(message, messageProperties);
		sender.send(message);
		// Sending has no result message, so callers always get null.
		return null;
	}
	
	private Message createMessage(Serializable obj) throws JMSException {
		Message message;
		// Read for every message. Only a value Boolean.valueOf reads as true switches to Base64
		// text: byte arrays are encoded as they are, other objects are serialized first, so the
		// consumer must decode to match. Otherwise an ObjectMessage is sent.
		String withBase64 = ConfigPool.getConfig("fila").getProperty("fila.jms.byte.base64", false);
		if(Boolean.valueOf(withBase64)){
			String base64 = null;
			if(obj instanceof byte[]){
				LOG.trace("Convertendo array de bytes para base64");
				base64 = Base64.encodeBytes((byte[])obj);	
			}else{
				LOG.trace("Convertendo object para base64");				
				base64 = Base64.encodeObject(obj);
			}
			message = session.createTextMessage(base64);
		}else{
			message = session.createObjectMessage(obj);			
		}
		return message;
	}
	
	@SuppressWarnings("unchecked")
	private void setMessageProperties(Message message, 
			Map<String, ? extends Object> messageProperties) throws JMSException {
		
		// A null map adds no properties.
		if(messageProperties==null){
			return;
		}
		Iterator iter = messageProperties.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iter.next();
			Object value = entry.getValue();
			// Null values are logged and skipped; null keys are skipped without a log.
			if (value==null) {
				LOG.warn("Propriedade veio nula: " + entry.getKey());
				continue;
			}
			if (entry.getKey()==null){
				continue;
			}
			if(value instanceof String){
				message.setStringProperty(entry.getKey(), (String) value);
			}else if(value instanceof Boolean){
				message.setBooleanProperty(entry.getKey(), (Boolean) value);
			}else if(value instanceof Byte){
				message.setByteProperty(entry.getKey(), (Byte) value);
			}else if(value instanceof Double){
				message.setDoubleProperty(entry.getKey(), (Double)value);
			}else if(value instanceof Float){
				message.setFloatProperty(entry.getKey(), (Float) value);
			}else if(value instanceof Integer){
				message.setIntProperty(entry.getKey(), (Integer) value);
			}else if(value instanceof Long){
				message.setLongProperty(entry.getKey(), (Long) value);
			}else if(value instanceof Short){
				message.setShortProperty(entry.getKey(), (Short) value);
			}else if(value instanceof Date){
				message.setLongProperty(entry.getKey(), ((Date) value).getTime());
			}else if(value instanceof Calendar){
				message.setLongProperty(entry.getKey(), ((Calendar) value).getTime().getTime());
			}else{
				// JMS accepts only String and primitive wrappers as object properties; for other
				// types the provider throws.
				message.setObjectProperty(entry.getKey(), value);
			}
		}
	}

	@Override
	protected String action(String msg, long timeout,
			Map<String, ? extends Object> messageProperties) 
	throws JMSException {
		MessageProducer sender = (MessageProducer)agent;						
		TextMessage message = session.createTextMessage(msg);
		setMessageProperties(message, messageProperties);
		sender.send(message);
		return null;
	}

	
}
