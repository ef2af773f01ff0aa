/*
 * Callback that handles one mail part and may throw any exception.
 */
package br.com.zenmeren.util.email;

import javax.mail.Part;

public interface ProcessEmail {

	public abstract void process(Part message) throws Exception;

}
