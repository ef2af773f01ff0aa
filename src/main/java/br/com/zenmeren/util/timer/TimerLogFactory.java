/*
 * Builds a Timer and a LoggerTask for the chosen unit, schedules the task at a fixed rate and
 * returns both wrapped in a TimerLog.
 */
package br.com.zenmeren.util.timer;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Criar timer de forma mais facil
 * 
 */
public class TimerLogFactory {

	public TimerLog iniciarTimerComDelaySegundos(final Logger logger, final String prefixoLog, final Long intervalo) {

		return this.iniciarTimerComDelay(logger, prefixoLog, intervalo, TimeUnit.SECONDS);
	}

	public TimerLog iniciarTimerComDelayMilisegundos(final Logger logger, final String prefixoLog, final Long intervalo) {

		return this.iniciarTimerComDelay(logger, prefixoLog, intervalo, TimeUnit.MILLISECONDS);
	}

	private TimerLog iniciarTimerComDelay(final Logger logger, final String prefixoLog, final Long intervalo,
	                                      final TimeUnit timeUnit) {

		// Each call starts its own Timer thread, which keeps running until cancelTimer is called.
		final Timer timer = new Timer();
		final LoggerTask task = new LoggerTask(logger, prefixoLog, intervalo, timeUnit);
		// The interval is both the first delay and the period, converted to milliseconds; for
		// seconds and 5, the first log comes after 5000 ms and then every 5000 ms.
		timer.scheduleAtFixedRate(task, timeUnit.toMillis(intervalo), timeUnit.toMillis(intervalo));
		return new TimerLog(timer, task);
	}

}
