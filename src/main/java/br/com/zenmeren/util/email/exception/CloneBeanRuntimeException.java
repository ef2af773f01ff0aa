/*
 * Unchecked wrapper that carries a checked cause past methods that declare no throws.
 */
package br.com.zenmeren.util.email.exception;

public class CloneBeanRuntimeException extends RuntimeException{

	private static final long serialVersionUID = -5591392398857191448L;

	public CloneBeanRuntimeException(Throwable cause) {
		super(cause);
	}
}
