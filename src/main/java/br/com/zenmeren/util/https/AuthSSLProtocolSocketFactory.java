/*
 * Commons HttpClient socket factory whose sockets come from an SSLContext built from a PKCS12
 * client key store and an optional trust store, both read from URLs. Every createSocket variant
 * goes through getSSLContext, which builds the context once under the instance lock and then
 * reuses it, so the stores are read only when the first socket is requested.
 */
package br.com.zenmeren.util.https;

import br.com.zenmeren.util.SSLContextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * SecureProtocolSocketFactory do Commons Http Client que apresenta o certificado cliente de um key
 * store PKCS12 e confia na JVM e, se houver, num trust store proprio.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private final static Logger LOG = Logger.getLogger(AuthSSLProtocolSocketFactory.class);
	
	/**
	 * Only the key store has this fixed type. The trust store loads with the JVM's default key
	 * store type.
	 */
	private static final String KEY_STORE_DEFAULT_TYPE = "pkcs12";
	
	private final URL keystoreUrl;
	private final String keystorePassword;
	private final URL truststoreUrl;
	private final String truststorePassword;
	private SSLContext sslcontext;
	
	public AuthSSLProtocolSocketFactory(final URL keystoreUrl, final String keystorePassword, final URL truststoreUrl, final String truststorePassword) {
		this.keystoreUrl = keystoreUrl;
		this.keystorePassword = keystorePassword;
		this.truststoreUrl = truststoreUrl;
		this.truststorePassword = truststorePassword;
	}
	
	/**
	 * try-with-resources closes the URL stream even when load fails. A null password reaches load
	 * as a null char array.
	 */
	private static KeyStore carregar(URL url, String tipo, String senha) throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance(tipo);
		try (InputStream is = url.openStream()) {
			ks.load(is, senha != null ? senha.toCharArray() : null);
		}
		return ks;
	}
	
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			// A failure leaves sslcontext null, so the next socket request tries to load the
			// stores again.
			try {
				KeyStore keystore = carregar(keystoreUrl, KEY_STORE_DEFAULT_TYPE, keystorePassword);
				if (truststoreUrl == null) {
					sslcontext = SSLContextUtils.createSSLContext(keystore, keystorePassword);
				} else {
					sslcontext = SSLContextUtils.createSSLContext(keystore, keystorePassword,
							carregar(truststoreUrl, KeyStore.getDefaultType(), truststorePassword));
				}
			} catch (GeneralSecurityException e) {
				// Only security exceptions are logged and wrapped. An IOException from opening or
				// reading a store reaches the caller directly.
				LOG.error("Falha ao carregar o certificado " + keystoreUrl, e);
				throw new IOException(e);
			}
		}
		return sslcontext;
	}
	
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}
	
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// A null params or a timeout of 0 falls back to the four-argument overload, which takes no
		// connect timeout.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		// With a timeout of 5000 ms, an unconnected socket is created and bound to the local
		// address and port, and connect throws if it takes longer than 5000 ms.
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}
	
	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}
	
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
