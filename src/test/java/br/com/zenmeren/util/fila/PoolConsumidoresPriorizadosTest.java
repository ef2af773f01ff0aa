/*
 * Checks three consumer pools. The prioritized pool drains the first-listed queue before the next
 * one, and a ReenfileirarException puts a message back on the "memoria" mechanism. The scheduling
 * pool holds a message back until its "notBefore" time. The plain pool takes messages from each of
 * its queues.
 */
package br.com.zenmeren.util.fila;

import static br.com.zenmeren.util.fila.FilaTestUtil.esperar;
import static br.com.zenmeren.util.fila.FilaTestUtil.texto;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import org.junit.jupiter.api.Test;

class PoolConsumidoresPriorizadosTest {

	@Test
	void consomePrimeiroAFilaDeMaiorPrioridadeEReenfileiraNoMecanismo() throws Exception {
		EnfileiradorInsistente alta = new EnfileiradorInsistente("memoria", "alta");
		EnfileiradorInsistente baixa = new EnfileiradorInsistente("memoria", "baixa");
		// "baixa" is filled first, so the expected order shows priority rather than arrival
		// deciding.
		baixa.enfileirar("b1");
		alta.enfileirar("a1");
		alta.enfileirar("a2");
		List<String> recebidas = new CopyOnWriteArrayList<>();
		PoolConsumidoresPriorizados pool = new PoolConsumidoresPriorizados(new String[] { "alta", "baixa" }, (fila, m) -> {
			recebidas.add(fila + ":" + texto(m));
			// Only the first delivery throws. "a1" goes back behind "a2", and "baixa" is served
			// only after "alta" is empty, giving alta:a1, alta:a2, alta:a1, baixa:b1.
			if (recebidas.size() == 1) {
				throw new ReenfileirarException("de novo");
			}
			return true;
		}, 100, 0, null, "memoria");
		new Thread(pool).start();
		esperar(() -> recebidas.size() == 4);
		pool.parar();
		assertEquals(List.of("alta:a1", "alta:a2", "alta:a1", "baixa:b1"), recebidas);
	}

	@Test
	void poolAgendadoSoEntregaDepoisDoNotBefore() throws Exception {
		List<Long> recebidas = new CopyOnWriteArrayList<>();
		// The property is a Long of epoch milliseconds, 800 ms ahead.
		long notBefore = System.currentTimeMillis() + 800;
		new EnfileiradorInsistente("agenda1").enfileirar("x", Map.of("notBefore", notBefore));
		// "agenda2" stays empty, and the message is put on the default mechanism.
		SchedulingPoolConsumidoresPriorizados pool = new SchedulingPoolConsumidoresPriorizados(new String[] { "agenda1", "agenda2" },
				(fila, m) -> recebidas.add(System.currentTimeMillis()), "notBefore", 100, 0, null, null);
		new Thread(pool).start();
		esperar(() -> recebidas.size() == 1);
		pool.parar();
		assertTrue(recebidas.get(0) >= notBefore);
	}

	@Test
	void poolSimplesConsomeDeTodasAsFilas() throws Exception {
		List<String> recebidas = new CopyOnWriteArrayList<>();
		// No thread is started and the messages are queued only afterwards, so the pool must start
		// consuming once it is built.
		new PoolConsumidores(new String[] { "p1", "p2" }, (fila, m) -> recebidas.add(fila + ":" + texto(m)), true, 100, 0);
		new EnfileiradorInsistente("p1").enfileirar("um");
		new EnfileiradorInsistente("p2").enfileirar("dois");
		esperar(() -> recebidas.size() == 2);
		// The two queues give no fixed order, hence containsAll.
		assertTrue(recebidas.containsAll(List.of("p1:um", "p2:dois")));
	}
}
