/*
 * Receives messages from a JMS queue, either as the raw Message or as the text of a TextMessage,
 * with an optional timeout and selector. Its constructors pass straight to AgenteJMS, which calls
 * criarAgente during construction to build the MessageConsumer. Each consumir call goes through
 * processar, so a JMSException leads to one reconnect and one more receive. Messages taken in a
 * transacted session stay pending until commit or rollback.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe responsavel por gerenciar o consumo de uma mensagem do JMS a partir de uma 
 * QUEUE.
 *
 */
public class ConsumidorJMS extends AgenteJMS implements Consumidor {
	
	public ConsumidorJMS(String idMecanismo, String nomeFila) throws JMSException, EnfileiramentoException{
		super(idMecanismo, nomeFila);
	}

	public ConsumidorJMS(String idMecanismo, String nomeFila, boolean autoCommit) throws JMSException, EnfileiramentoException{
		super(idMecanismo, nomeFila, autoCommit);
	}

	public ConsumidorJMS(String idMecanismo, String nomeFila, boolean autoCommit, int ackmode, String messageSelector)
		throws JMSException, EnfileiramentoException {
		super(idMecanismo, nomeFila, autoCommit, ackmode, messageSelector);
	}

	public ConsumidorJMS(String idMecanismo, String nomeFila, boolean autoCommit, String messageSelector) throws JMSException, EnfileiramentoException{
		super(idMecanismo, nomeFila, autoCommit, messageSelector);
	}

    /**
     * Consome a mensagem do JMS
     * 
     * @return um Objeto que representa a mensagem no JMS
     * @throws EnfileiramentoException
     */
	public Message consumir() throws EnfileiramentoException{
        // Timeout 0 makes JMS receive block with no time limit until a message arrives.
        return processar((Serializable)null, 0L, null);
    }
    
	public Message consumir(long timeout) throws EnfileiramentoException{
        return processar((Serializable)null, timeout, null);
    }
    
	public String consumirString() throws EnfileiramentoException{
        return processar((String)null, 0L, null);
    }
    
	public String consumirString(long timeout) throws EnfileiramentoException{
        return processar((String)null, timeout, null);
    }
	
	
	@Metric(categoria=Categoria.ENFILEIRAMENTO)	
    protected Object criarAgente() throws JMSException{
		if (StringUtils.isNotBlank(messageSelector)) {
			return session.createConsumer(getFila(), messageSelector);
		} else {
			return session.createConsumer(getFila());
		}		
    }
    
	@Override
    protected Message action(Serializable msg, long timeout,
    		Map<String, ? extends Object> messageProperties) throws JMSException {
    	// msg and messageProperties are ignored here; the result is null when the timeout passes
    	// with no message.
    	MessageConsumer receiver = (MessageConsumer) agent;
        return receiver.receive(timeout);
    }
    
	@Override
	protected String action(String msg, long timeout,
			Map<String, ? extends Object> messageProperties)
			throws JMSException {
    	MessageConsumer receiver = (MessageConsumer) agent;
        Message message = receiver.receive(timeout);
        if(message == null){
        	return null;
        }
        // A message that is not a TextMessage raises ClassCastException, which is not a
        // JMSException, so it escapes the reconnect in processar.
        TextMessage obj = (TextMessage)message;
        return obj.getText();
	}
    
}
