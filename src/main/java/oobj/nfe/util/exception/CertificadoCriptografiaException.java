/*
 * Unchecked exception built only from a message plus a cause; callers need not declare it.
 */
package oobj.nfe.util.exception;

public class CertificadoCriptografiaException extends RuntimeException {

	private static final long serialVersionUID = -2788456026775479445L;

	public CertificadoCriptografiaException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
