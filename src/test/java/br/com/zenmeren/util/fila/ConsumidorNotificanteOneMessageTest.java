/*
 * Drives ConsumidorNotificante instances made by ConsumidorNotificanteBuilder on their own thread.
 * Synchronous commit delivers each queued message once and empties the queue. Asynchronous commit
 * holds the next message until commit is called with the current id, and it rejects any other id.
 * A ReenfileirarException from the listener redelivers the message, with or without autocommit.
 */
package br.com.zenmeren.util.fila;

import static br.com.zenmeren.util.fila.FilaTestUtil.esperar;
import static br.com.zenmeren.util.fila.FilaTestUtil.reenfileirarAPrimeira;
import static br.com.zenmeren.util.fila.FilaTestUtil.texto;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConsumidorNotificanteOneMessageTest {

	@Test
	void commitSincronoEntregaCadaMensagemUmaVez() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		ConsumidorNotificante c = new ConsumidorNotificanteBuilder("sincrona", (fila, m) -> recebidas.add(texto(m)))
				.withTimeout(200).build();
		new Thread(c).start();
		EnfileiradorInsistente enf = new EnfileiradorInsistente("sincrona");
		enf.enfileirar("a");
		enf.enfileirar("b");
		esperar(() -> recebidas.size() == 2);
		c.parar();
		assertEquals(List.of("a", "b"), recebidas);
		assertEquals(0, enf.contarMensagens());
	}

	@Test
	void commitAssincronoSoPegaAProximaDepoisDoCommit() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		// The builder returns ConsumidorNotificanteOneMessage here, and the cast gives access to
		// hasMessage, fetchCurrent and the commit calls.
		ConsumidorNotificanteOneMessage c = (ConsumidorNotificanteOneMessage) new ConsumidorNotificanteBuilder("assincrona",
				(fila, m) -> recebidas.add(texto(m))).withTimeout(200).withAssincrono(true).build();
		EnfileiradorInsistente enf = new EnfileiradorInsistente("assincrona");
		enf.enfileirar("a");
		enf.enfileirar("b");
		new Thread(c).start();
		esperar(() -> recebidas.size() == 1);
		// Waits 300 ms to show that "b" is not delivered before the commit.
		Thread.sleep(300);
		assertEquals(1, recebidas.size());
		assertTrue(c.hasMessage());
		assertEquals("a", texto(c.fetchCurrent(false)));
		// Any id other than the current one, here the current plus one, must throw
		// IllegalStateException; the real commit below still succeeds.
		assertThrows(IllegalStateException.class, () -> c.commit(c.getIdCommit() + 1));
		c.commit(c.getIdCommit());
		esperar(() -> recebidas.size() == 2);
		c.rollbackAndStop();
	}

	@Test
	void commitAssincronoAceitaOIdLidoNoListener() throws Exception {
		List<Long> ids = new CopyOnWriteArrayList<>();
		ConsumidorNotificanteOneMessage[] c = new ConsumidorNotificanteOneMessage[1];
		c[0] = (ConsumidorNotificanteOneMessage) new ConsumidorNotificanteBuilder("assincrona-id",
				(fila, m) -> ids.add(c[0].getIdCommit())).withTimeout(200).withAssincrono(true).build();
		EnfileiradorInsistente enf = new EnfileiradorInsistente("assincrona-id");
		enf.enfileirar("a");
		enf.enfileirar("b");
		new Thread(c[0]).start();
		esperar(() -> ids.size() == 1);
		// the id the listener read decides the message it was given
		c[0].commit(ids.get(0));
		esperar(() -> ids.size() == 2);
		// Rolls back "b" by its own id and stops the consumer.
		c[0].rollbackAndStop(ids.get(1));
	}

	@Test
	void reenfileiraNoProprioMecanismo() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		// The second argument is the mechanism, so messages are consumed from "reenfileirar" on
		// "memoria".
		ConsumidorNotificante c = new ConsumidorNotificanteBuilder("reenfileirar", "memoria", reenfileirarAPrimeira(recebidas))
				.withTimeout(200).build();
		new Thread(c).start();
		new EnfileiradorInsistente("memoria", "reenfileirar").enfileirar("x");
		esperar(() -> recebidas.size() == 2);
		c.parar();
		assertEquals(List.of("x", "x"), recebidas);
		// The count is taken through an enqueuer built with the queue name only.
		assertEquals(0, new EnfileiradorInsistente("reenfileirar").contarMensagens());
	}

	@Test
	void autocommitReenfileiraQuandoOListenerPede() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		ConsumidorNotificante c = new ConsumidorNotificanteBuilder("autocommit", "memoria", reenfileirarAPrimeira(recebidas))
				.withTimeout(200).withAutoCommit(true).build();
		Thread t = new Thread(c);
		t.start();
		EnfileiradorInsistente enf = new EnfileiradorInsistente("memoria", "autocommit");
		enf.enfileirar("y");
		esperar(() -> recebidas.size() == 2);
		c.parar();
		// Gives the consumer thread up to 2 s to end after parar, before the checks.
		t.join(TimeUnit.SECONDS.toMillis(2));
		assertEquals(List.of("y", "y"), recebidas);
		assertEquals(0, enf.contarMensagens());
	}
}
