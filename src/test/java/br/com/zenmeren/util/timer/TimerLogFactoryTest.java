/*
 * Starts a 20 ms timer through TimerLogFactory, waits for at least two rounds, cancels it, and
 * checks the rounds, the running total and the last log message against each other.
 */
package br.com.zenmeren.util.timer;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class TimerLogFactoryTest {

	@Test
	void registraTempoDecorridoACadaIntervalo() throws Exception {
		TimerLog timer = new TimerLogFactory().iniciarTimerComDelayMilisegundos(Logger.getLogger(getClass()), "carga", 20L);
		long limite = System.currentTimeMillis() + 5000;
		while (timer.getRoundTimer() < 2 && System.currentTimeMillis() < limite) {
			Thread.sleep(10);
		}
		timer.cancelTimer();
		// Lets a tick already in progress finish, so the three values read below belong to the
		// same round.
		Thread.sleep(50);
		int rodadas = timer.getRoundTimer();
		assertTrue(rodadas >= 2);
		// With 3 rounds the expected total is 60 and the message reads "carga - (60) milisegundos
		// decorridos.".
		assertEquals(20L * rodadas, timer.getCountTimer());
		assertEquals("carga - (" + 20 * rodadas + ") milisegundos decorridos.", timer.getLastLog());
	}
}
