/*
 * Unchecked exception that can also carry a due date for the certificate, read back through its
 * getter.
 */
package oobj.nfe.util.exception;

import java.util.Date;

public class CertificadoVencidoException extends RuntimeException {

	private final Date dataVencimentoCertificado;
	
	public CertificadoVencidoException(String message) {
		super(message);
		
		this.dataVencimentoCertificado = null;
	}

	public CertificadoVencidoException(String message, Date dataVencimento) {
		super(message);
		
		this.dataVencimentoCertificado = dataVencimento;
	}
	
	/**
	 * @return the dataVencimentoCertificado
	 */
	public Date getDataVencimentoCertificado() {
		// Null when the message-only constructor was used, so callers must check before using it.
		return dataVencimentoCertificado;
	}
	
}
