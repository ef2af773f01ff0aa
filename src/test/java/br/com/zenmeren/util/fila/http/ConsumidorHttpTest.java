package br.com.zenmeren.util.fila.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQEmbeddedJmsAdminAdapter;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Receive one: ConsumidorHttp against the servlet, backed by a JMS queue on an embedded ActiveMQ.
 */
class ConsumidorHttpTest {

	private static ServidorFilaHttp servidor;

	@BeforeAll
	static void iniciar(@TempDir Path pasta) throws Exception {
		ServidorFilaHttp.escrever(pasta, "activemq", "activemq.broker.url=vm://localhost?broker.persistent=false");
		ServidorFilaHttp.configurar(pasta, "fila.classe=" + FilaJMS.class.getName(),
				"fila.jms.adminfactory=" + ActiveMQEmbeddedJmsAdminAdapter.class.getName());
		servidor = new ServidorFilaHttp(3600_000L);
		// starts the vm:// broker before the client's 2 s socket timeout runs
		FilaFactory.getInstance().getEnfileirador("notas").fechar();
	}

	@AfterAll
	static void parar() throws Exception {
		servidor.close();
	}

	@Test
	void consomeComAutocommitCommitERollbackPorIdCommit() throws Exception {
		Enfileirador enfileirador = FilaFactory.getInstance("http").getEnfileirador("notas");
		enfileirador.enfileirar("primeira ação");
		enfileirador.enfileirar("segunda ação");

		// zipped answer, autocommit
		Consumidor autocommit = new ConsumidorHttp(servidor.novaConfig(ServidorFilaHttp.SENHA, true), "notas", true, null);
		assertEquals("primeira ação", autocommit.consumirString());

		// plain answer; rollback gives the message back to the queue, commit takes it
		Consumidor transacional = FilaFactory.getInstance("http").getConsumidor("notas", false);
		assertEquals("segunda ação", transacional.consumirString());
		transacional.rollback();
		assertEquals("segunda ação", transacional.consumirString());
		transacional.commit();

		// empty queue: the server answers TIMEOUT before the client's socket gives up
		assertNull(transacional.consumir());
	}
}
