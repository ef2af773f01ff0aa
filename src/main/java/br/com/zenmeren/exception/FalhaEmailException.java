package br.com.zenmeren.exception;

/**
 * Falha genérica ao enviar um e-mail, dadas as mais diversas causas.
 * 
 *
 */
public class FalhaEmailException extends Exception {

    /**
     * Fixed serialization id. Changing it makes instances serialized earlier incompatible.
     */
    private static final long serialVersionUID = -4872213258189393154L;

    /**
     * Construtor padrão.
     */
    public FalhaEmailException() { }
    
    /**
     * Construtor enviando uma mensagem do problema.
     * 
     * @param message Mensagem descrevendo o problema 
     */
    public FalhaEmailException(String message) {
        super(message);
    }
    
    /**
     * Construtor enviando uma mensagem e causa do problema.
     * 
     * @param message Mensagem descrevendo o problema
     * @param cause Causa do motivo da exceção
     */
    public FalhaEmailException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Construtor enviando a causa do problema.
     * 
     * @param cause Causa da exceção.
     */
    public FalhaEmailException(Throwable cause) {
        // With a non-null cause, the message becomes cause.toString(), as Throwable(Throwable)
        // defines.
        super(cause);
    }
}
