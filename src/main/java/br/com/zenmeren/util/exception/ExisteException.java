/*
 * Signals that an item already exists and can keep the item for getItem. The item stays null with
 * the message-only and cause constructors.
 */
package br.com.zenmeren.util.exception;

public class ExisteException extends ErroException {
    private Object item = null;

    public ExisteException() {
        super("O item já existe");
    }

    public ExisteException(String msg) {
        super(msg);
    }

    /**
     * item must be non-null, since its toString() builds the message.
     */
    public ExisteException(Object item) {
        super("O item já existe: " + item.toString());
        this.item = item;
    }

    public ExisteException(String msg, Object item) {
        super(msg);
        this.item = item;
    }

    public ExisteException(String msg, Exception e) {
        super(msg, e);
    }

    public ExisteException(Exception e) {
        super(e);
    }

    public Object getItem() {
        return item;
    }
}
