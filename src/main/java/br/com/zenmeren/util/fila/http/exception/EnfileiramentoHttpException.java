/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package br.com.zenmeren.util.fila.http.exception;

public class EnfileiramentoHttpException extends RuntimeException {

    private static final long serialVersionUID = 0L;

    public EnfileiramentoHttpException(String message) {
	super(message);
    }

}
