/*
 * Starts an embedded HornetQ broker with in-VM transport and a JMX connector on a loopback RMI
 * port, then checks that HornetQJmsAdminAdapter can create a queue and that a message sent through
 * FilaFactory comes back. The static setup wires three things the code under test reads: a JNDI
 * map holding the connection factory, the JMX URL stored in the "hornetq" config, and the "fila"
 * config keys that select FilaJMS and this adapter. Setup must finish before the test runs, and
 * teardown stops JMX before the broker.
 */
package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.jms.HornetQJMSClient;
import org.hornetq.api.jms.JMSFactoryType;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.invm.InVMAcceptorFactory;
import org.hornetq.core.remoting.impl.invm.InVMConnectorFactory;
import org.hornetq.core.server.HornetQServer;
import org.hornetq.core.server.HornetQServers;
import org.hornetq.jms.server.impl.JMSServerManagerImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HornetQJmsAdminAdapterTest {

	/** In-memory JNDI for the test (java.naming.factory.initial in hornetq.properties). */
	public static class Jndi implements InitialContextFactory {
		/**
		 * Shared static name table: every Context made by getInitialContext reads and writes this
		 * same map, so names bound by the broker are visible to lookups made anywhere in the JVM.
		 */
		static final Map<String, Object> NOMES = new ConcurrentHashMap<>();

		@Override
		public Context getInitialContext(Hashtable<?, ?> env) {
			// The dynamic proxy acts only on lookup, bind, rebind and unbind, matched by method
			// name; any other Context method, close included, does nothing and returns null.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (p, m, a) -> {
				switch (m.getName()) {
				case "lookup":
					return NOMES.get(a[0].toString());
				case "bind":
				case "rebind":
					NOMES.put(a[0].toString(), a[1]);
					return null;
				case "unbind":
					NOMES.remove(a[0].toString());
					return null;
				default:
					return null;
				}
			});
		}
	}

	@TempDir
	static Path dir;

	private static JMSServerManagerImpl jms;
	private static JMXConnectorServer jmx;

	@BeforeAll
	static void servidorHornetQ() throws Exception {
		ConfigurationImpl conf = new ConfigurationImpl();
		// No persistence and no security, so the broker needs no stored data or credentials; the
		// directories below still point into the temp folder.
		conf.setPersistenceEnabled(false);
		conf.setSecurityEnabled(false);
		conf.setJMXManagementEnabled(true);
		conf.setJournalDirectory(dir.resolve("journal").toString());
		conf.setBindingsDirectory(dir.resolve("bindings").toString());
		conf.setPagingDirectory(dir.resolve("paging").toString());
		conf.setLargeMessagesDirectory(dir.resolve("large").toString());
		conf.getAcceptorConfigurations().add(new TransportConfiguration(InVMAcceptorFactory.class.getName()));
		// Puts the broker's management beans on the platform MBean server, the same server the JMX
		// connector below exposes; the last argument is false.
		HornetQServer server = HornetQServers.newHornetQServer(conf, ManagementFactory.getPlatformMBeanServer(), false);
		jms = new JMSServerManagerImpl(server);
		// The context must be set before start so the JMS manager binds its objects into NOMES.
		jms.setContext(new Jndi().getInitialContext(null));
		jms.start();
		// Bound under "/ConnectionFactory" with an in-VM connector, which matches the in-VM
		// acceptor added to the configuration above.
		Jndi.NOMES.put("/ConnectionFactory", HornetQJMSClient.createConnectionFactoryWithoutHA(JMSFactoryType.CF,
				new TransportConfiguration(InVMConnectorFactory.class.getName())));

		int porta;
		// Binding port 0 and then closing the socket yields a port number to reuse for the RMI
		// registry.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		// Listens only on the loopback address; the same factory serves both the registry and the
		// connector server.
		RMIServerSocketFactory local = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LocateRegistry.createRegistry(porta, null, local);
		String url = "service:jmx:rmi://127.0.0.1:" + porta + "/jndi/rmi://127.0.0.1:" + porta + "/jmxrmi";
		Map<String, Object> env = new HashMap<>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, local);
		jmx = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env, ManagementFactory.getPlatformMBeanServer());
		jmx.start();

		ConfigPool.getConfig("hornetq").setProperty("jmx.url", url);
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", HornetQJmsAdminAdapter.class.getName());
	}

	@AfterAll
	static void parar() throws Exception {
		jmx.stop();
		jms.stop();
	}

	@Test
	void criaFilaEnviaERecebe() throws Exception {
		// Asks the adapter for a queue named "criada" and checks only that the result is not null.
		assertNotNull(JmsAdminFactory.getJmsAdmin(null).garantirFila("criada"));
		AbstractFilaFactory fila = FilaFactory.getInstance();
		Enfileirador enf = fila.getEnfileirador("hornet");
		enf.enfileirar("ola hornetq");
		Consumidor c = fila.getConsumidor("hornet");
		// Waits up to 2000 ms for the message.
		assertEquals("ola hornetq", c.consumirString(2000));
		c.fechar();
		enf.fechar();
	}
}
