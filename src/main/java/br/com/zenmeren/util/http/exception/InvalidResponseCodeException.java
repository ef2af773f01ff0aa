/*
 * Carries the HTTP status that post rejected, and getMessage puts that status in front of the
 * detail message. Built with only the code, for example 500, the message reads "500: null" because
 * no detail message is set.
 */
package br.com.zenmeren.util.http.exception;

public class InvalidResponseCodeException extends FalhaComunicacaoException {
    private static final long serialVersionUID = -6077208163416710449L;
    
    private final int codigo;

    public InvalidResponseCodeException(int codigo) {
        this.codigo = codigo;
    }

    public InvalidResponseCodeException(int codigo, String message, Throwable cause) {
        super(message, cause);
        this.codigo = codigo;
    }

    public InvalidResponseCodeException(int codigo, String message) {
        super(message);
        this.codigo = codigo;
    }

    public InvalidResponseCodeException(int codigo, Throwable cause) {
        super(cause);
        this.codigo = codigo;
    }
    
    @Override
    public String getMessage() {
        return codigo + ": " + super.getMessage();
    }

    public int getCodigo() {
        return codigo;
    }
    
}
