/*
 * A subtype of EnfileiramentoException, so handlers of that type also catch it. Its four
 * constructors pass a message, a cause, both or neither unchanged to the parent.
 */
package br.com.zenmeren.util.fila.http.exception;

import br.com.zenmeren.util.fila.EnfileiramentoException;

/**
 * Usada quando o servidor retorna um HTTP Response Code inválido.
 */
public class InvalidResponseCodeException extends EnfileiramentoException {

	private static final long serialVersionUID = -8593346948915549474L;
	
	public InvalidResponseCodeException(){
		super();
	}

	public InvalidResponseCodeException(String message, Throwable cause) {
		super(message, cause);

	}

	public InvalidResponseCodeException(String message) {
		super(message);

	}

	public InvalidResponseCodeException(Throwable cause) {
		super(cause);
	}
	
}
