/*
 * Communication-failure subtype of EnfileiramentoException, so catching the base also catches it;
 * the no-argument and cause-only forms carry the base default message.
 */
package br.com.zenmeren.util.fila;

public class FalhaComunicacaoException extends EnfileiramentoException
{
    private static final long serialVersionUID = 204611615147224377L;

    public FalhaComunicacaoException()
    {
    }

    public FalhaComunicacaoException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FalhaComunicacaoException(String message)
    {
        super(message);
    }

    public FalhaComunicacaoException(Throwable cause)
    {
        super(cause);
    }
}
