/*
 * Checked exception offering the usual four constructor forms, so callers must catch or declare
 * it. The fixed serialVersionUID pins its serialized form.
 */
package br.com.zenmeren.util.fila.exception;

public class ReenfileirarException extends Exception {

	private static final long serialVersionUID = 3856765901862923023L;

	public ReenfileirarException() {
	}

	public ReenfileirarException(String mensagem, Throwable exception) {
		super(mensagem, exception);
	}

	public ReenfileirarException(String mensagem) {
		super(mensagem);
	}

	public ReenfileirarException(Throwable exception) {
		super(exception);
	}
}
