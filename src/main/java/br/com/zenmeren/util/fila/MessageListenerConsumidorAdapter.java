/*
 * Adapts a ConsumidorListener to the JMS MessageListener interface by passing each delivered
 * message, together with the fixed queue name, to novaMensagem.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import javax.jms.Message;
import javax.jms.MessageListener;

public class MessageListenerConsumidorAdapter implements MessageListener
{
    private final String fila;
    private final ConsumidorListener listener;

    public MessageListenerConsumidorAdapter(String fila, ConsumidorListener listener)
    {
        this.fila = fila;
        this.listener = listener;
    }

    @Override
    public void onMessage(Message msg)
    {
        try
        {
            listener.novaMensagem(fila, msg);
        }
        catch (ReenfileirarException e)
        {
            // A ReenfileirarException is only printed to standard error, so onMessage returns
            // normally.
            e.printStackTrace();
        }
    }
}
