/*
 * Signals a failed query as an ErroException, with constructors for no arguments, a message, a
 * causing exception, or both a message and a cause.
 */
package br.com.zenmeren.util.exception;

/**
 * Query failure. The no-arg message matches MSG_DEFAULT_CONSULTAR.
 */
public class ConsultarException extends ErroException {
    public ConsultarException() {
        super(MSG_DEFAULT_CONSULTAR);
    }

    public ConsultarException(String msg) {
        super(msg);
    }

    public ConsultarException(Exception e) {
        super(e);
    }

    public ConsultarException(String msg,Exception e) {
        super(msg, e);
    }

}
