/*
 * Checked exception that can be created from a message, a wrapped cause, or both, with no
 * no-argument constructor.
 */
package br.com.zenmeren.xml.sign.support;

public class SignatureInvalidException extends Exception {

	private static final long serialVersionUID = -8919438451895370336L;

	public SignatureInvalidException(String msge) {
		super(msge);
	}
	
	public SignatureInvalidException(Throwable th) {
		super(th);
	}
	
	public SignatureInvalidException(String msge, Throwable th) {
		super(msge, th);
	}
	
}
