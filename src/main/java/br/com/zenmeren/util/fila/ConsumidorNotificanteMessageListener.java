package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.Map;

import javax.jms.Message;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Classe para criar consumidores de fila de forma facilitada. Ao consumir uma mensagem, seu 
 * padrao eh fazer commit quando o {@link ConsumidorListener} retorna <b>true</b> e rollback
 * quando retorna <b>false</b>. Se vc quiser fazer seu proprio commit, entao deve chamar o construtor
 * setando commitAssincrono como <b>true</b> e deve fornecer uma implementacao de 
 * {@link ConsumidorListener} para receber as mensagens (a triggeracao do processamento eh feita
 * por essa classe).
 * 
 * <p>
 * <b>--------------Configuracao do modo assincrono--------------</b>
 * <br>
 * Parametro <b>commitAssincrono = true</b>
 * <br>
 * Neste modo, a proxima mensagem soh eh recebida depois que a mensagem corrente for commitada
 * ou sofrer rollback usando um dos metodos de commit/rollback (ou {@link #fetchCurrent(boolean)}
 * com commit = <b>true</b>). 
 * <br>
 * Soh eh possivel ter 1 mensagem em memoria por vez. Mas se quiser ter mais mensagens, voce podera
 * criar novos listeners. 
 * 
 * <p>
 * <b>--------------Por que usar o modo assincrono?--------------</b>
 * <br>
 * Este consumidor eh <b>notificante</b>, assim ele alerta a aplicacao que chegou uma nova  
 * mensagem e a aplicacao pode decidir o que fazer. Essa decisao pode ser algo assincrono, por 
 * exemplo:
 * <ul>
 * <li>Um processamento leva muito tempo e eh dividido em etapas os quais envolvem threads, webService
 * ou outro qualquer processamento assincrono</li>
 * <li>Soh eh permitido 1/n worker threads processar certa mensagem e a thread
 * leitora da mensagem soh pegarah a proxima quando uma das threads for desocupada.</li>
 * </ul>
 * 
 * <p>
 * <b>--------------Como usar o modo assincrono--------------</b>
 * <br>
 * <b>1)</b> Crie a thread com o objeto 
 * {@link ConsumidorNotificanteMessageListener}. Use os <b>construtores com o parametro commitAssincrono</b>
 * para setar esse modo como <b>true</b> 
 * <br>
 * <b>2)</b> Crie seu listener implementando {@link ConsumidorListener}. Ele deve interagir com a
 * classe {@link ConsumidorNotificanteMessageListener} para obter a {@link Message} que esta sendo
 * processada e commitar. 
 * <br>
 * <b>3)</b> Adicione seu objeto como listener
 * <br>
 * 
 * <p>
 * <b>--------------Detalhes sobre o modo assincrono--------------</b>
 * <ul> 
 * <li>O retorno do listener eh ignorado; o commit ou rollback deve ser feito explicitamente</li>
 * <li>Enquanto nao houver commit ou rollback explicito, o runner fica bloqueado. Ao parar
 * sem sinal de commit, eh feito rollback.</li>
 * <li>O ID do commit foi incluso para evitar que chamadas tardias de <b>commit()</b> ou
 * <b>rollback()</b> sejam aceitas erroneamente. Como cada mensagem sendo processada tem um ID, 
 * commitar mensagens antigas se torna evitado: uma {@link IllegalStateException}
 * serah lancada ao inves disso. Contudo o ID eh <b>opcional</b>, logo se vc nao quiser usar nao
 * tem problema.</li>
 * </ul>
 * 
 * @see ConsumidorListener
 * @see Consumidor
 */
public class ConsumidorNotificanteMessageListener implements Runnable, FilaIdleListener {
	private static final int DELAY_PADRAO = 0;
	private static final int TIMEOUT_PADRAO = 60000;
	private static Logger log = Logger.getLogger(ConsumidorNotificanteMessageListener.class);
	protected final String idFila;
	protected final String tipoFila;
	protected String messageSelector;
	protected Consumidor consumidor;
	private long timeout;
	private volatile boolean stop = false;
	private ConsumidorListener listener;
	private long delayIfEmpty;
	private boolean commitAssincrono;
	private SINAL_COMMIT sinalCommit = null;
	/**
	 * New random value for each message handed out in async mode; used to reject commit or
	 * rollback calls that carry a stale id.
	 */
	private long idCommit;
	private Message currentMessage = null;
	private boolean inited = false;
	private EnfileiradorInsistente enfileirador = null;
	private boolean idle = false;
	private long timeoutIdle;
	private long delayIfEmptyIdle;
	private boolean idleModeEnabled = false;
	
	/**
	 * null in sinalCommit means no decision yet for the current message.
	 */
	private static enum SINAL_COMMIT {
		COMMIT,
		ROLLBACK;
	}
	
	/**
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>messageSelector</b>: setado como <b>null</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * <br>
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener) {
		this(idFila, tipoFila, listener, (String) null);
	}
	
	/**
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * <br>
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, String messageSelector) {
		this(idFila, tipoFila, listener, false, messageSelector);
	}
	
	/**
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param commitAssincrono ao inves disso use o setCommitAssincrono()
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, boolean commitAssincrono, String messageSelector) {
		this(idFila, tipoFila, listener, commitAssincrono, TIMEOUT_PADRAO, DELAY_PADRAO, messageSelector);
	}
	
	/**
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param commitAssincrono
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, 
			boolean commitAssincrono, long timeout, long delayIfEmpty, String messageSelector) {
		this.idFila = idFila;
		this.tipoFila = tipoFila;
		this.listener = listener;
		this.commitAssincrono = commitAssincrono;
		this.timeout = timeout;
		this.delayIfEmpty = delayIfEmpty;
		this.messageSelector = messageSelector;
		
		// The idle delay is derived once, here, from the values passed in. Later calls to
		// setTimeout or setDelayIfEmpty do not recompute it; only setDelayIfEmptyIdle changes it.
		long totaltime = delayIfEmpty + timeout;
		this.timeoutIdle = 1000;
		// Idle cycle is three normal cycles long, counting the 1000 ms idle poll. With the
		// defaults: (0 + 60000) * 3 - 1000 = 179000 ms of sleep, plus 1000 ms of poll, gives
		// 180000 ms per empty cycle.
		this.delayIfEmptyIdle = totaltime * 3 - timeoutIdle;
		
		// A timeout of 0 is accepted and only produces a warning.
		if (timeout == 0) {
			log.warn("O timeout esta definido como 0. Isso pode causar problemas de comunicacao se o " +
					"servidor de fila cair");
		}
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>commitAssincrono</b>: ignorado, setado como <b>false</b>
	 * @param idFila
	 * @param listener
	 * @param commitAssincrono
	 * @param timeout
	 * @param delayIfEmpty
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, boolean commitAssincrono, long timeout, long delayIfEmpty) {
		this(idFila, null, listener, timeout, delayIfEmpty);
	}
	
	/**
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 * @see #ConsumidorNotificanteMessageListener(String, String, ConsumidorListener, boolean, long, long, String)
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, long timeout, long delayIfEmpty) {
		this(idFila, tipoFila, listener, false, timeout, delayIfEmpty);
	}
	
	/**
	 * <b>messageSelector</b>: setado como <b>null</b>
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param commitAssincrono ao invez use o setCommitAssincrono()
	 * @param timeout
	 * @param delayIfEmpty
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, boolean commitAssincrono, long timeout, long delayIfEmpty) {
		this(idFila, tipoFila, listener, commitAssincrono, timeout, delayIfEmpty, (String) null);
	}
	
	/**
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, long timeout, long delayIfEmpty, String messageSelector) {
		this(idFila, tipoFila, listener, false, timeout, delayIfEmpty, messageSelector);
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * 
	 * @param idFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, 
			long timeout, long delayIfEmpty, Map<String, String> messageProperties) {
		this(idFila, null, listener, timeout, delayIfEmpty, messageProperties);
	}
	
	/**
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, 
			long timeout, long delayIfEmpty, Map<String, String> messageProperties) {
		this(idFila, tipoFila, listener, false, timeout, delayIfEmpty, messageProperties);
	}
	
	/**
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param commitAssincrono
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, 
			boolean commitAssincrono, long timeout, long delayIfEmpty, Map<String, String> messageProperties) {
		this(idFila, tipoFila, listener, commitAssincrono, timeout, delayIfEmpty, FilaUtil.montarMessageSelector(messageProperties));
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * 
	 * @param idFila
	 * @param listener
	 * @param commitAssincrono
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, 
			boolean commitAssincrono, long timeout, long delayIfEmpty, Map<String, String> messageProperties) {
		this(idFila, null, listener, commitAssincrono, timeout, delayIfEmpty, FilaUtil.montarMessageSelector(messageProperties));
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param listener
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, Map<String, String> messageProperties) {
		this(idFila, null, listener, messageProperties);
	}
	
	/**
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, Map<String, String> messageProperties) {
		this(idFila, tipoFila, listener, false, messageProperties);
	}
	
	/**
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param tipoFila
	 * @param listener
	 * @param commitAssincrono ao invez use o setCommitAssincrono()
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, String tipoFila, ConsumidorListener listener, boolean commitAssincrono, Map<String, String> messageProperties) {
		this(idFila, tipoFila, listener, commitAssincrono, TIMEOUT_PADRAO, DELAY_PADRAO, messageProperties);
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param listener
	 * @param commitAssincrono
	 * @param messageProperties
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, boolean commitAssincrono, Map<String, String> messageProperties) {
		this(idFila, null, listener, commitAssincrono, messageProperties);
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param listener
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, String messageSelector) {
		this(idFila, null, listener, messageSelector);
	}
	
	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param listener
	 * @param commitAssincrono
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, boolean commitAssincrono, String messageSelector) {
		this(idFila, null, listener, commitAssincrono, messageSelector);
	}

	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * 
	 * @param idFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, long timeout, long delayIfEmpty, String messageSelector) {
		this(idFila, null, listener, timeout, delayIfEmpty, messageSelector);
	}
	

	/**
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * 
	 * @param idFila
	 * @param listener
	 * @param commitAssincrono ao invez use o setCommitAssincrono()
	 * @param timeout
	 * @param delayIfEmpty
	 * @param messageSelector
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, boolean commitAssincrono, long timeout, long delayIfEmpty, String messageSelector) {
		this(idFila, null, listener, commitAssincrono, timeout, delayIfEmpty, messageSelector);
	}
	
	/**
	 * <b>messageSelector</b>: setado como <b>null</b>
	 * <br>
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * <br>
	 * <b>commitAssincrono</b>: setado como <b>false</b>
	 * <br>
	 * <b>timeout</b>: setado como 60 segundos
	 * <br>
	 * <b>delayIfEmpty</b>: setado como 0
	 * 
	 * @param idFila
	 * @param listener
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener) {
		this(idFila, listener, TIMEOUT_PADRAO, DELAY_PADRAO);
	}
	
	/**
	 * <b>messageSelector</b>: setado como <b>null</b>
	 * <br>
	 * <b>tipoFila</b>: setado como <b>null</b>
	 * 
	 * @param idFila
	 * @param listener
	 * @param timeout
	 * @param delayIfEmpty
	 */
	public ConsumidorNotificanteMessageListener(String idFila, ConsumidorListener listener, long timeout, long delayIfEmpty) {
		this(idFila, null, listener, timeout, delayIfEmpty);
	}
	
	/**
	 * @param listener
	 */
	public void setListener(ConsumidorListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Delega ao consumidor corrente a verificacao de existencia de mais mensagens.
	 * 
	 * @return
	 * @throws EnfileiramentoException
	 */
	public boolean hasNext() throws EnfileiramentoException {
		return consumidor.hasNext();
	}

	@Override
	public void run() {
		// A failure here is only logged. inited stays false, so the loop retries init before its
		// first consume.
		try {
			init();
		} catch (EnfileiramentoException ex) {
			log.fatal("Nao foi possivel subir o processador por problema na fila.", ex);
		}
		
		while (!stop) {
			Message obj = null;
			
			try {
				if (!inited) {
					init();
				}
				log.debug("Consumir mensagem - start");
				// The idle values apply only while both idleModeEnabled and idle are true;
				// otherwise the normal timeout and delay are used.
				long mytimeout = idleModeEnabled && idle ? timeoutIdle : timeout;
				obj = consumidor.consumir(mytimeout);
				
				// se stop solicitado, incerteza sobre a mensagem pega
				if (stop) {
					try {
						consumidor.rollback();
					} catch (EnfileiramentoException ex) {
						log.warn("Recebi comando de parar, havia pego uma mensagem da fila, " +
								"mas nao foi possivel dar rollback explicito.");
					}
					
					break;
				}
				
				if (obj == null) {
					// Every empty poll closes and recreates the consumer before sleeping. This is
					// also when a changed messageSelector takes effect.
					init();
					// fila vazia: aguarda antes de tentar consumir novamente
					long mydelay = idleModeEnabled && idle ? delayIfEmptyIdle : delayIfEmpty;
					if (mydelay > 0) {
						try {
							Thread.sleep(mydelay);
						} catch (InterruptedException e) {
							log.info("Sono da thread interrompido");
							Thread.interrupted();
						}
					}
					
					continue;
				}
				
				// In sync mode the listener's return value decides: true commits, false rolls the
				// message back to the queue.
				if (!commitAssincrono) {
					if (listener.novaMensagem(idFila, obj)) {
						consumidor.commit();
					} else {
						consumidor.rollback();
					}
				} else {
					// The listener call and the wait share this monitor with commit, rollback and
					// parar, so a decision from another thread cannot be recorded while
					// novaMensagem is still running.
					synchronized (this) {
						currentMessage = obj;
						// The signal is cleared before novaMensagem runs, so a commit or rollback
						// given inside novaMensagem, or later by another thread, decides this message.
						// Calls from other threads block on this monitor until wait() releases it.
						sinalCommit = null;
						// The id is drawn before novaMensagem runs, so an id read from
						// getIdCommit inside novaMensagem belongs to the current message.
						this.idCommit = RandomUtils.nextLong();
						// a mensagem eh interpretada no listener. Na nossa classe tem apenas 
						// codigos para atualizar status e try-catch.
						listener.novaMensagem(idFila, obj);
						
						try {
							// The loop guards against spurious wakeups. A stop request also ends
							// the wait, since parar and the *AndStop methods set stop before
							// notifyAll.
							while (sinalCommit == null && !stop) {
								// aguarda o sinal de commit/rollback ou o pedido de parada
								wait();
							}
							
							// Woken by a stop with no decision: the held message goes back to the
							// queue, and the runner leaves the main loop to close the consumer.
							if (sinalCommit == null) {
								try {
									consumidor.rollback();
								} catch (EnfileiramentoException ex) {
									log.warn("Recebi comando de parar, havia pego uma mensagem da fila, " +
											"mas nao foi possivel dar rollback explicito.");
								}
								
								break;
							}
						} catch (InterruptedException e) {
							// The interrupt flag stays cleared, so later waits block again. If no
							// signal arrived, sinalCommit is still null and the else branch below
							// rolls the message back.
							Thread.interrupted();
						}
						
						if (sinalCommit == SINAL_COMMIT.COMMIT) {
							consumidor.commit();
						} else {
							consumidor.rollback();
						}
						
						currentMessage = null;
					}
				}
				
				log.debug("Processamento - end");
			} catch (EnfileiramentoException ex) {
				// Queue errors pause the thread 20 s and rebuild the consumer. If rebuilding
				// fails, inited stays false and the next iteration tries init again.
				log.error("Problemas com enfileiramento no ConsumidorNotificante da fila " 
						+ idFila + ". Aguardando 20 segundos pela solucao do problema.", ex);
				
				try {
					Thread.sleep(20000);
					// inicializa a conexao na fila
					init();
				} catch (InterruptedException iex) {
					log.error("Sono da thread interrompido", iex);
					Thread.interrupted();
				} catch (EnfileiramentoException eex) {
					log.fatal("Erro fatal na reinicializacao da thread: " + eex.getMessage(), eex);
				}
			} catch (RuntimeException ex) {
				log.fatal("Erro inesperado", ex);
				
				try {
					consumidor.rollback();
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						log.error("Sono da thread interrompido", e);
						Thread.interrupted();
					}
				} catch (EnfileiramentoException ex1) {
					log.fatal("Nao foi possivel recuperar a mensagem.", ex1);
				}
			} catch (ReenfileirarException e) {
				try {
					reenfileirar(obj);
					consumidor.commit();
				} catch (EnfileiramentoException e1) {
					try {
						consumidor.rollback();
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
							log.error("Sono da thread interrompido", e2);
							Thread.interrupted();
						}
					} catch (EnfileiramentoException e3) {
						log.fatal("Nao foi possivel recuperar a mensagem.", e3);
					}
				}
			}
		}		
		
		// The consumer is always closed when the runner exits, and nulled so that a later init
		// starts fresh.
		if (consumidor != null) {
			try {
				consumidor.fechar();
			} catch (EnfileiramentoException e) {
				log.warn("Erro ao finalizar o consumidor: " + e.getMessage(), e);
			}
			
			consumidor = null;
		}
		
		log.info(String.format("ConsumidorNotificante da fila '%s' FINALIZADO!", idFila));
	}
	
	/**
	 * inited is set true only after newConsumidor succeeds, so a failed build is retried by the
	 * run loop. Errors closing the old consumer are logged and ignored, so they never block the
	 * rebuild.
	 */
	protected void init() throws EnfileiramentoException {
		inited = false;
		
		try {
			if (consumidor != null) {
				consumidor.fechar();
				consumidor = null;
			}
		} catch (EnfileiramentoException ex) {
			log.debug(ex.getMessage());
		}
		
		consumidor = newConsumidor();		
		inited = true;
	}
	
	private void reenfileirar(Message msg) throws EnfileiramentoException {
		getEnfileirador().enfileirar(msg);
	}

	protected Consumidor newConsumidor() throws EnfileiramentoException {
		// messageSelector is read at each build, so setMessageSelector affects only consumers
		// created afterwards.
		return FilaFactory.getInstance(tipoFila).getConsumidor(idFila, false, messageSelector);
	}
	
	/**
	 * Cria o enfileirador sob demanda
	 * 
	 * @return enfileirador novo, se n estiver setado
	 * @throws EnfileiramentoException
	 */
	private EnfileiradorInsistente getEnfileirador() throws EnfileiramentoException {
		// The enfileirador is created lazily, the first time a message has to be enqueued again;
		// the check is repeated inside the lock so two threads do not both create one.
		if (enfileirador == null) {
			synchronized (this) {
				if (enfileirador == null) {
					enfileirador = new EnfileiradorInsistente(tipoFila, idFila);
				}
			}
		}
		
		return enfileirador;
	}

	/**
	 * Pega a mensagem corrente
	 * 
	 * <p>
	 * Usando <b>commitAssincrono</b> como <b>false</b>, lancarah {@link IllegalStateException}
	 * 
	 * @param commit <b>true</b> faz commit da mensagem corrente
	 * @return
	 */
	public synchronized Message fetchCurrent(boolean commit) {
		// This throws IllegalStateException outside async mode. With commit true and a message
		// held, it sends the commit signal before returning.
		verificarAssincrono();
		verificarId(idCommit);
		
		if (currentMessage != null && commit) {
			commit();
		}
		
		return currentMessage;
	}

	/**
	 * <b>Usando <b>commitAssincrono</b> como <b>true</b></b>
	 * <br>
	 * 
	 * @throws IllegalStateException se o <b>commitAssincrono</b> estiver <b>false</b>
	 */
	private void verificarAssincrono() {
		if (!commitAssincrono) {
			throw new IllegalStateException("Metodo destinado somente para o modo 'commitAssincrono'");
		}
	}

	/**
	 * 
	 * @param idCommit id passado deve ser igual ao idCommit atual
	 */
	private void verificarId(Long idCommit) {
		// A null id skips the check. Otherwise the Long is unboxed and compared by value with the
		// id of the message now held.
		if (idCommit != null && idCommit != this.idCommit) {
			throw new IllegalStateException("O ID do commit informado nao corresponde ao atual.");
		}
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Commita o consumo da mensagem atual
	 */
	public synchronized void commit() {
		commit(null);
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Commita o consumo da mensagem atual, verificando o ID
	 */
	public synchronized void commit(Long idCommit) {
		verificarAssincrono();
		verificarId(idCommit);
		// The runner, waiting on this monitor in run, wakes on notifyAll and performs the actual
		// commit on the consumer.
		sinalCommit = SINAL_COMMIT.COMMIT;
		
		notifyAll();
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 */
	public synchronized boolean hasMessage() {
		verificarAssincrono();
		
		return currentMessage != null;
	}

	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Faz commit do consumo da mensagem corrente e para.
	 */
	public synchronized void commitAndStop() {
		commitAndStop(null);
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Faz commit do consumo da mensagem corrente e para, verificando o ID. 
	 */
	public synchronized void commitAndStop(Long idCommit) {
		verificarAssincrono();
		verificarId(idCommit);
		
		sinalCommit = SINAL_COMMIT.COMMIT;
		// stop is set together with the signal, so the runner commits this message and then leaves
		// the loop instead of fetching another.
		stop = true;
		
		notifyAll();
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Da rollback no consumo da mensagem corrente e a volta a fila
	 */
	public synchronized void rollback() {
		rollback(null);
	}

	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Da rollback no consumo da mensagem corrente e a volta a fila, verificando o ID. 
	 */
	public synchronized void rollback(Long idCommit) {
		verificarAssincrono();
		verificarId(idCommit);
		
		sinalCommit = SINAL_COMMIT.ROLLBACK;
		
		notifyAll();
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Da rollback no consumo da mensagem corrente, a volta a fila e para.
	 */
	public synchronized void rollbackAndStop() {
		rollbackAndStop(null);
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * Da rollback no consumo da mensagem corrente, a volta a fila e para, verificando o ID.
	 */
	public synchronized void rollbackAndStop(Long idCommit) {
		verificarAssincrono();
		verificarId(idCommit);
		
		sinalCommit = SINAL_COMMIT.ROLLBACK;
		// The rollback is applied first, then the loop ends because stop is already true.
		stop = true;
		
		notifyAll();
	}
	
	/**
	 * Solicita o fim dessa thread
	 * <br>
	 * OBS: Nao eh para usar em modo assincrono
	 * @see ConsumidorNotificanteMessageListener#commitAndStop()
	 * @see ConsumidorNotificanteMessageListener#rollbackAndStop()
	 */
	public synchronized void parar() {
		// In sync mode the runner notices stop only when consumir returns, up to the timeout
		// later. In async mode a waiting runner wakes with no signal and rolls back the held
		// message.
		stop = true;
		notifyAll();
	}

	public void setMessageSelector(String messageSelector) {
		this.messageSelector = messageSelector;
	}
	
	/**
	 * @return <b>true</b> se o commit do consumo da mensagem eh feito explicitamente pela aplicacao
	 */
	public boolean isCommitAssincrono() {
		return commitAssincrono;
	}
	
	/**
	 * @param commitAssincrono
	 */
	public void setCommitAssincrono(boolean commitAssincrono) {
		this.commitAssincrono = commitAssincrono;
	}
	
	/**
	 * (*** Modo assincrono ***)
	 * <br>
	 * @return
	 */
	public long getIdCommit() {
		return idCommit;
	}

	/**
	 * Only configuration fields take part, not the listener or runtime state, so two instances for
	 * the same queue with the same settings are equal. The setters change these fields, so an
	 * instance should not be changed while it sits in a hashed collection.
	 */
	@Override
	public int hashCode() {
		HashCodeBuilder hb = new HashCodeBuilder();
		
		hb.append(idFila)
			.append(timeout)
			.append(delayIfEmpty)
			.append(messageSelector)
			.append(commitAssincrono);
		
		return hb.toHashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		ConsumidorNotificanteMessageListener other = (ConsumidorNotificanteMessageListener) obj;
		
		EqualsBuilder eb = new EqualsBuilder();
		
		eb.append(idFila, other.idFila)
			.append(timeout, other.timeout)
			.append(delayIfEmpty, other.delayIfEmpty)
			.append(messageSelector, other.messageSelector)
			.append(commitAssincrono, other.commitAssincrono);
		
		return eb.isEquals();
	}

	public String getIdFila() {
		return idFila;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getDelayIfEmpty() {
		return delayIfEmpty;
	}

	public void setDelayIfEmpty(long delayIfEmpty) {
		this.delayIfEmpty = delayIfEmpty;
	}

	public boolean isIdle() {
		return idle;
	}
	
	@Override
	public void setIdle(boolean idle) {
		log.info("Consumidor da fila '" + idFila + "' entrando em modo IDLE");
		this.idle = idle;
	}

	public long getTimeoutIdle() {
		return timeoutIdle;
	}

	public void setTimeoutIdle(long timeoutIdle) {
		this.timeoutIdle = timeoutIdle;
	}

	public long getDelayIfEmptyIdle() {
		return delayIfEmptyIdle;
	}

	public void setDelayIfEmptyIdle(long delayIfEmptyIdle) {
		this.delayIfEmptyIdle = delayIfEmptyIdle;
	}

	public boolean isIdleModeEnabled() {
		return idleModeEnabled;
	}

	public void setIdleModeEnabled(boolean idleModeEnabled) {
		this.idleModeEnabled = idleModeEnabled;
	}
}
