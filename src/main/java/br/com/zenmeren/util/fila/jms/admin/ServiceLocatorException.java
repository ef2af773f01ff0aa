/*
 * Checked exception for service-locator lookup failures; it builds on NestableException, so it can
 * carry a message, a cause or both, and each constructor passes its arguments straight up.
 */
package br.com.zenmeren.util.fila.jms.admin;

import org.apache.commons.lang.exception.NestableException;

public class ServiceLocatorException extends NestableException {
	private static final long serialVersionUID = -3345265330811466807L;
	
	public ServiceLocatorException() {
		super();
	}
	
	public ServiceLocatorException(String message) {
		super(message);
	}
	
	public ServiceLocatorException(String message, Throwable exception) {
		super(message,exception);
	}
	
	public ServiceLocatorException(Exception exception) {
		super(exception);
	}
}
