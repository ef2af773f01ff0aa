package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.Arquivo;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

public class JMSUtils {

 /**
  * Copies every property into a new map. A JMSException is rethrown unchecked so callers need not
  * declare it.
  */
 public static Map<String, Object> getProperties(Message msg){
	try {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Enumeration<String> props = msg.getPropertyNames();
		while (props.hasMoreElements()){
			String name = props.nextElement();
			map.put(name, msg.getObjectProperty(name));
		}
		return map;
	} catch (JMSException e) {
		throw new RuntimeException(e);
	}
 }

	/**
	 * Retorna a String de uma mensagem JMS, descompresando-a se necessário.
	 * @param obj A mensagem JMS
	 * @return O texto da mensagem descompactado, se necessário
	 * @throws JMSException
	 */
	public static String getStringZipadaOuNao(Message obj) throws JMSException {
		String xml;

		// Anything that is not a TextMessage is taken to be an ObjectMessage holding a compressed
		// byte array; other types fail with ClassCastException.
		if (obj instanceof TextMessage){
			xml = ((TextMessage)obj).getText();
		}else{
			xml = Arquivo.unzipString((byte[])((ObjectMessage)obj).getObject());
		}
		return xml;
	}
}
