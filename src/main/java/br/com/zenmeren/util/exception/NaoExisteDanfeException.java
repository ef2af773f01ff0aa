/*
 * Checked ErroException subtype with message and cause constructors. Its default message is the
 * generic not-found text, not text specific to this type.
 */
package br.com.zenmeren.util.exception;

public class NaoExisteDanfeException extends ErroException {
    public NaoExisteDanfeException() {
        super("O item não foi encontrado");
    }

    public NaoExisteDanfeException(String msg) {
        super(msg);
    }

    public NaoExisteDanfeException(Exception e) {
        super(e);
    }

    public NaoExisteDanfeException(String msg,Exception e) {
        super(msg, e);
    }

}
