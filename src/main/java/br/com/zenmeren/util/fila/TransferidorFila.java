/*
 * Moves JMS messages from queues on one source mechanism to queues on one destination mechanism.
 * Each addFila call builds a Transferencia, which pairs a ConsumidorNotificante reading the source
 * queue with an EnfileiradorInsistente writing the destination queue. It then starts the consumer
 * on its own daemon thread and stores the pair in a set. The consumer hands each message to
 * novaMensagem, which re-enqueues it with up to retries attempts. parar acts on every stored
 * transfer, and setIdle acts on those built with idle mode enabled.
 */
package br.com.zenmeren.util.fila;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Se um connector deve ficar em modo idle ou n√£o deve ser determinado no atributo idleModeEnabled
 */
public class TransferidorFila implements FilaIdleListener {

	/**
	 * setIdle only reaches transfers that were added with idleModeEnabled set to true.
	 */
	private static final Logger LOG = Logger.getLogger(TransferidorFila.class);

	private final String mecanismoOrigem;

	private final String mecanismoDestino;

	/**
	 * timeout, timeoutIdle, delayIfEmpty and delayIfEmptyIdle are copied into the consumer only
	 * when a Transferencia is constructed, so they must be set before addFila. They stay 0 until
	 * set.
	 */
	long timeout;

	long timeoutIdle;

	long delayIfEmpty;

	long delayIfEmptyIdle;

	/**
	 * Read on each delivered message, so a change applies at once to running transfers. A value of
	 * 0 or less runs no attempt, and novaMensagem returns false.
	 */
	int retries = 1;

	/**
	 * Transferencia does not override equals, so adding the same queue names twice keeps two
	 * separate transfers with two consumer threads.
	 */
	private Set<Transferencia> transferencias = new HashSet<Transferencia>();


	public TransferidorFila(String mecanismoOrigem, String mecanismoDestino) {
		this.mecanismoOrigem = mecanismoOrigem;
		this.mecanismoDestino = mecanismoDestino;
	}

	public void parar() throws EnfileiramentoException {
		// Every transfer is stopped; the first exception is thrown after the loop.
		EnfileiramentoException erro = null;
		for (Transferencia transf : transferencias) {
			try {
				transf.parar();
			} catch (EnfileiramentoException e) {
				if (erro == null) {
					erro = e;
				}
			}
		}
		if (erro != null) {
			throw erro;
		}
	}

	public void addFila(String nomeFila, String messageSelector) throws EnfileiramentoException {
		// Uses the same name for the source and destination queues, with no accepted-type filter,
		// idle mode off and no batch consumption.
		addFila(nomeFila, messageSelector, (Class<?>[]) null, false);
	}

	public void addFila(String nomeFila, String messageSelector, Class<?>[] acceptedTypes, boolean idleModeEnabled) throws EnfileiramentoException {
		addFila(nomeFila, messageSelector, acceptedTypes, idleModeEnabled, false);
	}

	public void addFila(String nomeFila, String messageSelector, Class<?>[] acceptedTypes, boolean idleModeEnabled, boolean consomeEmBatch) throws EnfileiramentoException {
		Transferencia transferencia = new Transferencia(mecanismoOrigem, nomeFila, mecanismoDestino, nomeFila, messageSelector, acceptedTypes, idleModeEnabled, consomeEmBatch);
		// If the Transferencia constructor throws, nothing is started or stored. The thread is
		// started before the transfer joins the set.
		transferencia.start();
		transferencias.add(transferencia);
	}

	public void addFila(String filaOrigem, String filaDestino, String messageSelector) throws EnfileiramentoException {
		addFila(filaOrigem, filaDestino, messageSelector, null, false);
	}

	public void addFila(String filaOrigem, String filaDestino, String messageSelector, Class<?>[] tiposAceitos, boolean idleModeEnabled) throws EnfileiramentoException {
		addFila(filaOrigem, filaDestino, messageSelector, tiposAceitos, idleModeEnabled, false);
	}

	/**
	 * Same as the single-name form, except that the destination queue name may differ from the
	 * source.
	 */
	public void addFila(String filaOrigem, String filaDestino, String messageSelector, Class<?>[] tiposAceitos, boolean idleModeEnabled, boolean consomeEmBatch) throws EnfileiramentoException {
		Transferencia transferencia = new Transferencia(mecanismoOrigem, filaOrigem, mecanismoDestino, filaDestino, messageSelector, tiposAceitos, idleModeEnabled, consomeEmBatch);
		transferencia.start();
		transferencias.add(transferencia);
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setTimeoutIdle(long timeoutIdle) {
		this.timeoutIdle = timeoutIdle;
	}

	public void setDelayIfEmpty(long delayIfEmpty) {
		this.delayIfEmpty = delayIfEmpty;
	}

	public void setDelayIfEmptyIdle(long delayIfEmptyIdle) {
		this.delayIfEmptyIdle = delayIfEmptyIdle;
	}

	@Override
	public void setIdle(boolean idle) {
		for (Transferencia transf : transferencias) {
			if (!transf.idleModeEnabled) {
				continue;
			}
			LOG.info("Transferidor da fila '" + transf.consumidor.getIdFila() + "' entrando em modo " + (idle ? "IDLE" : "ATIVO"));
			transf.setIdle(idle);
		}
	}

	public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * Inner class, so it reads the outer timeouts and retries directly. It is registered as the
	 * consumer's listener.
	 */
	private class Transferencia implements ConsumidorListener {

		final ConsumidorNotificante consumidor;

		private final EnfileiradorInsistente enfileirador;
		final boolean idleModeEnabled;
		private Thread t;

		Transferencia(String mecanismoOrigem, String filaOrigem, String mecanismoDestino, String filaDestino, String messageSelector, Class<?>[] acceptedTypes, boolean idleModeEnabled, boolean consomeEmBatch) throws EnfileiramentoException {
			// Passing this as the listener means each message reaches novaMensagem on the
			// consumer's thread.
			consumidor = new ConsumidorNotificanteBuilder(filaOrigem, mecanismoOrigem, this, consomeEmBatch).withSelector(messageSelector).withTimeout(timeout).withDelay(delayIfEmpty).build();
			consumidor.setTimeoutIdle(timeoutIdle);
			consumidor.setDelayIfEmptyIdle(delayIfEmptyIdle);
			consumidor.setIdleModeEnabled(idleModeEnabled);
			this.idleModeEnabled = idleModeEnabled;
			enfileirador = new EnfileiradorInsistente(mecanismoDestino, filaDestino);

			// A null or empty array adds no accepted types to the enqueuer.
			if (acceptedTypes != null && acceptedTypes.length > 0) {
				for (Class<?> acceptedType : acceptedTypes) {
					enfileirador.addAcceptedType(acceptedType);
				}
			}
		}

		public void start() {
			// The thread name joins the simple class name and the queue id, for example
			// "TransferidorFila - <id>". As a daemon thread it does not keep the JVM alive.
			t = new Thread(consumidor, TransferidorFila.class.getSimpleName() + " - " + consumidor.getIdFila());
			t.setDaemon(true);
			t.start();
		}

		@Override
		public boolean novaMensagem(String fila, Message obj) {
			LOG.debug(String.format("Transferindo mensagem tipo '%s' da fila '%s' para a fila '%s'", obj.getClass().getSimpleName(), fila, enfileirador.getNomeFila()));
			// With retries = 3, attempts 1, 2 and 3 each log "tentativa i de 3" on failure. The
			// first success returns true at once, and if all three fail the method returns false
			// to the consumer.
			for (int i = 1; i <= retries; i++) {
				try {
					enfileirador.enfileirar(obj);
					return true;
				} catch (EnfileiramentoException e) {
					LOG.error(MessageFormat.format("Erro na tentativa {0} de {1} de enfileirar mensagem transferida: {2}", i, retries, e.getMessage()), e);
				}
			}
			return false;
		}

		public void parar() throws EnfileiramentoException {
			try {
				// The finally block closes the enqueuer even when stopping the consumer throws,
				// and the consumer's exception still propagates.
				consumidor.parar();
			} finally {
				enfileirador.fechar();
			}
		}

		public void setIdle(boolean idle) {
			consumidor.setIdle(idle);
			// Only when leaving idle mode, a consumer thread in a timed wait is interrupted, so
			// the wait is cut short instead of running out.
			if (!idle && t != null && t.getState() == Thread.State.TIMED_WAITING) {
				t.interrupt();
			}
		}
	}
}
