/*
 * Checked exception offering each standard Exception constructor, so callers can pass a message, a
 * cause, both, or neither.
 */
package br.com.zenmeren.xml.sign.support;

public class KeyStoreDataFactoryException extends Exception {

    private static final long serialVersionUID = -9016068179309615305L;

    public KeyStoreDataFactoryException() {
        super();
    }

    public KeyStoreDataFactoryException(String message) {
        super(message);
    }

    public KeyStoreDataFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyStoreDataFactoryException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so only subclasses or this package can disable suppressed exceptions or skip
     * filling in the stack trace.
     */
    protected KeyStoreDataFactoryException(String message, Throwable cause,
                                           boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
