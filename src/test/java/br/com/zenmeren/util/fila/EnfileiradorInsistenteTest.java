/*
 * Tests EnfileiradorInsistente. Text messages with properties and objects are queued and read back
 * through FilaFactory's consumer, and a type outside the accepted list is refused. A message limit
 * blocks the enqueuing thread until a consumer frees room. BlockingLimitadorMensagensMultiFila
 * counts each mechanism and queue pair separately.
 */
package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class EnfileiradorInsistenteTest {

	@Test
	void enviaTextoObjetoEPropriedadesERecusaTipoNaoAceito() throws Exception {
		EnfileiradorInsistente enf = new EnfileiradorInsistente("envio");
		Map<String, Object> props = new HashMap<>();
		props.put("cliente", "42");
		enf.enfileirar("ola", props);
		// A non-String value arrives as an ObjectMessage, as the second consumir shows.
		enf.enfileirar(Integer.valueOf(7));
		assertEquals(2, enf.contarMensagens());

		Consumidor c = FilaFactory.getInstance().getConsumidor("envio");
		Message m = c.consumir(1000);
		assertEquals("ola", ((TextMessage) m).getText());
		assertEquals("42", m.getStringProperty("cliente"));
		assertEquals(7, ((ObjectMessage) c.consumir(1000)).getObject());

		enf.addAcceptedType(String.class);
		assertThrows(EnfileiramentoException.class, () -> enf.enfileirar(Integer.valueOf(8)));
		// The refused Integer leaves the queue empty after both earlier messages were consumed.
		assertEquals(0, enf.contarMensagens());
	}

	@Test
	void limiteDeMensagensBloqueiaAteAFilaEsvaziar() throws Exception {
		EnfileiradorInsistente enf = new EnfileiradorInsistente("limitada");
		enf.setLimiteMensagens(2, 50, 0);
		enf.enfileirar("1");
		enf.enfileirar("2");
		// Runs the third enqueue on another thread because, with 2 messages at a limit of 2, it
		// blocks.
		CompletableFuture<Void> terceira = CompletableFuture.runAsync(() -> {
			try {
				enf.enfileirar("3");
			} catch (EnfileiramentoException e) {
				throw new RuntimeException(e);
			}
		});
		assertThrows(TimeoutException.class, () -> terceira.get(400, TimeUnit.MILLISECONDS));
		assertEquals(2, enf.contarMensagens());

		FilaFactory.getInstance().getConsumidor("limitada").consumir(1000);
		terceira.get(30, TimeUnit.SECONDS);
		// Worked count: 2 minus the one consumed is 1, so the blocked third message goes in and
		// brings the count back to 2.
		assertEquals(2, enf.contarMensagens());
	}

	@Test
	void limitadorMultiFilaContaCadaFilaEmSeparado() throws Exception {
		BlockingLimitadorMensagensMultiFila limitador = new BlockingLimitadorMensagensMultiFila(50, 0);
		EnfileiradorInsistente cheia = new EnfileiradorInsistente("multi-cheia");
		EnfileiradorInsistente vazia = new EnfileiradorInsistente("memoria", "multi-cheia");
		cheia.enfileirar("a");

		// same queue name on another mechanism has its own count
		limitador.limitarQuantidadeMensagens(vazia, 1, true);
		// With one message already in multi-cheia and a limit of 1, this call blocks until the
		// consume below.
		CompletableFuture<Void> bloqueada = CompletableFuture.runAsync(() -> limitador.limitarQuantidadeMensagens(cheia, 1, true));
		assertThrows(TimeoutException.class, () -> bloqueada.get(300, TimeUnit.MILLISECONDS));
		FilaFactory.getInstance().getConsumidor("multi-cheia").consumir(1000);
		bloqueada.get(30, TimeUnit.SECONDS);
	}
}
