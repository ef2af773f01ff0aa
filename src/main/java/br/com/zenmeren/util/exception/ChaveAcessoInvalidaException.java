/*
 * Invalid-key exception that can carry the offending item. Only the two constructors taking an
 * item store it, so getItem returns null for every other form.
 */
package br.com.zenmeren.util.exception;

/**
 * The no-arg form has its own message; the item constructor appends the item to it.
 */
public class ChaveAcessoInvalidaException extends ErroException
{

    private static final long serialVersionUID = 925219005876649843L;

    private Object item = null;


    public ChaveAcessoInvalidaException()
    {
        super("Chave Acesso Invalida.");
    }


    public ChaveAcessoInvalidaException(final String msg)
    {
        super(msg);
    }


    public ChaveAcessoInvalidaException(final Object item)
    {
        // The item must be non-null here because toString is called on it to build the message.
        super("Chave Acesso Invalida: " + item.toString());
        this.item = item;
    }


    public ChaveAcessoInvalidaException(final String msg, final Object item)
    {
        // Here the message is used as given and the item is stored but not appended.
        super(msg);
        this.item = item;
    }


    public ChaveAcessoInvalidaException(final String msg, final Exception e)
    {
        super(msg, e);
    }


    public ChaveAcessoInvalidaException(final Exception e)
    {
        super(e);
    }


    public Object getItem()
    {
        return item;
    }

}
