/*
 * Checked error for a failed insertion. Its constructors pass the message and cause to
 * ErroException, so the level stays ERROR.
 */
package br.com.zenmeren.util.exception;

public class IncluirException extends ErroException {
    public IncluirException() {
        super("Erro ao realizar inclusão");
    }

    public IncluirException(String msg) {
        super(msg);
    }

    public IncluirException(Exception e) {
        super(e);
    }

    public IncluirException(String msg,Exception e) {
        super(msg, e);
    }
}
