/*
 * Checked ErroException subtype with the generic not-found default message. It extends
 * ErroException directly, not NaoExisteDanfeException, so catching that type misses it.
 */
package br.com.zenmeren.util.exception;

public class NaoExisteSubDanfeException extends ErroException {
	public NaoExisteSubDanfeException() {
		super("O item não foi encontrado");
	}

	public NaoExisteSubDanfeException(String msg) {
		super(msg);
	}

	public NaoExisteSubDanfeException(Exception e) {
		super(e);
	}

	public NaoExisteSubDanfeException(String msg,Exception e) {
        super(msg, e);
	}

}
