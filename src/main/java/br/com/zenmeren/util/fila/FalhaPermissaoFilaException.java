package br.com.zenmeren.util.fila;

/**
 * Permission-failure subtype of EnfileiramentoException, so catching the base also catches it; the
 * no-argument and cause-only forms carry the base default message.
 */
public class FalhaPermissaoFilaException extends EnfileiramentoException
{
    private static final long serialVersionUID = -6612759268410825918L;

    public FalhaPermissaoFilaException()
    {
    }

    public FalhaPermissaoFilaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FalhaPermissaoFilaException(String message)
    {
        super(message);
    }

    public FalhaPermissaoFilaException(Throwable cause)
    {
        super(cause);
    }
}
