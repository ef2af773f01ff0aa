/*
 * Checked exception with the same four public constructor shapes as Exception, letting a
 * lower-level cause be wrapped with or without a message.
 */
package br.com.zenmeren.xml.sign.support;

public class KeyStoreRecoverException extends Exception {

    private static final long serialVersionUID = -9016068179309615305L;

    public KeyStoreRecoverException() {
        super();
    }

    public KeyStoreRecoverException(String message) {
        super(message);
    }

    public KeyStoreRecoverException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyStoreRecoverException(Throwable cause) {
        super(cause);
    }

    /**
     * Only subclasses or this package may use this form to switch off suppression or stack trace
     * recording.
     */
    protected KeyStoreRecoverException(String message, Throwable cause,
                                       boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
