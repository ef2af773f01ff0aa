/*
 * Text message for the in-memory queue whose setText and getText only write and read the base
 * payload; consumirString returns this String as enqueued.
 */
package br.com.zenmeren.util.fila.memoria;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class TextMessageMemoryLocal extends MessageMemoryLocal<String> implements TextMessage {

    public TextMessageMemoryLocal(String texto) {
		super(texto);
	}

	@Override
    public void setText(String string) throws JMSException {
        this.setPayload(string);
    }

    @Override
    public String getText() throws JMSException {
        return this.getPayload();
    }
    
}
