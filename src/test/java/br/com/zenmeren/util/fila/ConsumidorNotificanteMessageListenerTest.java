/*
 * Runs ConsumidorNotificanteMessageListener on its own thread against queues fed by
 * EnfileiradorInsistente. In synchronous mode, a listener that throws ReenfileirarException gets
 * the same message again and the queue ends empty. In asynchronous mode the next message is held
 * until the current one is committed. That happens through fetchCurrent, after a thread interrupt,
 * or by a commit made inside the listener itself.
 */
package br.com.zenmeren.util.fila;

import static br.com.zenmeren.util.fila.FilaTestUtil.esperar;
import static br.com.zenmeren.util.fila.FilaTestUtil.reenfileirarAPrimeira;
import static br.com.zenmeren.util.fila.FilaTestUtil.texto;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ConsumidorNotificanteMessageListenerTest {

	@Test
	void sincronoConsomeEReenfileiraNoProprioMecanismo() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		// "memoria" names the queue mechanism, matching the enqueuer below, whose constructor
		// takes the mechanism and then the queue.
		ConsumidorNotificanteMessageListener c = new ConsumidorNotificanteMessageListener("listener-sinc", "memoria",
				reenfileirarAPrimeira(recebidas), 200L, 0L);
		new Thread(c).start();
		EnfileiradorInsistente enf = new EnfileiradorInsistente("memoria", "listener-sinc");
		enf.enfileirar("m");
		esperar(() -> recebidas.size() == 2);
		c.parar();
		assertEquals(List.of("m", "m"), recebidas);
		assertEquals(0, enf.contarMensagens());
	}

	@Test
	void assincronoEsperaOCommit() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		ConsumidorNotificanteMessageListener c = new ConsumidorNotificanteMessageListener("listener-assinc", null,
				(fila, m) -> recebidas.add(texto(m)), true, 200L, 0L);
		EnfileiradorInsistente enf = new EnfileiradorInsistente("listener-assinc");
		enf.enfileirar("a");
		enf.enfileirar("b");
		new Thread(c).start();
		esperar(() -> recebidas.size() == 1);
		// 300 ms with no second delivery shows that "b" waits for a commit.
		Thread.sleep(300);
		assertEquals(1, recebidas.size());
		// The test expects "b" to arrive only after fetchCurrent(true) returns the current message
		// "a".
		assertEquals("a", texto(c.fetchCurrent(true)));
		esperar(() -> recebidas.size() == 2);
		c.commitAndStop();
	}

	@Test
	void assincronoVoltaAEsperarOCommitDepoisDeUmaInterrupcao() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		ConsumidorNotificanteMessageListener c = new ConsumidorNotificanteMessageListener("listener-interrompido", null,
				(fila, m) -> recebidas.add(texto(m)), true, 200L, 0L);
		EnfileiradorInsistente enf = new EnfileiradorInsistente("listener-interrompido");
		enf.enfileirar("a");
		enf.enfileirar("b");
		Thread runner = new Thread(c);
		runner.start();
		esperar(() -> recebidas.size() == 1);
		// "a" is rolled back, and "b" is held until its commit
		runner.interrupt();
		esperar(() -> recebidas.size() == 2);
		Thread.sleep(300);
		assertEquals("b", texto(c.fetchCurrent(false)));
		c.commitAndStop();
	}

	@Test
	void assincronoAceitaOCommitDadoNoListener() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		ConsumidorNotificanteMessageListener[] c = new ConsumidorNotificanteMessageListener[1];
		// One-element array so the lambda can reach the consumer it is being passed to.
		c[0] = new ConsumidorNotificanteMessageListener("listener-commit", null, (fila, m) -> {
			recebidas.add(texto(m));
			// Commits with the current id from inside the listener, so the next message can follow
			// without an outside call.
			c[0].commit(c[0].getIdCommit());
			return true;
		}, true, 200L, 0L);
		EnfileiradorInsistente enf = new EnfileiradorInsistente("listener-commit");
		enf.enfileirar("a");
		enf.enfileirar("b");
		new Thread(c[0]).start();
		esperar(() -> recebidas.size() == 2);
		c[0].parar();
		assertEquals(List.of("a", "b"), recebidas);
		assertEquals(0, enf.contarMensagens());
	}
}
