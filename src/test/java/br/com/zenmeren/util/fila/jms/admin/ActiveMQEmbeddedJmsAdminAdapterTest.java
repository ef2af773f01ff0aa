/*
 * Checks the embedded-ActiveMQ JMS adapter through FilaFactory: ping, sending text and objects
 * with properties, counting, selectors, transactions with rollback and commit, hasNext, adding a
 * property to a received message, and client acknowledge.
 */
package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Map;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActiveMQEmbeddedJmsAdminAdapterTest {

	@BeforeAll
	static void filaJms() {
		// All tests here share this default factory setting.
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQEmbeddedJmsAdminAdapter.class.getName());
	}

	@Test
	void enviaRecebeComSeletorTransacaoContagemECarimbo() throws Exception {
		AbstractFilaFactory fila = FilaFactory.getInstance();
		assertTrue(fila.ping());
		Enfileirador enf = fila.getEnfileirador("amq");
		enf.enfileirar("texto", Map.of("tipo", "a"));
		// A BigDecimal comes back as an ObjectMessage.
		enf.enfileirar(new BigDecimal("1.5"), Map.of("tipo", "b"));
		assertEquals(2, enf.contarMensagens());

		// The selector leaves "texto" (tipo "a") on the queue for the consumer below.
		Consumidor soB = fila.getConsumidor("amq", false, "tipo = 'b'");
		assertTrue(soB.hasNext());
		ObjectMessage obj = (ObjectMessage) soB.consumir(2000);
		assertEquals(new BigDecimal("1.5"), obj.getObject());
		soB.rollback();
		// After the rollback, the same message comes back flagged as redelivered, with up to 10 s
		// allowed.
		obj = (ObjectMessage) soB.consumir(10000);
		assertTrue(obj.getJMSRedelivered());
		assertEquals("b", JMSUtils.getProperties(obj).get("tipo"));
		soB.commit();
		// After the commit, no "b" message is left.
		assertNull(soB.consumir(300));
		soB.fechar();

		Consumidor todos = fila.getConsumidor("amq");
		assertTrue(todos.hasNext());
		Message m = todos.consumir(2000);
		assertEquals("texto", ((TextMessage) m).getText());
		// hasNext is false once the only remaining message is consumed, and the count drops to 0.
		assertFalse(todos.hasNext());
		assertEquals(0, enf.contarMensagens());

		// With a null value, the added "carimbo" property holds the message's JMSTimestamp as a
		// string, and "tipo" is kept.
		JmsAdminFactory.getJmsAdmin(null).adicionarPropriedadeNaMensagem("carimbo", null, m);
		assertEquals(Long.toString(m.getJMSTimestamp()), m.getStringProperty("carimbo"));
		assertEquals("a", m.getStringProperty("tipo"));
		todos.fechar();
		enf.fechar();
	}

	@Test
	void hasNextSoVeMensagensDoSeletor() throws Exception {
		AbstractFilaFactory fila = FilaFactory.getInstance();
		Enfileirador enf = fila.getEnfileirador("amq-seletor");
		enf.enfileirar("texto", Map.of("tipo", "a"));
		Consumidor soB = fila.getConsumidor("amq-seletor", true, "tipo = 'b'");
		// The one queued message has tipo "a", so hasNext under a "b" selector is false.
		assertFalse(soB.hasNext());
		soB.fechar();
		enf.fechar();
	}

	@Test
	void clientAcknowledgeDevolveMensagemNaoConfirmada() throws Exception {
		AbstractFilaFactory fila = FilaFactory.getInstance();
		fila.getEnfileirador("amq-ack").enfileirar("sem ack");
		// The message is received but never acknowledged. Closing the consumer returns it to the
		// queue for the next consumer.
		Consumidor c = fila.getConsumidor("amq-ack", true, Session.CLIENT_ACKNOWLEDGE, null);
		assertEquals("sem ack", ((TextMessage) c.consumir(2000)).getText());
		c.fechar();
		Consumidor outro = fila.getConsumidor("amq-ack");
		assertEquals("sem ack", outro.consumirString(2000));
		outro.fechar();
	}
}
