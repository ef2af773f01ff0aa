/*
 * Builds SSLContext instances from key and trust managers. The keystore-based overloads take a
 * composite key manager from KeyManagerUtils. For trust they use either the JVM's default trust
 * manager alone or a composite of it with a given trust keystore from TrustManagerUtils. Every
 * path ends in the three-argument createSSLContext.
 */
package br.com.zenmeren.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class SSLContextUtils {

	public static final String SSL = "SSL";
	public static final String TLS = "TLS";
	public static final String TLSV1 = "TLSv1";
	public static final String TLSV12 = "TLSv1.2";

	private SSLContextUtils() {
	}

	public static SSLContext createSSLContext(KeyStore keystore, String keystorePass)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		// The null protocol is turned into TLS further down.
		return createSSLContext(null, keystore, keystorePass);
	}

	public static SSLContext createSSLContext(String protocol, KeyStore keystore, String keystorePass)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		KeyManager[] keyManagers = KeyManagerUtils.getKeyManagers(keystore, keystorePass);
		
		// Only the JVM's default trust manager is used here; the four-argument overload is the one
		// that also involves a trust keystore.
		TrustManager[] trustManagers = new TrustManager[] { TrustManagerUtils.getJvmTrustManager() };
		
		return createSSLContext(protocol, keyManagers, trustManagers);
	}

	public static SSLContext createSSLContext(String protocol, KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {

		// Falls back to TLS when protocol is null; an unknown protocol name makes getInstance
		// throw NoSuchAlgorithmException.
		SSLContext context = SSLContext.getInstance(protocol == null ? TLS : protocol);
		// Each context gets its own new SecureRandom.
		context.init(keyManagers, trustManagers, new SecureRandom());
		return context;
	}

	public static SSLContext createSSLContext(KeyStore keystore, String keystorePass, KeyStore trustKeystore)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		return createSSLContext(null, keystore, keystorePass, trustKeystore);
	}

	public static SSLContext createSSLContext(String protocol, KeyStore keystore, String keystorePass, KeyStore trustKeystore)
			throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

		KeyManager[] keyManagers = KeyManagerUtils.getKeyManagers(keystore, keystorePass);
		
		TrustManager[] trustManagers = TrustManagerUtils.getTrustManagers(trustKeystore);
		
		return createSSLContext(protocol, keyManagers, trustManagers);
	}

	public static SSLContext createSSLContext(KeyManager[] keyManagers, TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {

		// Gives the same result as passing a null protocol.
		return createSSLContext(TLS, keyManagers, trustManagers);
		
	}

}
