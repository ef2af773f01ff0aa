/*
 * Checked error for a failed update. Its constructors pass the message and cause to ErroException,
 * so the level stays ERROR.
 */
package br.com.zenmeren.util.exception;

public class AlterarException extends ErroException {
    public AlterarException() {
        super("Erro ao realizar alteração");
    }

    public AlterarException(String msg) {
        super(msg);
    }

    public AlterarException(Exception e) {
        super(e);
    }

    public AlterarException(String msg,Exception e) {
        super(msg, e);
    }

}
