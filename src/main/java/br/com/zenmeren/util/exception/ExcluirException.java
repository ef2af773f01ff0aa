/*
 * Checked error for a failed deletion. Its constructors pass the message and cause to
 * ErroException, so the level stays ERROR.
 */
package br.com.zenmeren.util.exception;

public class ExcluirException extends ErroException {
    public ExcluirException() {
        super("Erro ao realizar exclusão");
    }

    public ExcluirException(String msg) {
        super(msg);
    }

    public ExcluirException(Exception e) {
        super(e);
    }

    public ExcluirException(String msg,Exception e) {
        super(msg, e);
    }
}
