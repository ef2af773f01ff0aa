package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class JmsConnectionAdapterTest {

	@Test
	void conexaoSoFechaDepoisDaUltimaSessao() throws Exception {
		Connection real = new ActiveMQConnectionFactory("vm://adapter?broker.persistent=false&broker.useJmx=false").createConnection();
		JmsConnectionAdapter conn = new JmsConnectionAdapter(real);
		conn.start();
		Session s1 = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session s2 = conn.createSession(true, Session.SESSION_TRANSACTED);
		Queue q = s1.createQueue("adaptada");
		s2.createProducer(q).send(s2.createTextMessage("oi"));
		s2.commit();
		s2.close();

		// s1 is still open here, so the real connection must stay usable: s1 still receives the
		// committed message and a new session can be created on real.
		conn.close();
		assertEquals("oi", ((TextMessage) s1.createConsumer(q).receive(2000)).getText());
		real.createSession(false, Session.AUTO_ACKNOWLEDGE).close();

		s1.close();
		// Once s1, the last session, closes, the wrapped connection is closed and creating a
		// session on it fails.
		assertThrows(JMSException.class, () -> real.createSession(false, Session.AUTO_ACKNOWLEDGE));
	}
}
