/*
 * Not-found exception built on ErroException. The no-argument form uses the inherited
 * MSG_DEFAULT_NAOENCONTRADO message, and the others forward a message, a cause or both unchanged
 * to the parent.
 */
package br.com.zenmeren.util.exception;

public class NaoExisteSubDameException extends ErroException
{

    private static final long serialVersionUID = 5314705926961287888L;


    public NaoExisteSubDameException()
    {
        super(MSG_DEFAULT_NAOENCONTRADO);
    }


    public NaoExisteSubDameException(final String msg)
    {
        super(msg);
    }


    public NaoExisteSubDameException(final Exception e)
    {
        super(e);
    }


    public NaoExisteSubDameException(final String msg, final Exception e)
    {
        super(msg, e);
    }

}
