/*
 * Process-wide singleton for synchronous, optionally transactional reads from queues. Each
 * consumir call runs the global validators and then the per-queue ones, opens a fresh Consumidor
 * through FilaFactory, and waits up to the timeout for one message. With autocommit it commits and
 * closes at once. Otherwise it parks the consumer in mapCommits under a random id that is returned
 * to the caller. commit and rollback look that id up, end the transaction and close the consumer.
 * A daemon timer task rolls back and closes parked consumers older than 20 seconds. The maps are
 * synchronized wrappers shared by request threads and the timer thread.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.http.server.exception.TimeoutException;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Message;

import org.apache.commons.lang3.RandomUtils;
import org.apache.log4j.Logger;

/**
 * Mantem consumidores
 */
class ConsumoSincronoDireto {

    /**
     * Age in seconds a parked consumer may reach before eviction. With the 10 s timer period, real
     * eviction comes between 20 and about 30 seconds after parking.
     */
    private static final int TEMPO_EXPIRACAO_CONSUMIDOR_SEG = 20;
    
	static Logger log = Logger.getLogger(ConsumoSincronoDireto.class);

	/**
	 * volatile so the double-checked lock in getInstance never publishes a half-built instance.
	 */
	private static volatile ConsumoSincronoDireto instance;

	// Mapa de sessoes de conexão com transacões abertas por Id.
	public final Map<Long, Map<Date, ConsumidorWrapper>> mapCommits = Collections
			.synchronizedMap(new HashMap<Long, Map<Date, ConsumidorWrapper>>());
    
	// Mapa de sessoes de conexão com transacões abertas por fila.
    public Map<String, Set<Consumidor>> mapSetConsumidoresFila = Collections
    		.synchronizedMap(new HashMap<String, Set<Consumidor>>());
    
    /**
     * Per-queue validator sets; each set is itself synchronized, so validators can be added while
     * consumir copies it.
     */
    private Map<String, Set<ValidadorConsumoFila>> mapValidadoresFila = Collections
    		.synchronizedMap(new HashMap<String, Set<ValidadorConsumoFila>>());
    
    private Set<ValidadorConsumoFila> setValidadoresGlobais = Collections
    		.synchronizedSet(new HashSet<ValidadorConsumoFila>());
    
    /**
     * Keyed by fila#usuario#selector. A second consumer with the same key replaces the first here,
     * while both stay in mapSetConsumidoresFila.
     */
    private Map<String, Consumidor> mapConsumidores = Collections
    		.synchronizedMap(new HashMap<String, Consumidor>());
    
    private IdleConsumidorEvictor evictor;

	private ConsumoSincronoDireto() {
		super();
		this.evictor = new IdleConsumidorEvictor();

		// roda o timer a cada 10 s
		Timer timer = new Timer(ConsumoSincronoDireto.class.getSimpleName(), true);
		// First run is immediate, then every 10000 ms. The daemon Timer thread does not keep the
		// JVM alive.
		timer.schedule(evictor, 0L, 10000L);
	}

	public static ConsumoSincronoDireto getInstance() {
		if (instance == null) {
			synchronized (ConsumoSincronoDireto.class) {
				// Second check under the class lock, so two racing first callers create only one
				// instance.
				if (instance == null) {
					instance = new ConsumoSincronoDireto();
				}
			}
		}
		return instance;

	}

    public void addValidadorConsumo(String fila, ValidadorConsumoFila val) {
		Set<ValidadorConsumoFila> set = mapValidadoresFila.get(fila);
		if (set == null) {
		    set = Collections.synchronizedSet(new HashSet<ValidadorConsumoFila>());
		    mapValidadoresFila.put(fila, set);
		}
		set.add(val);
    }

    public void addValidadorConsumoGlobal(ValidadorConsumoFila val) {
    	setValidadoresGlobais.add(val);
    }

    public void removeValidadorConsumoGlobal(ValidadorConsumoFila val) {
    	setValidadoresGlobais.remove(val);
    }

    public boolean removeValidadorConsumo(String fila, ValidadorConsumoFila val) {
    	// The lock makes the lookup and the removal one step against concurrent changes to the
    	// map.
    	synchronized(mapValidadoresFila){
		    Set<ValidadorConsumoFila> set = mapValidadoresFila.get(fila);
		    if (set != null) {
		    	return set.remove(val);
		    }
		    return false;
    	}
    }
    
    public MensagemTransacionada consumir(String fila, String usuario, String selector, boolean autocommit, long timeout)
    	    throws ValidacaoAcessoFilaException, TimeoutException {
    	// Defaults the returned message type to MensagemTransacionadaOld.
    	return consumir( fila,  usuario,  selector,  autocommit,  timeout, MensagemTransacionadaOld.class);
    }
    
    
    @Metric
	public MensagemTransacionada consumir(String fila, String usuario, String selector, boolean autocommit, long timeout, Class<? extends MensagemTransacionada> mensagemClass )
			throws ValidacaoAcessoFilaException, TimeoutException {

		// Validators may throw ValidacaoAcessoFilaException here, before any consumer is opened.
		Consumidor cons = newConsumidorSimples(fila, usuario, selector, timeout, autocommit);
		Message msg;
		try {
			// Blocks up to timeout; null means no message arrived in that time.
			msg = cons.consumir(timeout);
		} catch (EnfileiramentoException e1) {
			// On a consumer error the consumer is closed and unregistered, then the error is
			// rethrown unchecked.
			destroyConsumidor(new ConsumidorWrapper(cons, fila, usuario, selector));
			throw new RuntimeException(e1);
		}

		if (msg == null) {
			ConsumidorWrapper wrapper = new ConsumidorWrapper(cons, fila, usuario, selector);
			destroyConsumidor(wrapper);
			// The consumer is closed before the timeout is reported, so nothing stays open for
			// that caller.
			throw new TimeoutException();
		}

		MensagemTransacionada mensagem = null;
		
		try {
			// Needs an accessible no-arg constructor; if reflection fails, the fallback type is
			// used and a warning logged.
			mensagem = mensagemClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			mensagem = new MensagemTransacionadaOld();
			log.warn("Impossível instanciar mensagem, será criado um objeto de MensagemTransacionadaOld.", e);
		}
		
		mensagem.setMessage(msg);
	
		ConsumidorWrapper wrapper = new ConsumidorWrapper(cons, fila, usuario, selector);

		if (autocommit) {
			// entrega imediata, consumidor eh destruido
			try {
				// A commit failure is only logged; the message is still returned to the caller.
				cons.commit();
			} catch (EnfileiramentoException e) {
				log.error(e.getMessage(), e);
			}
			// morre
			destroyConsumidor(wrapper);
		} else {
			// The id is a random long, sent back as a string and expected later by commit or
			// rollback; e.g. 7 is returned as "7".
			long idCommit = RandomUtils.nextLong();
			Map<Date, ConsumidorWrapper> map = 
					Collections.synchronizedMap(new HashMap<Date, ConsumidorWrapper>());
			// Single-entry map from park time to wrapper; the evictor and _commitRollback both
			// read only its one entry.
			map.put(new Date(), wrapper);
			mapCommits.put(idCommit, map);
			mensagem.setIdCommit(Long.toString(idCommit)); // TODO to handle
		}
	
		return mensagem;
    }

    /**
     * TODO:  tirar o consumidor da lista de consumidores abertos.
     * 
     * @throws ValidacaoAcessoFilaException 
     */
    @Metric
    private Consumidor newConsumidorSimples(String fila, String usuario, String selector, long timeout, boolean autocommit) throws ValidacaoAcessoFilaException {
		// One context is shared by every validator in this call, so a global validator can leave
		// data for the per-queue ones.
		Map<String, Object> contextoValidacao = Collections
				.synchronizedMap(new HashMap<String, Object>());
		
		ValidadorConsumoFila[] valArray;
		// Copies under the set's lock so the validators run without holding it.
		synchronized (setValidadoresGlobais) {
			valArray = new ValidadorConsumoFila[setValidadoresGlobais.size()];
			valArray = setValidadoresGlobais.toArray(valArray);
		}
		for (int i = 0; i < valArray.length; i++) {
		    valArray[i].validar(fila, usuario, selector, null, contextoValidacao);
		}
		// Cleared so the check below reflects only whether per-queue validators exist.
		valArray = null;
	
		Set<ValidadorConsumoFila> setValidadoresFila = mapValidadoresFila.get(fila);
		if (setValidadoresFila != null) {
		    // Para evitar ConcurrentModificationException na chamada do 
			// SynchronizedSet.iterator() dentro do setValidadoresFila.validar().  
			synchronized(setValidadoresFila){
			    valArray = new ValidadorConsumoFila[setValidadoresFila.size()];
			    valArray = setValidadoresFila.toArray(valArray);
			}
		}
		if (valArray != null) {
			for (int i = 0; i < valArray.length; i++) {
				valArray[i].validar(fila, usuario, selector, null, contextoValidacao);
			}
		}

		Consumidor cons;
		try {
			// Opens a new consumer for every call; the autocommit flag and selector go to
			// FilaFactory.
			cons = FilaFactory.getInstance().getConsumidor(fila, autocommit, selector);
		} catch (EnfileiramentoException e) {
			throw new RuntimeException(e);
		}
	    
		mapConsumidores.put(key(fila, usuario, selector), cons);

		// Double-checked creation so concurrent first consumers of a queue share one set.
		Set<Consumidor> setCons = mapSetConsumidoresFila.get(fila);
		if (setCons == null) {
			synchronized(mapSetConsumidoresFila){
				setCons = mapSetConsumidoresFila.get(fila);
				if (setCons == null) {
					setCons = Collections.synchronizedSet(new HashSet<Consumidor>());
					mapSetConsumidoresFila.put(fila, setCons);
				}
			}
		}
		setCons.add(cons);

		return cons;
    }


    @Metric
    private void destroyConsumidor(ConsumidorWrapper wrapper) {
		try {
			// A failed close is only warned about; unregistration below still happens.
			wrapper.getCons().fechar();
		} catch (EnfileiramentoException e) {
			log.warn(e.getMessage());
		}

	    mapConsumidores.remove(key(wrapper.getNomeFila(), wrapper.getUsuario(), wrapper.getSelector()));
	
		Set<Consumidor> setCons = mapSetConsumidoresFila.get(wrapper.getNomeFila());
		if (setCons != null) {
		    setCons.remove(wrapper.getCons());
		}
    }

    /**
     * Registry key; e.g. fila "pedidos", usuario "u1" and a null selector give "pedidos#u1#null".
     */
    private String key(String fila, String usuario, String selector) {
		StringBuilder sb = new StringBuilder();
		sb.append(fila).append("#").append(usuario).append("#").append(selector);
		return sb.toString();
    }

	public void commit(String fila, String usuario, String selector, Long idCommit) {
		_commitRollback(fila, usuario, selector, idCommit, true);
	}

    private void _commitRollback(String nomeFila, String usuario, String selector, Long idCommit, boolean commit) {
		Consumidor cons = null;
		// A null or unknown idCommit finds nothing and ends in the exception below.
		Map<Date, ConsumidorWrapper> map = mapCommits.get(idCommit);

		if (map != null) {
			ConsumidorWrapper wrapper = map.values().iterator().next();

			if (wrapper == null) {
				throw new RuntimeException(
						"Tentou comitar com um id que nao existe mais no mapa: " +
						idCommit);
			}
			// Guards against finishing another user's or another queue's transaction. The selector
			// is not compared.
			if (!Objects.equals(wrapper.getNomeFila(), nomeFila)
					|| !Objects.equals(wrapper.getUsuario(), usuario)) {
				throw new RuntimeException("O consumidor nao existe no mapa de commits (provavelmente foi expurgado).");
			}
			cons = wrapper.getCons();
	
			try {
				if (commit) {
				    cons.commit();
				} else {
				    cons.rollback();
				}
				// Removed only after a successful commit or rollback. If that throws, the entry
				// stays until the evictor rolls it back.
				mapCommits.remove(idCommit);
			} catch (EnfileiramentoException e) {
				throw new RuntimeException(e);  
			}
	
			// Reached only on success, since a failure above has already thrown.
			destroyConsumidor(wrapper);
			
		} else {
			throw new RuntimeException("O consumidor nao existe no mapa de commits (provavelmente foi expurgado).");
		}
    }
    
    
	public void rollback(String fila, String usuario, String selector, Long idCommit) {
		_commitRollback(fila, usuario, selector, idCommit, false);
	}

	/**
	 * Classe que mantém o consumidor em um host de serviços, e também 
	 * os parametros que serviram como "chave" para ele.
	 *
	 */
	private static class ConsumidorWrapper{
		
		private Consumidor cons;
		private String nomeFila;
		private String usuario;
		private String selector;
		
		public ConsumidorWrapper(Consumidor cons, String nomeFila, String usuario, String selector) {
			super();
			this.cons = cons;
			this.nomeFila = nomeFila;
			this.usuario = usuario;
			this.selector = selector;
		}

		public Consumidor getCons() {
			return cons;
		}
		
		public String getNomeFila() {
			return nomeFila;
		}
		
		public String getUsuario() {
			return usuario;
		}
		public String getSelector() {
			return selector;
		}
		
	}
	
	/**
	 * Timer task that expires parked transactions, so abandoned ids do not hold consumers open.
	 */
	private class IdleConsumidorEvictor extends TimerTask {

		public IdleConsumidorEvictor() {
		}

		@Override
		@Metric
		public void run() {
			try {
				log.debug("executando IdleConsumidorEvictor");
				Date now = new Date();

				// Iterating a synchronized map needs its lock. While the sweep runs, lookups from
				// commit and rollback wait.
				synchronized (mapCommits) {
					Iterator<Map.Entry<Long, Map<Date, ConsumidorWrapper>>> iter =
							mapCommits.entrySet().iterator();

					while (iter.hasNext()) {
						Map.Entry<Date, ConsumidorWrapper> dateentry = 
								iter.next().getValue().entrySet().iterator().next();
						
						Calendar cal = Calendar.getInstance();
						cal.setTime(dateentry.getKey());
						// Parked at time t, the consumer expires at t plus 20 s; a run at t plus
						// 25 s evicts it, a run at t plus 15 s does not.
						cal.add(Calendar.SECOND, TEMPO_EXPIRACAO_CONSUMIDOR_SEG);
						
						Date expireTime = cal.getTime();
						if (now.after(expireTime)) {
							log.warn("Expurgando consumidor muito antigo!");
							ConsumidorWrapper wrapper = dateentry.getValue();
							Consumidor cons = wrapper.getCons();
							try {
								cons.rollback();
							} catch (EnfileiramentoException e) {
								log.error(e.getMessage(), e);
							}
							destroyConsumidor(wrapper);
							// Removes the id through the iterator, so a late commit with it gets
							// the "expurgado" error.
							iter.remove();
						}
					}
				}

			} catch (RuntimeException e) {
				// Catching here keeps the Timer alive; a java.util.Timer whose task throws is
				// cancelled for good.
				log.error("Erro inesperado: " + e.getMessage(), e);
			}
		}

	}

}
