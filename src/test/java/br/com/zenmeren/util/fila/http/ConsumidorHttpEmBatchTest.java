package br.com.zenmeren.util.fila.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQJmsAdminAdapter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Receive in batches: ConsumidorHttpEmBatch against the servlet, backed by a JMS queue on an
 * embedded ActiveMQ.
 */
class ConsumidorHttpEmBatchTest {

	private static ServidorFilaHttp servidor;

	@BeforeAll
	static void iniciar(@TempDir Path pasta) throws Exception {
		// The servlet takes each message of a batch with its own consumer: with a prefetch, the first
		// would hold the whole queue in its buffer and the batch would carry one message.
		ServidorFilaHttp.escrever(pasta, "activemq",
				"activemq.broker.url=vm://localhost?broker.persistent=false&jms.prefetchPolicy.queuePrefetch=0");
		ServidorFilaHttp.configurar(pasta, "fila.classe=" + FilaJMS.class.getName(),
				"fila.jms.adminfactory=" + ActiveMQJmsAdminAdapter.class.getName());
		servidor = new ServidorFilaHttp(3600_000L);
		FilaFactory.getInstance().getEnfileirador("lote").fechar();
	}

	@AfterAll
	static void parar() throws Exception {
		servidor.close();
	}

	@Test
	void consomeLoteComRollbackECommit() throws Exception {
		Enfileirador enfileirador = FilaFactory.getInstance("http").getEnfileirador("lote");
		for (String texto : new String[] { "a", "b", "ç" }) {
			enfileirador.enfileirar(texto);
		}
		ConsumidorEmBatch consumidor = FilaFactory.getInstance("http").getConsumidorEmBatch("lote", 0, null);

		assertEquals(List.of("a", "b", "ç"), textos(consumidor.consumir()));
		consumidor.rollback();
		assertEquals(List.of("a", "b", "ç"), textos(consumidor.consumir()));
		consumidor.commit();
		assertNull(consumidor.consumir());
	}

	private static List<String> textos(List<Message> mensagens) throws Exception {
		List<String> textos = new ArrayList<>();
		for (Message mensagem : mensagens) {
			textos.add(((TextMessage) mensagem).getText());
		}
		textos.sort(null);
		return textos;
	}
}
