/*
 * Unchecked exception whose constructors hand message and cause straight to RuntimeException, so
 * throwing it needs no throws clause.
 */
package br.com.zenmeren.util;

public class DecompressBase64Exception extends RuntimeException {

	private static final long serialVersionUID = 5449184461640372272L;

	public DecompressBase64Exception() {
	}

	public DecompressBase64Exception(String message) {
		super(message);
	}

	public DecompressBase64Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public DecompressBase64Exception(Throwable cause) {
		super(cause);
	}
}
