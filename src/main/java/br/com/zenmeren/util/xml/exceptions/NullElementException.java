/*
 * Unchecked NullPointerException subtype, with or without a message, adding no state.
 */
package br.com.zenmeren.util.xml.exceptions;

public class NullElementException extends NullPointerException {

	public NullElementException() {
	}

	public NullElementException(String msg) {
		super(msg);
	}
	
}
