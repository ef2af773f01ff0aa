/*
 * Runs a receive loop on its own thread, handing each JMS message from one queue to a
 * ConsumidorListener. run() gets a non-transactional Consumidor from the FilaFactory singleton,
 * waits up to timeout ms per receive, and commits or rolls back based on the listener's answer. An
 * empty receive or a queue error rebuilds the consumer through init(), so a dropped connection is
 * replaced rather than reused. parar() from another thread sets a volatile flag that the loop
 * checks after each receive, and the consumer is closed when the loop ends.
 */
package br.com.zenmeren.util.fila;

import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Fica consumindo itens de uma fila e chama um ouvinte quando tem mensagem.
 * Existe um timeout para dar timeout e pegar novamente o consumidor de um pool.
 */
public class ConsumidorNotificante implements Runnable {

	/**
	 * Zero means no pause after an empty receive.
	 */
	private static final int DELAY_PADRAO = 0;
	/**
	 * 60 * 1000 = 60 000 ms, so an idle queue gets its consumer rebuilt once a minute.
	 */
	private static final int TIMEOUT_PADRAO = 60 * 1000;

	private static Logger log = Logger.getLogger(ConsumidorNotificante.class);

	private long timeout; // milisegundos
	/**
	 * Volatile so a parar() call from another thread is seen by the loop without extra locking.
	 */
	private volatile boolean stop = false;
	private ConsumidorListener listener;
	/**
	 * Milliseconds slept after an empty receive; zero or negative skips the sleep.
	 */
	private long delayIfEmpty;
	protected final String idFila;
	protected String messageSelector;
	protected Consumidor consumidor;

	public ConsumidorNotificante(String idFila, ConsumidorListener listener, long timeout, long delayIfEmpty) {
		this(idFila, listener, timeout, delayIfEmpty, (String) null);
	}

	public ConsumidorNotificante(String idFila, ConsumidorListener listener, long timeout, long delayIfEmpty, Map<String, String> messageProperties) {
		// A null or empty map gives a null selector from montarMessageSelector, the same as the
		// four-argument constructor.
		this(idFila, listener, timeout, delayIfEmpty, FilaUtil.montarMessageSelector(messageProperties));		
	}

	public ConsumidorNotificante(String idFila, ConsumidorListener listener, Map<String, String> messageProperties) {
		this(idFila, listener, TIMEOUT_PADRAO, DELAY_PADRAO, messageProperties);
	}

	public ConsumidorNotificante(String idFila, ConsumidorListener listener, String messageSelector) {
		this(idFila, listener, TIMEOUT_PADRAO, DELAY_PADRAO, messageSelector);
	}

	public ConsumidorNotificante(String idFila, ConsumidorListener listener, long timeout, long delayIfEmpty, String messageSelector) {
		this.idFila = idFila;
		this.listener = listener;
		this.timeout = timeout;
		this.delayIfEmpty = delayIfEmpty;
		this.messageSelector = messageSelector;

		// With a timeout of 0 the empty-receive path that rebuilds the consumer may never run, so
		// a dead server can go unnoticed.
		if (timeout == 0) {
			log.warn("O timeout esta definido como 0. Isso pode causar problemas de "
					+ "comunicacao se o servidor de fila cair");
		}
	}

	public ConsumidorNotificante(String idFila, ConsumidorListener listener) {
		this(idFila, listener, TIMEOUT_PADRAO, DELAY_PADRAO);
	}

	public void setListener(ConsumidorListener listener) {
		this.listener = listener;
	}

	/**
	 * Close failures on the old consumer are only logged, so a broken connection never blocks
	 * getting a new one; if newConsumidor throws, consumidor is left null and the loop retries.
	 */
	protected void init() throws EnfileiramentoException {
		try {
			if (consumidor != null) {
				consumidor.fechar();
				consumidor = null;
			}
		} catch (EnfileiramentoException ex) {
			log.debug(ex.getMessage());
		}

		consumidor = newConsumidor();
	}
	
	/**
	 * Overridable hook; reads messageSelector on each call, so a new selector applies from the
	 * next init().
	 */
	protected Consumidor newConsumidor() throws EnfileiramentoException {
		return FilaFactory.getInstance().getConsumidor(idFila, false, messageSelector);
	}

	/**
	 * Needs run() to have created the consumer first; before that consumidor is null.
	 */
	public boolean hasNext() throws EnfileiramentoException {
		return consumidor.hasNext();
	}

	@Override
	public void run() {
		try {
			// A failure here is only logged; consumidor stays null and the check inside the loop
			// tries again.
			init();
		} catch (EnfileiramentoException ex) {
			log.fatal("Nao foi possivel subir o processador por problema na fila.", ex);
		}

		while (!stop) {
			Message obj;

			try {
				log.debug("Consumir mensagem - start");
				if (consumidor == null) {
					init();
				}
				obj = consumidor.consumir(timeout);

				// Checked after the receive because consumir can block for up to timeout ms; a
				// message taken after parar() is rolled back instead of being given to the
				// listener.
				if (stop) {
					try {
						consumidor.rollback();
					} catch (EnfileiramentoException ex) {
						log.warn("Recebi comando de parar, havia pego uma mensagem da fila, "
								+ "mas nao foi possivel dar rollback explicito.");
					}
					break;
				}

				// Null means the timeout passed with no message; with the default 60 000 ms, each
				// idle minute ends in a fresh consumer.
				if (obj == null) {
					init();
					if (delayIfEmpty > 0) {
						try {
							Thread.sleep(delayIfEmpty);
						} catch (InterruptedException ex) {
							log.error("Sono da thread interrompido", ex);
							continue;
						}
					}
					continue;
				}

				// A false answer rolls back so the message goes back on the queue for another
				// attempt.
				if (listener.novaMensagem(idFila, obj)) {
					consumidor.commit();
				} else {
					consumidor.rollback();
				}
				log.debug("Processamento - end");
			} catch (EnfileiramentoException ex) {
				// After 20 s, init() replaces the consumer; if the sleep is interrupted, init() is
				// skipped and the old consumer is kept for the next pass.
				log.error("Problemas com enfileiramento no ConsumidorNotificante da fila "
						+ idFila + ". Aguardando 20 segundos pela solucao do problema.", ex);

				try {
					Thread.sleep(20000);
					// Reinicia o consumidor para revalidar as conexoes
					init();
				} catch (InterruptedException iex) {
					log.error("Sono da thread interrompido", ex);
				} catch (EnfileiramentoException eex) {
					log.fatal("Erro fatal na reinicializacao da thread: "
							+ eex.getMessage(), eex);
				}
			} catch (RuntimeException ex) {
				// Typically an exception from the listener: the message is rolled back and the
				// loop pauses 1 s so a failing message does not spin the thread.
				log.fatal("Erro inesperado", ex);
				try {
					consumidor.rollback();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// interrupcao ignorada
					}
				} catch (EnfileiramentoException ex1) {
					log.fatal("Nao foi possivel recuperar a mensagem.", ex1);
				}
			}
		}

		// Runs once the loop ends, either by break or by the flag, and leaves consumidor null.
		if (consumidor != null) {
			try {
				consumidor.fechar();
			} catch (EnfileiramentoException e) {
				log.warn("Erro ao finalizar o consumidor: " + e.getMessage(), e);
			}
			consumidor = null;
		}

		log.info(String.format("ConsumidorNotificante da fila '%s' FINALIZADO!",
				idFila));
	}

	public void parar() {
		// Only sets the flag; the thread ends after the current receive returns, up to timeout ms
		// later.
		this.stop = true;
	}

	public void setMessageSelector(String messageSelector) {
		// Takes effect only at the next init(), that is after an empty receive or an error.
		this.messageSelector = messageSelector;
	}

}
