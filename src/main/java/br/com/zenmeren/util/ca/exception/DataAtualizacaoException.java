/*
 * Checked exception for failures when updating data; each of its four constructors passes message
 * and cause straight to Exception.
 */
package br.com.zenmeren.util.ca.exception;

public class DataAtualizacaoException extends Exception {
	private static final long	serialVersionUID	= 9051070634426390616L;

	public DataAtualizacaoException() {
		super();
	}

	public DataAtualizacaoException(String message) {
		super(message);
	}

	public DataAtualizacaoException(Throwable cause) {
		super(cause);
	}

	public DataAtualizacaoException(String message, Throwable cause) {
		super(message, cause);
	}
}
