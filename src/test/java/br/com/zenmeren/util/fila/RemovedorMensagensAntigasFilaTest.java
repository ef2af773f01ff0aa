/*
 * Checks that the old-message remover deletes a JMS message older than its age limit and keeps a
 * recent one. "velha" is sent straight through ActiveMQ with no timestamp, and "nova" through the
 * Enfileirador. One remover is configured, and the test polls until one message is left.
 */
package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQEmbeddedJmsAdminAdapter;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class RemovedorMensagensAntigasFilaTest {

	@Test
	void removeAsAntigasEMantemAsNovas() throws Exception {
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQEmbeddedJmsAdminAdapter.class.getName());
		// The count below includes the message sent here, so this in-VM broker must be the one the
		// embedded adapter uses.
		Connection conn = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer antigo = s.createProducer(s.createQueue("limpar"));
		antigo.setDisableMessageTimestamp(true); // JMSTimestamp 0: older than any limit
		antigo.send(s.createTextMessage("velha"));
		Enfileirador enf = FilaFactory.getInstance().getEnfileirador("limpar");
		enf.enfileirar("nova");

		Config config = ConfigPool.getConfig("limpador-fila");
		config.setProperty("ativo", "true");
		config.setProperty("daemon", "true");
		// Queue "limpar", age limit 1 minute, check every 60 minutes. "velha" has timestamp 0, and
		// "nova" is seconds old.
		config.setProperty("lista.removedores.fila.idadeExpiracaoMinutos.intervaloVerificacaoMinutos", "limpar.1.60");
		RemovedorMensagensAntigasFila.criarRemovedores(config);

		// Polls at most 600 × 50 ms = 30 s.
		for (int i = 0; i < 600 && enf.contarMensagens() > 1; i++) {
			Thread.sleep(50);
		}
		// The remaining message is "nova", and consuming it empties the queue.
		assertEquals("nova", FilaFactory.getInstance().getConsumidor("limpar").consumirString(2000));
		assertEquals(0, enf.contarMensagens());
		conn.close();
	}
}
