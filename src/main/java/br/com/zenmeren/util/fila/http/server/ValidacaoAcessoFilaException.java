/*
 * Checked exception for a refused enqueue or consume; the servlet reports it as ERRO_VALIDACAO
 * with its message as xMotivo, not as an HTTP error.
 */
package br.com.zenmeren.util.fila.http.server;

public class ValidacaoAcessoFilaException extends Exception {

    private static final long serialVersionUID = 5365897799835636982L;

    public ValidacaoAcessoFilaException() {
    }

    public ValidacaoAcessoFilaException(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidacaoAcessoFilaException(String message) {
        super(message);
    }

    public ValidacaoAcessoFilaException(Throwable cause) {
        super(cause);
    }

}
