/*
 * Unchecked exception that the XML-configured certificate locator throws when neither the full nor
 * the base CNPJ is configured; it offers all four standard constructors.
 */
package oobj.nfe.util.exception;

public class CertificadoNaoLocalizadoException extends RuntimeException {

	private static final long serialVersionUID = 5327790586010158110L;

	public CertificadoNaoLocalizadoException() {
		super();
	}

	public CertificadoNaoLocalizadoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CertificadoNaoLocalizadoException(String message) {
		super(message);
	}

	public CertificadoNaoLocalizadoException(Throwable cause) {
		super(cause);
	}

}
