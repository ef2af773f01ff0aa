/*
 * Configures an HTTP proxy on either a CustomHttpClient (commons-httpclient 3) or an
 * HttpClientBuilder (HttpClient 4). Each flag-taking setProxy picks NT or username/password
 * credentials from proxyNtlm. The credential-taking setProxy overload then sets the proxy host and
 * port and registers the credentials when authentication is requested. When asked, it also sends a
 * precomputed Basic Proxy-Authorization header with every request, so the client does not wait for
 * a proxy challenge.
 */
package br.com.zenmeren.util;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;

public class ProxyUtils {
	
	protected static final String PROXY_AUTH_HEADER = "Proxy-Authorization";

	private static final String PROXY_AUTH_PREFIX_VALUE = "Basic ";
	/**
	 * Overwritten by each flag-taking setProxy call and only passed on to the credential helpers;
	 * one value is shared by every caller of this class.
	 */
	private static boolean proxyForcarHeader = false;
	private static final String DOMAIN_DEFAULT = "SA";
	
	private ProxyUtils() {
		
	}

	public static void setProxy(CustomHttpClient client, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort,
			boolean proxyNtlm, boolean forcarHeader) {

		proxyForcarHeader = forcarHeader;
		
		if (proxyNtlm)
			setProxyNTCredentials(client, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, proxyForcarHeader);
		else
			setProxyBasic(client, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, proxyForcarHeader);
	}
	
	@SuppressWarnings("deprecation")
	public static void setProxyBasic(CustomHttpClient client, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, boolean forceProxyAuthHeader) {
		setProxy(client, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, new UsernamePasswordCredentials(userProxy, passProxy), forceProxyAuthHeader);
	}

	@SuppressWarnings("deprecation")
	public static void setProxyNTCredentials(CustomHttpClient client, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, boolean forceProxyAuthHeader) {
		// The proxy host is passed as the NTCredentials workstation, and the domain is always
		// DOMAIN_DEFAULT.
		setProxy(client, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, new NTCredentials(userProxy, passProxy, proxyHost, DOMAIN_DEFAULT), forceProxyAuthHeader);
	}

	@SuppressWarnings("deprecation")
	public static void setProxy(CustomHttpClient client, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, Credentials credentials, boolean forceProxyAuthHeader) {
		client.getHostConfiguration().setProxy(proxyHost, proxyPort);
		
		// The scope covers any host and port, so the credentials are offered to whichever proxy
		// challenges. The helpers above always pass non-null credentials, so through them only
		// isProxyAutenticado decides.
		if (isProxyAutenticado && credentials != null)
			client.getState().setProxyCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), credentials);
		
		if (forceProxyAuthHeader) {
			// Orders the schemes the client prefers when a proxy offers several: Basic first, then
			// NTLM, then Digest.
			List<String> authPrefs = new ArrayList<String>(3);
			authPrefs.add("Basic");
			authPrefs.add("NTLM");
			authPrefs.add("Digest");
			client.getParams().setParameter("http.auth.scheme-priority", authPrefs);
			// Stored in the client's header map, so CustomHttpClient adds it to each method it
			// runs. The value is always Basic, even when NTCredentials were chosen.
			client.setHeader(PROXY_AUTH_HEADER, generateProxyHeaderValue(userProxy, passProxy));
		}
	}
	
	public static void setProxy(HttpClientBuilder clientBuilder, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPortr,
			boolean proxyNtlm, boolean forcarHeader) {

		proxyForcarHeader = forcarHeader;
		
		if (proxyNtlm)
			setProxyNTCredentials(clientBuilder, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPortr, proxyForcarHeader);
		else
			setProxyBasic(clientBuilder, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPortr, proxyForcarHeader);
	}

	public static void setProxyBasic(HttpClientBuilder clientBuilder, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, boolean forceProxyAuthHeader) {
		setProxy(clientBuilder, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, new org.apache.http.auth.UsernamePasswordCredentials(userProxy, passProxy), forceProxyAuthHeader);
	}

	public static void setProxyNTCredentials(HttpClientBuilder clientBuilder, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, boolean forceProxyAuthHeader) {
		// Takes the same NTCredentials arguments as the commons-httpclient variant, using the
		// HttpClient 4 class.
		setProxy(clientBuilder, isProxyAutenticado, userProxy, passProxy, proxyHost, proxyPort, new org.apache.http.auth.NTCredentials(userProxy, passProxy, proxyHost, DOMAIN_DEFAULT), forceProxyAuthHeader);
	}

	public static void setProxy(HttpClientBuilder clientBuilder, boolean isProxyAutenticado, String userProxy, String passProxy, String proxyHost, int proxyPort, org.apache.http.auth.Credentials credentials, boolean forceProxyAuthHeader) {
		HttpHost proxy = new HttpHost (proxyHost, proxyPort); 
		clientBuilder.setProxy(proxy);
		
		// Unlike the commons-httpclient variant, a blank user or password skips credentials
		// entirely, and the scope is limited to this proxy's host and port.
		if (isProxyAutenticado && StringUtils.isNotBlank(userProxy) && StringUtils.isNotBlank(passProxy)) {
		    CredentialsProvider credsProvider = new BasicCredentialsProvider();
		    credsProvider.setCredentials(new org.apache.http.auth.AuthScope(proxy), credentials);
		    clientBuilder.setDefaultCredentialsProvider(credsProvider);
		}
		
		if (forceProxyAuthHeader) {
			ArrayList<Header> headers = new ArrayList<Header>();
			headers.add(new BasicHeader(PROXY_AUTH_HEADER, generateProxyHeaderValue(userProxy, passProxy)));
			// setDefaultHeaders replaces any default header list set earlier on this builder with
			// this one-header list.
			clientBuilder.setDefaultHeaders(headers);
		}
	}
	
	protected static String generateProxyHeaderValue(String user, String password) {
		// Builds "Basic " plus the Base64 of "user:password"; for user "u" and password "p" the
		// result is "Basic dTpw". A null user or password enters the text as "null".
		return PROXY_AUTH_PREFIX_VALUE + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
	}
	
}
