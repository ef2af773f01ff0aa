/*
 * Starts a single Joram agent server from an XML config written into a temp folder, points the
 * "joram" config at its TCP port, and selects JoramJmsAdminAdapter as the admin factory. The test
 * sends two messages and checks the queue count before and after one receive; the agent server is
 * stopped after all tests.
 */
package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;

import fr.dyade.aaa.agent.AgentServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoramJmsAdminAdapterTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void servidorJoram() throws Exception {
		int porta;
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		Files.writeString(dir.resolve("a3servers.xml"), "<?xml version=\"1.0\"?>\n<config>\n"
				+ "<property name=\"Transaction\" value=\"fr.dyade.aaa.util.NullTransaction\"/>\n"
				+ "<server id=\"0\" name=\"S0\" hostname=\"127.0.0.1\">\n"
				+ "<service class=\"org.objectweb.joram.mom.proxies.ConnectionManager\" args=\"root root\"/>\n"
				+ "<service class=\"org.objectweb.joram.mom.proxies.tcp.TcpProxyService\" args=\"" + porta + " 127.0.0.1\"/>\n"
				+ "</server>\n</config>\n");
		// Must be set before init so the agent server reads a3servers.xml from the temp folder.
		System.setProperty(AgentServer.CFG_DIR_PROPERTY, dir.toString());
		// The arguments are the server id, matching id 0 in the XML, and the storage directory s0.
		AgentServer.init(new String[] { "0", dir.resolve("s0").toString() });
		AgentServer.start();
		ConfigPool.getConfig("joram").setProperty("factory.port", Integer.toString(porta));
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", JoramJmsAdminAdapter.class.getName());
	}

	@AfterAll
	static void parar() {
		AgentServer.stop();
	}

	@Test
	void criaFilaEnviaRecebeEConta() throws Exception {
		AbstractFilaFactory fila = FilaFactory.getInstance();
		Enfileirador enf = fila.getEnfileirador("joram");
		enf.enfileirar("um");
		enf.enfileirar("dois");
		assertEquals(2, enf.contarMensagens());
		Consumidor c = fila.getConsumidor("joram");
		assertEquals("um", c.consumirString(2000));
		// Consuming "um" leaves only "dois", so the count drops from 2 to 1; messages arrive in
		// send order.
		assertEquals(1, enf.contarMensagens());
		c.fechar();
		enf.fechar();
	}
}
