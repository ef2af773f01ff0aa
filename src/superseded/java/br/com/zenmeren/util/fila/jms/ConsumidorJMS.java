/*
 * JMS queue consumer whose agent is a MessageConsumer on the queue, filtered by the selector when
 * one is set. Each consumir variant sends a null payload and the timeout through processar, which
 * provides the single reconnect-and-retry, to action, which calls receive.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;

public class ConsumidorJMS extends AgenteJMS implements Consumidor {

    /**
     * Uses autoCommit true, so the session is not transacted.
     */
    public ConsumidorJMS(String nomeFila) throws JMSException,
         EnfileiramentoException {
      super(nomeFila);
    }
  
    public ConsumidorJMS(String nomeFila, boolean autoCommit)
        throws JMSException, EnfileiramentoException {
    super(nomeFila, autoCommit);
  }
  
  
    public ConsumidorJMS(String nomeFila, boolean autoCommit, String messageSelector)
        throws JMSException, EnfileiramentoException {
      super(nomeFila, autoCommit, messageSelector);
    }

  @Override
  public Message consumir() throws EnfileiramentoException {
    // A timeout of 0 makes receive wait until a message arrives.
    return processar((Serializable) null, 0, null);
  }

  @Override
  public Message consumir(long timeout) throws EnfileiramentoException {
    return processar((Serializable) null, timeout, null);
  }
  
  @Override
  public String consumirString() throws EnfileiramentoException {
    return processar((String) null, 0, null);
  }
  
  @Override
  public String consumirString(long timeout) throws EnfileiramentoException {
    return processar((String) null, timeout, null);
  }

  @Override
  protected Message action(Serializable msg, long timeout, Map<String, ? extends Object> messageProperties) throws JMSException {
    MessageConsumer receiver = (MessageConsumer) agent;
    
    // Returns null when the timeout passes without a message.
    Message message = receiver.receive(timeout);
    return message;
  }
  
  @Override
  protected String action(String msg, long timeout, Map<String, ? extends Object> messageProperties) throws JMSException {
    MessageConsumer receiver = (MessageConsumer) agent;
    
    Message message = receiver.receive(timeout);
    if(message == null) return null;
    // A non-text message throws ClassCastException here; that is not a JMSException, so it
    // bypasses the retry in processar.
    TextMessage obj = (TextMessage) message;
    return obj.getText();
  }

  @Override
  protected Object criarAgente() throws JMSException {
    // A null, empty or whitespace-only selector means the consumer has no filter.
    if (StringUtils.isNotBlank(messageSelector)) {
        return session.createConsumer(getFila(), messageSelector);
    } else {
        return session.createConsumer(getFila());
    }
  }
}
