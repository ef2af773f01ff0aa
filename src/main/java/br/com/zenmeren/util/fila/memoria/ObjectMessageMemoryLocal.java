/*
 * Object message for the in-memory queue whose setObject and getObject only write and read the
 * base payload, without serialization, so the same object reference comes out of the queue.
 */
package br.com.zenmeren.util.fila.memoria;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

public class ObjectMessageMemoryLocal extends MessageMemoryLocal<Serializable> implements ObjectMessage {

    public ObjectMessageMemoryLocal(Serializable conteudo) {
		super(conteudo);
	}

	@Override
    public void setObject(Serializable object) throws JMSException {
        this.setPayload(object);
    }

    @Override
    public Serializable getObject() throws JMSException {
        return this.getPayload();
    }
}
