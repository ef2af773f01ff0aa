package br.com.zenmeren.util.fila.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQEmbeddedJmsAdminAdapter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Receive one: ConsumidorHttp against the servlet, backed by a JMS queue on an embedded ActiveMQ.
 */
class ConsumidorHttpTest {

	@RegisterExtension
	static final ServidorFilaHttp servidor = new ServidorFilaHttp("fila.classe=" + FilaJMS.class.getName(),
			"fila.jms.adminfactory=" + ActiveMQEmbeddedJmsAdminAdapter.class.getName());

	@Test
	void consomeComAutocommitCommitERollbackPorIdCommit() throws Exception {
		// starts the vm:// broker before the client's 2 s socket timeout runs
		FilaFactory.getInstance().getEnfileirador("notas").fechar();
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
