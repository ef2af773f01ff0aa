/*
 * Runs, on its own thread, a loop that pulls batches of messages from one queue, hands each
 * message to a ConsumidorListener, and commits the whole batch at once. run() opens the batch
 * consumer through FilaFactory, and then execute() loops with no exit. Each pass waits up to the
 * timeout, or up to the idle timeout when idle mode is enabled and the idle flag is set. An empty
 * result reopens the consumer and pauses. Failures are sorted by exception type into
 * reconnect-and-pause, growing-delay, fixed-delay or rollback handling.
 */
package br.com.zenmeren.util.fila;

import java.util.List;

import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class ConsumidorNotificanteEmBatch implements ConsumidorNotificante {
	private static final Logger LOG = Logger.getLogger(ConsumidorNotificanteEmBatch.class);
	
	private static final int DELAY_PADRAO = 0;
	private static final int TIMEOUT_PADRAO = 60*1000;
	private static final int MAX_DELAY_IF_ERROR = 30*1000;
	private static final long DELAY_IF_ERROR_PADRAO = 500; // 500ms
	
	protected final String idFila;
	protected final String tipoFila;
	protected String messageSelector;

	private boolean idle = false;
	private boolean idleModeEnabled = false;

	private int ackMode = Session.AUTO_ACKNOWLEDGE;
	private long idCommit;
	private long timeout;
	private long timeoutIdle;
	private long delayIfEmpty;
	private long delayIfEmptyIdle;
	private long delayIfError = DELAY_IF_ERROR_PADRAO;
	
	private ConsumidorEmBatch consumidor;
	private ConsumidorListener listener;

	public ConsumidorNotificanteEmBatch(String idFila, String tipoFila, ConsumidorListener listener) {
		this(idFila, tipoFila, listener, false, TIMEOUT_PADRAO, DELAY_PADRAO, null);
	}

	public ConsumidorNotificanteEmBatch(String idFila, String tipoFila, ConsumidorListener listener, boolean assincrono, long timeout, long delayIfEmpty, String messageSelector) {
		this.idFila = idFila;
		this.tipoFila = tipoFila;
		this.listener = listener;
		this.timeout = timeout;
		this.delayIfEmpty = delayIfEmpty;
		this.messageSelector = messageSelector;
		// The defaults are an idle timeout of 600 and an idle delay of three times (delay +
		// timeout) minus that. With timeout 60000 and delay 0, this gives 179400.
		// ConsumidorNotificanteBuilder.build() later overwrites delayIfEmptyIdle.
		long totaltime = delayIfEmpty + timeout;
		timeoutIdle = 10 * 60L; 
		delayIfEmptyIdle = totaltime * 3 - timeoutIdle;
		
		if (timeout == 0) {
			LOG.warn("O timeout esta definido como 0. Isso pode causar problemas de comunicacao se o servidor de fila cair");
		}
	}

	public void setListener(ConsumidorListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		DumpThreads.ping();
		
		try {
			// If the first consumer cannot be opened, the thread ends here without entering the
			// loop.
			init();
		} catch (EnfileiramentoException ex) {
			LOG.fatal("Nao foi possivel subir o processador por problema na fila.", ex);
			return;
		}
		
		execute();
		
		// Closes the consumer and drops it, so that a later init starts from nothing.
		if (consumidor != null) {
			try {
				consumidor.fechar();
			} catch (EnfileiramentoException e) {
				LOG.warn("Erro ao finalizar o consumidor: " + e.getMessage(), e);
			}

			consumidor = null;
		}
		
		LOG.info(String.format("ConsumidorNotificante da fila '%s' FINALIZADO!", idFila));
	}

	/**
	 * Closes any existing consumer before opening a new one. A close failure is only logged at
	 * debug level, so reopening still proceeds, but a failure to open propagates to the caller.
	 */
	protected void init() throws EnfileiramentoException {
		try {
			if (consumidor != null) {
				consumidor.fechar();
				consumidor = null;
			}
		} catch (EnfileiramentoException ex) {
			LOG.debug(ex.getMessage());
		}

		consumidor = newConsumidor();
	}
	
	private void execute() {
		boolean thereIsFailure = false;
		while (true) {
			try {
				LOG.debug("Consumir mensagem em batch - start");
				// init sets consumidor to null before opening a new one. If opening threw on an
				// earlier pass, the field is still null, and the open is retried here.
				if (consumidor == null) {
					init();
				}
				final long mytimeout = (idleModeEnabled && idle) ? timeoutIdle : timeout;
				List<Message> mensagens = consumidor.consumir(mytimeout);
				if (mensagens == null) {
					sleepAposTimeout();
					continue;
				}
				// A false return from the listener is only logged. That message stays in the batch
				// and is committed together with the rest.
				for (Message mensagem : mensagens) {
					if (!listener.novaMensagem(idFila, mensagem)) {
						LOG.debug("Ocorreu um erro ao processar a mensagem na fila" + mensagem.getJMSMessageID() + " - " + idFila);
					}
				}
				
				// One commit covers every message in the batch. It is reached only when no
				// listener call threw, and reaching it clears the failure flag so the finally
				// block resets the error delay.
				consumidor.commit();
				thereIsFailure = false;
			} 
			/**
			 * Por favor nao altere a ordem dos catchs abaixo, a subclasse inclusa aqui nao poderia apareceria depois da superclasse.
			 * invertendo a ordem do trecho abaixo, todos os catchs de EnfileiramentoException estariam absorvendo os demais e nao lancariam os tratamentos devidos.
			 */
			catch (FalhaComunicacaoException e) {
				// Marking the failure keeps the finally block from resetting delayIfError.
				// sleepAposTimeout reopens the consumer and pauses for the empty-queue delay. If
				// reopening fails, consumidor may be left null, and the top of the loop retries.
				thereIsFailure = true;
				LOG.debug("Falha na comunicacao com o servidor", e);
				try {
					sleepAposTimeout();
				} catch (EnfileiramentoException e1) {
					LOG.fatal("Falha ao reiniciar processo", e1);
				}
			} 
			catch (FalhaPermissaoFilaException e) {
				// Waits the current delayIfError and then raises it by 500, capped at
				// MAX_DELAY_IF_ERROR. Starting from 500, 59 consecutive permission failures reach
				// 30000.
				thereIsFailure = true;
				LOG.error("Problemas com enfileiramento no ConsumidorNotificante da fila " + idFila + ". Aguardando "+ delayIfError + "ms pela solucao do problema.", e);
				sleep(delayIfError);
				aumentarDelayIfError();
			}
			catch (EnfileiramentoException e) {
				// This branch leaves the failure flag as the previous pass left it. The delay is
				// therefore reset here unless an earlier failure is still marked, and the wait
				// never grows in this branch.
				LOG.error("Problemas com enfileiramento no ConsumidorNotificante da fila " + idFila + ". Aguardando "+ delayIfError + "ms pela solucao do problema.", e);
				sleep(delayIfError);
			} 
			catch (Exception e) {
				// Any other exception, including those from the listener, from getJMSMessageID or
				// from commit, rolls back the whole batch instead of committing it.
				thereIsFailure = true;
				try {
					LOG.info("Falha ao consumir mensagens em batch, executando rollback.", e);
					consumidor.rollback();
				} catch (EnfileiramentoException e1) {
					LOG.fatal("Falha ao efetuar rollback de mensagens", e1);
				}
			} finally {
				if (!thereIsFailure) {
					resetDelayIfError();
				}
			}
		}
	}

	/**
	 * Reads the current tipoFila, ackMode and messageSelector, so changes to them take effect at
	 * the next reopen.
	 */
	private ConsumidorEmBatch newConsumidor() 
			throws EnfileiramentoException {
		ConsumidorEmBatch consumidor = FilaFactory.getInstance(this.tipoFila)
				.getConsumidorEmBatch(this.idFila, ackMode, messageSelector);

		return consumidor;
	}

	/**
	 * Every empty poll closes and reopens the consumer through init before pausing. The pause is
	 * delayIfEmptyIdle when idle mode is enabled and the idle flag is set, otherwise delayIfEmpty.
	 * It is skipped when that value is zero or negative.
	 */
	private void sleepAposTimeout() 
			throws EnfileiramentoException {
		LOG.debug("Consumir mensagem com autocommit - timeout atingido");
		
		init();
		final long mydelay = (idleModeEnabled && idle) ? delayIfEmptyIdle : delayIfEmpty;
		if (mydelay > 0) {
			sleep(mydelay);
		}
		
		LOG.debug("Timeout atingido.");
	}

	private void sleep(long timeToSleep) {
		try {
			Thread.sleep(timeToSleep);
		} catch (InterruptedException e) {
			// The flag stays cleared: an interrupt (TransferidorFila wakes the thread when it leaves
			// idle) only shortens the pause, so later sleeps wait again.
			LOG.warn("Sono da thread interrompido", e);
		}
	}
	
	private void aumentarDelayIfError() {
		delayIfError = Math.min(MAX_DELAY_IF_ERROR, delayIfError + DELAY_IF_ERROR_PADRAO); // aumenta 500 ate o max
		LOG.warn("Irei esperar " + delayIfError + " ms na proxima tentativa com erro...");
	}
	
	private void resetDelayIfError() {
		if (delayIfError != DELAY_IF_ERROR_PADRAO) {
			delayIfError = DELAY_IF_ERROR_PADRAO;
			LOG.warn("Delay resetado para " + delayIfError + "ms");
		}
	}

	public long getIdCommit() {
		return idCommit;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hb = new HashCodeBuilder();
		hb.append(idFila)
		.append(timeout)
		.append(delayIfEmpty)
		.append(messageSelector);
		return hb.toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EqualsBuilder eb = new EqualsBuilder();
		ConsumidorNotificanteEmBatch other = (ConsumidorNotificanteEmBatch) obj;
		eb.append(delayIfEmpty, other.delayIfEmpty);
		eb.append(idFila, other.idFila);
		eb.append(messageSelector, other.messageSelector);
		eb.append(timeout, other.timeout);
		return eb.isEquals();
	}

	
	public boolean isIdle() {
		return idle;
	}

	@Override
	public void setIdle(boolean idle) {
		LOG.info(String.format("Consumidor '%s' da fila '%s' entrando em modo IDLE", Thread.currentThread().getName(), idFila));
		this.idle = idle;
	}
	
	public long getTimeoutIdle() {
		return timeoutIdle;
	}
	
	@Override
	public void setTimeoutIdle(long timeoutIdle) {
		this.timeoutIdle = timeoutIdle;
	}
	
	public long getDelayIfEmptyIdle() {
		return delayIfEmptyIdle;
	}
	
	@Override
	public void setDelayIfEmptyIdle(long delayIfEmptyIdle) {
		this.delayIfEmptyIdle = delayIfEmptyIdle;
	}

	public boolean isIdleModeEnabled() {
		return idleModeEnabled;
	}

	@Override
	public void setIdleModeEnabled(boolean idleModeEnabled) {
		this.idleModeEnabled = idleModeEnabled;
	}

	@Override
	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}
	
	@Override
	public void setCommitAssincrono(boolean commitAssincrono) {
		// nao se aplica ao modo em batch
	}

	@Override
	public void setAckMode(int ackMode) {
		this.ackMode = ackMode;
	}
	
	@Override
	public void setAutoCommit(boolean autoCommit) {
		// nao se aplica ao modo em batch
	}

	@Override
	public long getDelayIfEmpty() {
		return delayIfEmpty;
	}

	@Override
	public void setDelayIfEmpty(long delayIfEmpty) {
		this.delayIfEmpty = delayIfEmpty;
	}

	@Override
	public long getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public String getIdFila() {
		return idFila;
	}

	@Override
	public void parar() {
		// nao aplica-se ao processamento em batch
	}

	@Override
	public void setStopIfEmpty(boolean stopIfempty) {
		// nao aplica-se ao processamento em batch
	}

	@Override
	public boolean hasNext() throws EnfileiramentoException {
		return consumidor.hasNext();
	}
	
}
