/*
 * A handle returned by TimerLogFactory that pairs a Timer with its LoggerTask. It stops further
 * runs and exposes the task's total, run count and latest message.
 */
package br.com.zenmeren.util.timer;

import java.util.Timer;

/**
 * Abstração para {@link Timer}
 * 
 */
public class TimerLog {

	private final Timer timer;
	private final LoggerTask loggerTask;

	public TimerLog(final Timer timer, final LoggerTask loggerTask) {

		this.timer = timer;
		this.loggerTask = loggerTask;
	}

	/**
	 * After cancel, the counters keep their last values and no new runs start.
	 */
	public void cancelTimer() {

		this.timer.cancel();
	}

	public Long getCountTimer() {

		return this.loggerTask.getCount();
	}

	public Integer getRoundTimer() {

		return this.loggerTask.getRound();
	}

	public String getLastLog() {

		return this.loggerTask.getLastLog();
	}

}
