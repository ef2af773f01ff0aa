/*
 * Checks that TransferidorFila moves a message from "origem" on the default mechanism to "destino"
 * on the "memoria" mechanism and empties the source. It then checks that FilaIdleManager tells its
 * listener true when idle and false after activity.
 */
package br.com.zenmeren.util.fila;

import static br.com.zenmeren.util.fila.FilaTestUtil.esperar;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

class TransferidorFilaTest {

	@Test
	void transfereParaOutroMecanismoEEntraEmIdle() throws Exception {
		TransferidorFila transferidor = new TransferidorFila(null, "memoria");
		transferidor.setTimeout(100);
		transferidor.addFila("origem", "destino", null);
		new EnfileiradorInsistente("origem").enfileirar("levar");

		Consumidor destino = FilaFactory.getInstance("memoria").getConsumidor("destino");
		TextMessage m = (TextMessage) destino.consumir(3000);
		assertEquals("levar", m.getText());
		// The transfer consumes the message from the source.
		assertEquals(0, new EnfileiradorInsistente("origem").contarMensagens());
		transferidor.parar();

		List<Boolean> estados = new CopyOnWriteArrayList<>();
		FilaIdleManager idle = new FilaIdleManager(1);
		idle.addIdleListener(estados::add);
		esperar(() -> !estados.isEmpty());
		assertEquals(List.of(true), estados);
		idle.registerActivity();
		// The listener is told before registerActivity returns, since this check does not wait.
		assertEquals(List.of(true, false), estados);
	}
}
