/*
 * Checked exception for queue failures, the base of the queue-specific exceptions; constructors
 * that take no message use the fixed default text.
 */
package br.com.zenmeren.util.fila;

public class EnfileiramentoException extends Exception
{
    private static final long serialVersionUID = -3818195371228935913L;
    /**
     * Message used by the no-argument and cause-only constructors.
     */
    private static final String MENSAGEM_PADRAO = "Erro genérico no mecanismo de fila";

    public EnfileiramentoException()
    {
        super(MENSAGEM_PADRAO);
    }

    public EnfileiramentoException(String message)
    {
        super(message);
    }

    public EnfileiramentoException(Throwable cause)
    {
        super(MENSAGEM_PADRAO, cause);
    }

    public EnfileiramentoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
