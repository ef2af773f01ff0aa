/*
 * Checked exception whose two constructors both take a cause, one adding a message of its own.
 */
package br.com.zenmeren.xml.sign.support;

public class PrivateKeyRecoverException extends Exception {

	private static final long serialVersionUID = -9016068179309615305L;

	public PrivateKeyRecoverException(String message, Throwable cause) {
		super(message, cause);
	}

	public PrivateKeyRecoverException(Throwable cause) {
		super(cause);
	}
}
