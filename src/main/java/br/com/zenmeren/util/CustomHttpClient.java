/*
 * Subclasses HttpClient to keep a map of extra request headers and add them to each method passed
 * through this three-argument executeMethod before handing it to the parent. Setting the same
 * header name again replaces its stored value.
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

@SuppressWarnings("deprecation")
public class CustomHttpClient extends HttpClient {
	
	private final Map<String, String> headers;
	
	public CustomHttpClient() {
		super();
		headers = new HashMap<>();
	}

	public CustomHttpClient(HttpConnectionManager httpConnectionManager) {
		super(httpConnectionManager);
		headers = new HashMap<>();
	}
	
	public void setHeader(String header, String value) {
		headers.put(header, value);
	}
	
	public Map<String, String> getHeaders() {
		// Returns a copy, so changes the caller makes do not alter the stored headers.
		return new HashMap<>(headers);
	}
	
	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException {
		// addRequestHeader appends, so running the same method object twice adds each stored
		// header a second time.
		headers.forEach((key,value) -> method.addRequestHeader(key,value));
		return super.executeMethod(hostconfig, method, state);
	}

}
