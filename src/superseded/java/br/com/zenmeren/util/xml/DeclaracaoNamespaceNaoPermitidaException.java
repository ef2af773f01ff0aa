/*
 * Checked exception raised when an NFe element carries a namespace declaration or attribute that
 * the namespace checks do not allow.
 */
package br.com.zenmeren.util.xml;

public class DeclaracaoNamespaceNaoPermitidaException extends Exception {

    public DeclaracaoNamespaceNaoPermitidaException() {
        super();
    }

    public DeclaracaoNamespaceNaoPermitidaException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeclaracaoNamespaceNaoPermitidaException(String message) {
        super(message);
    }

    public DeclaracaoNamespaceNaoPermitidaException(Throwable cause) {
        super(cause);
    }

}
