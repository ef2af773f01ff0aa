package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.ConsumidorNotificanteOneMessage;
import br.com.zenmeren.util.fila.http.server.exception.TimeoutException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

/**
 * Mantem consumidores !! TODO conviver com Application Server caso exista e
 * possa/devemos matar consumidores !!
 * 
 * TODO logs de info / performance !!
 */
class ConsumoSincrono implements ConsumidorListener {

    /**
     * These maps are static, so every instance shares the same consumers and validators. This one
     * lists the consumers per queue and is used by novaMensagem to wake them.
     */
    public static Map<String, Set<ConsumidorNotificanteOneMessage>> mapSetConsumidoresFila = new HashMap<>();
    private static Map<String, Set<ValidadorConsumoFila>> mapValidadoresFila = new HashMap<>();
    private static Set<ValidadorConsumoFila> setValidadoresGlobais = new HashSet<>();
    /**
     * One consumer per fila#usuario#selector key, so it is reused across calls until it is
     * destroyed.
     */
    private static Map<String, ConsumidorNotificanteOneMessage> mapConsumidores = new HashMap<>();

    public synchronized void addValidadorConsumo(String fila, ValidadorConsumoFila val) {
		Set<ValidadorConsumoFila> set = mapValidadoresFila.get(fila);
		if (set == null) {
		    set = new HashSet<>();
		    mapValidadoresFila.put(fila, set);
		}
		set.add(val);
    }

    public synchronized void addValidadorConsumoGlobal(ValidadorConsumoFila val) {
    	setValidadoresGlobais.add(val);
    }

    public synchronized void removeValidadorConsumoGlobal(ValidadorConsumoFila val) {
    	setValidadoresGlobais.remove(val);
    }

    public synchronized boolean removeValidadorConsumo(String fila, ValidadorConsumoFila val) {
	Set<ValidadorConsumoFila> set = mapValidadoresFila.get(fila);
	if (set != null) {
	    return set.remove(val);
	}
	return false;
    }

    /**
     * O timing do consumo eh feito aqui (obtendo lock e depois msg). Se for as
     * very slow funcionar (i.e. entre consumidor (this) e consumidor interno
     * (consumidorinterno) for mto lento, depois dar wait novamente até timeout
     * restantes.
     * 
     * @throws ValidacaoAcessoFilaException
     * @throws TimeoutException
     */
    public MensagemTransacionada consumir(String fila, String usuario, String selector, boolean autocommit, long timeout)
	    throws ValidacaoAcessoFilaException, TimeoutException {
	long inicio = System.currentTimeMillis();
	ConsumidorNotificanteOneMessage cons = getConsumidor(fila, usuario, selector, timeout);
	if (!cons.getIdFila().equals(fila)) {
	    throw new IllegalStateException(
		    String.format("ERRO INESPERADO: obtive um consumidor notificante na fila errada! Era pra ser %s e veio %s", fila, cons.getIdFila()));
	}
	Message msg = null;
	// wait and notifyAll in novaMensagem must use this same monitor, or no wakeup arrives.
	synchronized (cons) { // TODO nessa versao ahora, dentro da http impl, nao sei se eh possivel um lock overlap, entao devo tirar esse synch ??
	    //TODO protect the loop, no while(true)
	    while ((msg = cons.fetchCurrent(autocommit)) == null && (System.currentTimeMillis() - inicio) < timeout) {

		try {
		    // the wait can return when the timeout is reached or some thread notified,
		    // so fetchCurrent is called again to verify.
		    cons.wait(timeout - (System.currentTimeMillis() - inicio));
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		}
	    }
	}

	if (msg == null) {
	    throw new TimeoutException();
	}

	MensagemTransacionada mensagem = new MensagemTransacionadaOld();
	mensagem.setMessage(msg);

	// With autocommit the consumer serves one message and is removed. Otherwise it stays until
	// commit or rollback.
	if (autocommit) {
	    // morre
	    destroyConsumidorNotificante(fila, usuario, selector, cons);
	} else {
	    mensagem.setIdCommit(Long.toString(cons.getIdCommit())); // TODO to handle
	}

	return mensagem;
    }

    private ConsumidorNotificanteOneMessage getConsumidor(String fila, String usuario, String selector, long timeout) throws ValidacaoAcessoFilaException {
	String key = key(fila, usuario, selector);
	ConsumidorNotificanteOneMessage cons;
	synchronized (mapConsumidores) {
	    cons = mapConsumidores.get(key);
	}
	if (cons == null) {
	    // The second get sees a consumer another thread added, because newConsumidorNotificante
	    // puts it in the map before the lock is released.
	    synchronized (mapConsumidores) { // so bloqueio quando nao existe
		cons = mapConsumidores.get(key); // testo novamente pra evitar criar 2
		if (cons == null) {
		    cons = newConsumidorNotificante(fila, usuario, selector, timeout);
		}
	    }
	}
	return cons;
    }

    private void destroyConsumidorNotificante(String fila, String usuario, String selector, ConsumidorNotificanteOneMessage cons) {
	// TODO ver como lidar com timeout... n0 caso n deletar o consumidor,
	// mas
	// nao tem como saber se o user esta ciente...
	cons.parar();
	synchronized (mapConsumidores) {
	    mapConsumidores.remove(key(fila, usuario, selector));
	    Set<ConsumidorNotificanteOneMessage> setCons = mapSetConsumidoresFila.get(fila);
	    if (setCons != null) {
		setCons.remove(cons);
	    }
	}
    }

    /**
     * A null selector is appended as "null", so ("A", "u", null) gives "A#u#null".
     */
    private String key(String fila, String usuario, String selector) {
	StringBuilder sb = new StringBuilder();
	sb.append(fila).append("#").append(usuario).append("#").append(selector);
	return sb.toString();
    }

    private ConsumidorNotificanteOneMessage newConsumidorNotificante(String fila, String usuario, String selector, long timeout) throws ValidacaoAcessoFilaException {
		// Global validators run first, then the queue ones. They share one context map, so later
		// validators see entries from earlier ones. Any exception stops this before a consumer is
		// created.
		HashMap<String, Object> contextoValidacao = new HashMap<>();
		for (ValidadorConsumoFila val : setValidadoresGlobais) {
		    val.validar(fila, usuario, selector, null, contextoValidacao);
		}
		Set<ValidadorConsumoFila> setValidadoresFila = mapValidadoresFila.get(fila);
		if (setValidadoresFila != null) {
		    for (ValidadorConsumoFila val : setValidadoresFila) {
		    	val.validar(fila, usuario, selector, null, contextoValidacao);
		    }
		}
	
		ConsumidorNotificanteOneMessage cons = (ConsumidorNotificanteOneMessage) new ConsumidorNotificanteBuilder(fila, null, this)
		.withAssincrono(true).withTimeout(timeout).withDelay(100L).withSelector(selector).build();
	    mapConsumidores.put(key(fila, usuario, selector), cons);
		Set<ConsumidorNotificanteOneMessage> setCons = mapSetConsumidoresFila.get(fila);
		if (setCons == null) {
		    setCons = new HashSet<>();
		    mapSetConsumidoresFila.put(fila, setCons);
		}
		setCons.add(cons);
	
		// Daemon thread, so a running consumer does not keep the JVM alive.
		Thread t = new Thread(cons);
		t.setDaemon(true);
		t.start();
	
		return cons;
    }

	public void commit(String fila, String usuario, String selector, Long idCommit) {
		_commitRollback(fila, usuario, selector, idCommit, true);
	}

    private void _commitRollback(String fila, String usuario, String selector, Long idCommit, boolean commit) {
		// TODO ver o negocio da lock
		String key = key(fila, usuario, selector);
		ConsumidorNotificanteOneMessage cons;
		synchronized (mapConsumidores) {
		    cons = mapConsumidores.get(key);
		}

		if (commit) {
		    cons.commit(idCommit);
		} else {
		    cons.rollback(idCommit);
		}

		// The consumer is removed after either outcome, so an idCommit is used only once.
		destroyConsumidorNotificante(fila, usuario, selector, cons);
    }
    
	public void rollback(String fila, String usuario, String selector, Long idCommit) {
		_commitRollback(fila, usuario, selector, idCommit, false);
	}

    @Override
    public boolean novaMensagem(String fila, Message obj) {
	Set<ConsumidorNotificanteOneMessage> set = new HashSet<>();
	synchronized (mapConsumidores) {
	    Set<ConsumidorNotificanteOneMessage> atual = mapSetConsumidoresFila.get(fila);
	    if (atual != null) {
		set.addAll(atual);
	    }
	}
	// Every consumer on the queue is woken and rechecks fetchCurrent itself.
	for (ConsumidorNotificanteOneMessage cons : set) {
	    if (cons != null) {
		synchronized (cons) {
		    cons.notifyAll();
		}
	    }
	}
	return false; // false pois a msg ja foi lida #!! ver como handle... FIXME
    }
    
}
