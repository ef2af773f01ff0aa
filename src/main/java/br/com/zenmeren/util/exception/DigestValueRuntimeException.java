/*
 * Unchecked exception taking a message and cause, so callers need not declare it.
 */
package br.com.zenmeren.util.exception;

public class DigestValueRuntimeException extends RuntimeException {
	private static final long	serialVersionUID	= -1715203965194119616L;

	public DigestValueRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
