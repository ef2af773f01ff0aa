/*
 * A timer task that, on each run, adds one interval to a running total and logs the prefix with
 * that total in milliseconds or seconds. The counters are volatile so that TimerLog can read the
 * latest values while the Timer thread updates them.
 */
package br.com.zenmeren.util.timer;

import java.text.MessageFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Task responsavel pela escrita dos logs com os intervalos
 * 
 */
class LoggerTask extends TimerTask {

	private final Logger logger;
	private final String prefixoLog;
	private final Long intervalo;
	private final TimeUnit timeUnit;

	private volatile Long count = 0L;
	private volatile Integer round = 0;
	private volatile String lastLog;

	LoggerTask(final Logger logger, final String prefixoLog, final Long intervalo, final TimeUnit timeUnit) {

		this.logger = logger;
		this.prefixoLog = prefixoLog;
		this.intervalo = intervalo;
		this.timeUnit = timeUnit;
	}

	@Override
	public void run() {

		final Integer round = this.round;
		this.round++;

		// Any unit other than MILLISECONDS is counted in seconds, so a 500 ms interval adds 500
		// per run and a 2-minute interval adds 120.
		this.count += this.timeUnit == TimeUnit.MILLISECONDS ? this.timeUnit.toMillis(this.intervalo) : this.timeUnit
				.toSeconds(this.intervalo);

		// MessageFormat formats the Long count as a number, so large totals get locale grouping
		// separators.
		this.lastLog = MessageFormat.format("{0} - ({1}) {2} decorridos.", this.prefixoLog, this.count,
				this.timeUnit == TimeUnit.MILLISECONDS ? "milisegundos" : "segundos");

		this.logger.info(this.lastLog);
	}

	Long getCount() {

		return this.count;
	}

	Integer getRound() {

		return this.round;
	}

	String getLastLog() {

		return this.lastLog;
	}

}
