/*
 * A message-only SevenZipException subtype that callers can catch separately from its parent.
 */
package br.com.zenmeren.util.exception;

import net.sf.sevenzipjbinding.SevenZipException;

public class Rar5Exception extends SevenZipException {
	private static final long serialVersionUID = 3316904646966097017L;

	public Rar5Exception(String message) {
		super(message);
	}
}
