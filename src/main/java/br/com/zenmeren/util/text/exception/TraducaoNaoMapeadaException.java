package br.com.zenmeren.util.text.exception;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class TraducaoNaoMapeadaException extends Exception
{
    /**
     * Keep this value fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = -7762890030123806730L;

    /**
     * Constructor for TraducaoNaoMapeadaException.
     */
    public TraducaoNaoMapeadaException()
    {
        super();
    }

    /**
     * Constructor for TraducaoNaoMapeadaException.
     * 
     * @param message
     * @param cause
     */
    public TraducaoNaoMapeadaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructor for TraducaoNaoMapeadaException.
     * 
     * @param message
     */
    public TraducaoNaoMapeadaException(String message)
    {
        super(message);
    }

    /**
     * Constructor for TraducaoNaoMapeadaException.
     * 
     * @param cause
     */
    public TraducaoNaoMapeadaException(Throwable cause)
    {
        super(cause);
    }

}
