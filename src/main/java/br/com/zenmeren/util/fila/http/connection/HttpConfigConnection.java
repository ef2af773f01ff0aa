package br.com.zenmeren.util.fila.http.connection;

import org.apache.http.HttpEntity;

/**
 * Settings read by AbstractHttpConnection: the server, its login body and the optional proxy.
 */
public interface HttpConfigConnection {

	String getUrl();

	/**
	 * Socket timeout in milliseconds.
	 */
	int getTimeout();

	boolean hasProxy();

	String getProxyUrl();

	int getProxyPort();

	String getProxyUsername();

	String getProxyPassword();

	/**
	 * The JSON body posted to the url to log in.
	 */
	HttpEntity loginEntity();
}
