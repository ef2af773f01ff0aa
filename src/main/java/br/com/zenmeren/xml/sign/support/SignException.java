package br.com.zenmeren.xml.sign.support;

/**
 * Checked exception for failures while signing a document.
 */
public class SignException extends Exception {

    private static final long serialVersionUID = 3305487613470829150L;

    public SignException(String message, Throwable cause) {
        super(message, cause);
    }
}
