package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQEmbeddedJmsAdminAdapter;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class BufferMensagensAntigasFilaTest {

	@Test
	void moveAntigasParaOBufferEDevolveQuandoHaEspaco() throws Exception {
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQEmbeddedJmsAdminAdapter.class.getName());
		Connection conn = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		conn.start();
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// JMSTimestamp 0: older than any limit
		MessageProducer antigo = s.createProducer(s.createQueue("principal"));
		antigo.setDisableMessageTimestamp(true);
		Message jaNoBuffer = s.createTextMessage("expirada");
		jaNoBuffer.setStringProperty("$buffer$initialJMSTimestamp", "0");
		antigo.send(jaNoBuffer);
		antigo.send(s.createTextMessage("m1"));
		antigo.send(s.createTextMessage("m2"));
		MessageProducer buffer = s.createProducer(s.createQueue("principal_$buffer$"));
		buffer.setDisableMessageTimestamp(true);
		buffer.send(s.createTextMessage("voltar"));

		// above a third of 3: drops the message first buffered too long ago, moves one, then returns the old buffered one
		new BufferMensagensAntigasFila(null, "principal", 0, 60, 0, 3, true);

		// browsed: the program's consumers stay open (and hold prefetched messages) until its run ends;
		// "voltar" leaves the buffer and reaches the main queue last, after the drop and the move
		for (int i = 0; i < 600 && !(textos(s, "principal").contains("voltar")
				&& textos(s, "principal_$buffer$").equals(Set.of("m1"))); i++) {
			Thread.sleep(50);
		}
		assertEquals(Set.of("m2", "voltar"), textos(s, "principal"));
		TextMessage movida = (TextMessage) s.createBrowser(s.createQueue("principal_$buffer$")).getEnumeration().nextElement();
		assertEquals("m1", movida.getText());
		assertNotNull(movida.getStringProperty("$buffer$initialJMSTimestamp"));
		conn.close();
	}

	private static Set<String> textos(Session s, String fila) throws Exception {
		Set<String> textos = new HashSet<>();
		for (Enumeration<?> e = s.createBrowser(s.createQueue(fila)).getEnumeration(); e.hasMoreElements();) {
			textos.add(((TextMessage) e.nextElement()).getText());
		}
		return textos;
	}
}
