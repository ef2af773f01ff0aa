/*
 * Unchecked wrapper for a queueing failure, built from a cause alone or with a message, so callers
 * need no throws clause.
 */
package br.com.zenmeren.util.email.exception;

public class EnfileiramentoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1233048499049152152L;

	public EnfileiramentoRuntimeException(Throwable cause) {
		super(cause);
	}

	public EnfileiramentoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
