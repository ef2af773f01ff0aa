/*
 * Checked ErroException subtype whose no-argument form reuses the generic not-found message. It
 * does not extend NaoEncontradoException, so catch blocks for that type miss it.
 */
package br.com.zenmeren.util.exception;

public class NaoExisteLogoException extends ErroException {
    public NaoExisteLogoException() {
        super("O item não foi encontrado");
    }

    public NaoExisteLogoException(String msg) {
        super(msg);
    }

    public NaoExisteLogoException(Exception e) {
        super(e);
    }

    public NaoExisteLogoException(String msg,Exception e) {
        super(msg, e);
    }

}
