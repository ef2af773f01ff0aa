/*
 * Signals an invalid password and can keep the related object for getItem. The item stays null
 * with the message-only and cause constructors.
 */
package br.com.zenmeren.util.exception;

public class SenhaInvalidaException extends ErroException {
    private Object item = null;

    public SenhaInvalidaException() {
        super("Senha inválida");
    }

    public SenhaInvalidaException(String msg) {
        super(msg);
    }

    /**
     * item must be non-null, since its toString() is appended to the message.
     */
    public SenhaInvalidaException(Object item) {
        super("Senha inválida: " + item.toString());
        this.item = item;
    }

    public SenhaInvalidaException(String msg, Object item) {
        super(msg);
        this.item = item;
    }

    public SenhaInvalidaException(String msg, Exception e) {
        super(msg, e);
    }

    public SenhaInvalidaException(Exception e) {
        super(e);
    }

    public Object getItem() {
        return item;
    }
}
