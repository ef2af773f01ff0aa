/*
 * Checked exception built only from a message; callers must catch or declare it.
 */
package br.com.zenmeren.xml.sign.support;

public class ExpiredCertificateException extends Exception {

	public ExpiredCertificateException(final String message) {
		super(message);
	}
	
}
