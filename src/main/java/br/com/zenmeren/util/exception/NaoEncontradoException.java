/*
 * Signals a missing item and can keep the item for getItem. These constructors bypass buscaNivel's
 * WARNING branch, so the level stays the ERROR field default.
 */
package br.com.zenmeren.util.exception;

public class NaoEncontradoException extends ErroException {
    private Object item = null;

    public NaoEncontradoException() {
        super("O item não foi encontrado");
    }

    public NaoEncontradoException(String msg) {
        super(msg);
    }

    /**
     * item must be non-null, since its toString() builds the message.
     */
    public NaoEncontradoException(Object item) {
        super("O item não foi encontrado: " + item.toString());
        this.item = item;
    }

    public NaoEncontradoException(String msg, Object item) {
        super(msg);
        this.item = item;
    }

    public NaoEncontradoException(String msg, Exception e) {
        super(msg, e);
    }

    public NaoEncontradoException(Exception e) {
        super(e);
    }

    public Object getItem() {
        return item;
    }
}
