/*
 * Not-found exception built on ErroException. The no-argument form uses the inherited
 * MSG_DEFAULT_NAOENCONTRADO message, and the others pass a message, a cause or both straight to
 * the parent.
 */
package br.com.zenmeren.util.exception;

public class NaoExisteDameException extends ErroException
{

    private static final long serialVersionUID = -5020974841031435701L;


    public NaoExisteDameException()
    {
        super(MSG_DEFAULT_NAOENCONTRADO);
    }


    public NaoExisteDameException(final String msg)
    {
        super(msg);
    }


    public NaoExisteDameException(final Exception e)
    {
        super(e);
    }


    public NaoExisteDameException(final String msg, final Exception e)
    {
        super(msg, e);
    }

}
