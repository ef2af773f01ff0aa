/*
 * Checked exception for a namespace declaration that is not allowed; its four constructors only
 * pass an optional message and cause to Exception.
 */
package br.com.zenmeren.util.xml;

public class DeclaracaoNamespaceNaoPermitidaException extends Exception{
	private static final long serialVersionUID = -1943350488178958359L;

	public DeclaracaoNamespaceNaoPermitidaException() {
	}

	public DeclaracaoNamespaceNaoPermitidaException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public DeclaracaoNamespaceNaoPermitidaException(String message) {
		super(message);
	}

	public DeclaracaoNamespaceNaoPermitidaException(Throwable cause) {
		super(cause);
	}
}
