/*
 * Wraps one named queue with an EnfileiradorInsistente and gates each enqueue through access
 * validators. The global validators, shared by all instances, run first, then this instance's own,
 * all sharing one context map. The message is enqueued with its properties only if no validator
 * throws.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * TODO: definir um ID de fila para uso nos validadores (e é esta fila que vai "ouvir" a tal fila.
 * 
 */
class FilaValidada {

    /**
     * Static, so every FilaValidada checks against the same global validators.
     */
    private static Set<ValidadorAcessoFila> validadoresGlobais = Collections
    		.synchronizedSet(new HashSet<ValidadorAcessoFila>());
    private final String nomeFila;
    private Enfileirador fila;
    private Set<ValidadorAcessoFila> validadores = Collections
    		.synchronizedSet(new HashSet<ValidadorAcessoFila>());

    public FilaValidada(String fila) throws EnfileiramentoException {
		super();
		this.nomeFila = fila;
		this.fila = new EnfileiradorInsistente(fila);
    }

    public static synchronized void addValidadorGlobal(ValidadorAcessoFila val) {
    	validadoresGlobais.add(val);
    }
    
    public static synchronized void removeValidadorGlobal(ValidadorAcessoFila val) {
    	validadoresGlobais.remove(val);
    }
    
    public synchronized void addValidador(ValidadorAcessoFila validador) {
	validadores.add(validador);
    }
    
    public void removeValidador(ValidadorAcessoFila validador) {
    	validadores.remove(validador);
    }

    public void enfileirar(String msg, String user, Map<String, Object> props)
	    throws ValidacaoAcessoFilaException, EnfileiramentoException {
		// A null props becomes a new map, so the user stamp and the validators always get a map.
		if (props == null) {
		    props = new HashMap<>();
		}
		// Overwrites any caller value under that key. When the caller passed a map, the change is
		// visible to the caller.
		props.put("usuario_http", user);
		validar(msg, user, props);
		// Runs only after validation passed, and with the stamped props.
		fila.enfileirar(msg, props);
    }

	private void validar(String msg, String user, Map<String, Object> props)
			throws ValidacaoAcessoFilaException {
		HashMap<String, Object> contexto = new HashMap<>();
		// toArray takes a snapshot, so validators may be added or removed while this loop runs.
		for (ValidadorAcessoFila validador : validadoresGlobais.toArray(new ValidadorAcessoFila[0])) {
			validador.validar(nomeFila, user, msg, props, contexto);
		}
		
		for (ValidadorAcessoFila validador : validadores.toArray(new ValidadorAcessoFila[0])) {
			validador.validar(nomeFila, user, msg, props, contexto);
		}
	}
}
