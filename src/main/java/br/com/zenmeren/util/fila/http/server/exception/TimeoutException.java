package br.com.zenmeren.util.fila.http.server.exception;

/**
 * Thrown when no message arrives on the queue within the consume timeout.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TimeoutException() {
    }

    public TimeoutException(String message) {
        super(message);
    }
}
