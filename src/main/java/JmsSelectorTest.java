/*
 * Manual check of scheduled queue delivery: enqueues one message on "filaTeste" tagged with a
 * "notBefore" time five seconds ahead, then starts a consumer thread on the same queue with this
 * class as listener. The planned time printed here can be compared with the receipt time printed
 * by novaMensagem.
 */
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.SchedulingConsumidorNotificante;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

public class JmsSelectorTest implements ConsumidorListener {

	public static void main(String[] args) throws EnfileiramentoException {
		EnfileiradorInsistente enf = new EnfileiradorInsistente("filaTeste");
		
		Calendar cal = Calendar.getInstance();
		// For example, if now is 10:00:00, the message is tagged for 10:00:05.
		cal.add(Calendar.SECOND, 5);
		System.out.println("Previsao: " + cal.getTime());
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("notBefore", cal.getTime());
		props.put("sim", Boolean.TRUE);
		System.out.println("notBefore = " + cal.getTimeInMillis());
		// The body carries the same milliseconds, so each received message can be matched to its
		// planned time.
		enf.enfileirar("hello not before: " + cal.getTimeInMillis(), props);
		
		// The property name must match the key put in props above.
		SchedulingConsumidorNotificante c = new SchedulingConsumidorNotificante("filaTeste", new JmsSelectorTest(), "notBefore");
		c.setAcceptNotTagged(true);
		(new Thread(c)).start();

	}

	@Override
	public boolean novaMensagem(String fila, Message msg) {
		System.out.println("Recebi: " + new Date());
		System.out.println("msg: " + msg);
		return true;
	}

}
