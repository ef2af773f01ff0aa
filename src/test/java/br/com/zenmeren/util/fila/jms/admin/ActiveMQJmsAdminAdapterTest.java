/*
 * Checks the TCP ActiveMQ adapter against a broker started in the test without persistence or JMX.
 * It sends, counts and consumes one BigDecimal.
 */
package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import javax.jms.ObjectMessage;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActiveMQJmsAdminAdapterTest {

	private static BrokerService broker;

	@BeforeAll
	static void brokerTcp() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 takes a free port. The real URI is read back below and published as a system
		// property under BROKER_URL.
		broker.addConnector("tcp://127.0.0.1:0");
		broker.start();
		System.setProperty(ActiveMQJmsConfigKeys.BROKER_URL, broker.getTransportConnectors().get(0).getConnectUri().toString());
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQJmsAdminAdapter.class.getName());
	}

	@AfterAll
	static void parar() throws Exception {
		broker.stop();
	}

	@Test
	void enviaERecebePorTcp() throws Exception {
		AbstractFilaFactory fila = FilaFactory.getInstance();
		assertTrue(fila.ping());
		Enfileirador enf = fila.getEnfileirador("tcp");
		enf.enfileirar(new BigDecimal("2.5"));
		assertEquals(1, enf.contarMensagens());
		Consumidor c = fila.getConsumidor("tcp");
		// The BigDecimal crosses TCP as an ObjectMessage, and consuming it brings the count from 1
		// to 0.
		assertEquals(new BigDecimal("2.5"), ((ObjectMessage) c.consumir(2000)).getObject());
		assertEquals(0, enf.contarMensagens());
		c.fechar();
		enf.fechar();
	}
}
