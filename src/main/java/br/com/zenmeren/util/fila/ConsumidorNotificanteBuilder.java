/*
 * Wraps one ConsumidorNotificante, single-message or batch, and forwards each chained with* option
 * straight to its setter. build() must be called last because it reads the timeout and empty-queue
 * delay as they stand after those calls and derives the idle delay from them.
 */
package br.com.zenmeren.util.fila;

/**
 * Builder para criar um consumidor notificante.
 */
public class ConsumidorNotificanteBuilder {

	private ConsumidorNotificante instance;

	public ConsumidorNotificanteBuilder(String idFila, ConsumidorListener listener) {
		this(idFila, null, listener);
	}

	public ConsumidorNotificanteBuilder(String idFila, String tipoFila, ConsumidorListener listener) {
		this(idFila, tipoFila, listener, false);
	}

	/**
	 * consomeEmBatch selects the batch implementation. The two shorter constructors pass a null
	 * queue type and false.
	 */
	public ConsumidorNotificanteBuilder(String idFila, String tipoFila, ConsumidorListener listener, boolean consomeEmBatch) {
		if (consomeEmBatch) {
			instance = new ConsumidorNotificanteEmBatch(idFila, tipoFila, listener);
		} else {
			instance = new ConsumidorNotificanteOneMessage(idFila, tipoFila, listener);
		}
	}

	public ConsumidorNotificanteBuilder withSelector(String selector) {
		instance.setMessageSelector(selector);
		return this;
	}
	
	public ConsumidorNotificanteBuilder withTimeout(long timeout) {
		instance.setTimeout(timeout);
		return this;
	}

	public ConsumidorNotificanteBuilder withDelay(long delayIfEmpty) {
		instance.setDelayIfEmpty(delayIfEmpty);
		return this;
	}
	
	public ConsumidorNotificanteBuilder withAssincrono(boolean assincrono) {
		instance.setCommitAssincrono(assincrono);
		return this;
	}
	
	public ConsumidorNotificanteBuilder withAckMode(int ackMode) {
		instance.setAckMode(ackMode);
		return this;
	}
	
	public ConsumidorNotificanteBuilder withAutoCommit(boolean autoCommit) {
		instance.setAutoCommit(autoCommit);
		return this;
	}
	
	/**
	 * The idle delay is set to delayIfEmpty + timeout - 300. With the batch defaults of delay 0
	 * and timeout 60000, that gives 59700, which replaces the value the constructor computed.
	 */
	public ConsumidorNotificante build() {
		long delayIfEmpty = instance.getDelayIfEmpty();
		long timeout = instance.getTimeout();
		long timeoutIdle = 300L;
		instance.setDelayIfEmptyIdle(delayIfEmpty + timeout - timeoutIdle);
		return instance;
	}
}
