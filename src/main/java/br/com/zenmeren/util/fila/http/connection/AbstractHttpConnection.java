/*
 * Builds one pooled Apache HttpClient per instance from an HttpConfigConnection, with the
 * configured socket timeout and, when the config has one, a proxy. Every request goes out through
 * executeRequest on that shared client. Subclasses supply the Authorization value used by
 * multipart uploads and read the login response. login posts the config's JSON login entity to the
 * config URL and hands the response to tratarResponseLogin before closing it. Callers of
 * executePostForEntity and executeRequest own the returned response and must close it.
 */
package br.com.zenmeren.util.fila.http.connection;

import br.com.zenmeren.util.ProxyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public abstract class AbstractHttpConnection {

	private HttpConfigConnection config;
	private CloseableHttpClient client;
	
	public AbstractHttpConnection(HttpConfigConnection config) {
		super();
		this.config = config;
		
		// HttpClient reads the socket timeout in milliseconds; every request sent by this client
		// inherits this config.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(config.getTimeout()).setAuthenticationEnabled(true).build();
		HttpClientBuilder clientBuilder = HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager())
				.setDefaultRequestConfig(requestConfig);

		// The proxy is only set up when the config reports one; otherwise requests go direct.
		if (config.hasProxy()){
			ProxyUtils.setProxy(clientBuilder, true, config.getProxyUsername(), config.getProxyPassword(), config.getProxyUrl(), config.getProxyPort(), false, false);
		}

		// Built once here, so every request from this instance shares the same connection pool.
		this.client = clientBuilder.build();
	}
	
	public HttpConfigConnection getConfig() {
		return config;
	}
	
	public CloseableHttpResponse executePostForEntity(String url, File file, NameValuePair... pairs)
			throws IOException {
		// The file goes out as a single binary part named "file".
		HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", file).build();
		// Because an entity is set, RequestBuilder appends the pairs to the URL query string
		// instead of the body. headerAuthorization is called anew for each upload and may throw.
		HttpUriRequest request = RequestBuilder.post(url).setHeader(HttpHeaders.AUTHORIZATION, headerAuthorization()).addParameters(pairs).setEntity(entity).build();
		return executeRequest(request);
	}
	
	protected void login() throws IOException{
		
		HttpUriRequest request = RequestBuilder.post(getConfig().getUrl())
				.setCharset(StandardCharsets.UTF_8)
				.setHeader("Content-type", ContentType.APPLICATION_JSON.getMimeType())
				.setEntity(getConfig().loginEntity())
				.build();
		
		// try-with-resources closes the response right after tratarResponseLogin, so the subclass
		// must read the body inside that call. Its int result is ignored here.
		try (CloseableHttpResponse response = executeRequest(request);){
			tratarResponseLogin(response);
		}
	}
	
	public CloseableHttpResponse executeRequest(HttpUriRequest request) throws IOException{
		return client.execute(request);
	}
	
	/**
	 * Value placed in the Authorization header of each upload.
	 */
	protected abstract String  headerAuthorization() throws IOException;
	
	/**
	 * Receives the open login response; the response is closed after this returns.
	 */
	protected abstract int tratarResponseLogin(CloseableHttpResponse response) throws IOException ;
}
