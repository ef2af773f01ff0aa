/*
 * Checks that a SchedulingConsumidorNotificante running on its own thread delivers a message whose
 * "notBefore" property holds a Date only at or after that time.
 */
package br.com.zenmeren.util.fila;

import static br.com.zenmeren.util.fila.FilaTestUtil.esperar;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SchedulingConsumidorNotificanteTest {

	@Test
	void mensagemComNotBeforeSoChegaNaHora() throws Exception {
		List<Long> recebidas = new CopyOnWriteArrayList<>();
		SchedulingConsumidorNotificante c = new SchedulingConsumidorNotificante("agendada",
				(fila, m) -> recebidas.add(System.currentTimeMillis()), "notBefore", true);
		new Thread(c).start();
		Date notBefore = new Date(System.currentTimeMillis() + 800);
		// Here the property is a Date, where the pool test uses a Long.
		new EnfileiradorInsistente("agendada").enfileirar("depois", Map.of("notBefore", notBefore));
		esperar(() -> !recebidas.isEmpty());
		c.parar();
		assertEquals(1, recebidas.size());
		assertTrue(recebidas.get(0) >= notBefore.getTime());
	}
}
