/*
 * Builds trust managers with TrustManagerFactory, the same way KeyManagerUtils builds key
 * managers. getTrustManagers pairs the JVM's default trust manager with one built from the
 * supplied trust keystore and wraps both in a CompositeX509TrustManager, JVM first.
 */
package br.com.zenmeren.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerUtils {
	
	public static final String DEFAULT_ALGORITM = "SunX509";

	//Trusts every certificate without any check
	private static final TrustManager[] ACCEPT_ALL_TRUST_MANAGERS = 
			new TrustManager[] {
					new X509TrustManager() {

 						@Override
						public void checkClientTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
							// do nothing
							
						}

						@Override
						public void checkServerTrusted(X509Certificate[] chain, String authType)
								throws CertificateException {
							// do nothing
							
						}

						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}
 
					}
			};
	
	private TrustManagerUtils() {
	}

	public static TrustManager[] getTrustManagers(KeyStore trustKeystore)
			throws NoSuchAlgorithmException, KeyStoreException {

		// DEFAULT_ALGORITM applies only to the supplied keystore; the JVM manager uses the
		// factory's default algorithm.
		return getTrustManagers(DEFAULT_ALGORITM, trustKeystore);
	}

	public static TrustManager[] getTrustManagers(String algorithm, KeyStore trustKeystore)
			throws NoSuchAlgorithmException, KeyStoreException {

		TrustManager customTrustManager = getCustomTrustManager(algorithm, trustKeystore);

		TrustManager jvmTrustManager = getJvmTrustManager();

		// ImmutableList.of throws NullPointerException if either manager is null, which happens
		// when a factory yields no X509TrustManager.
		return new TrustManager[] { new CompositeX509TrustManager(ImmutableList.of(jvmTrustManager, customTrustManager)) };
	}

	public static TrustManager getCustomTrustManager(String algorithm, KeyStore trustKeystore)
			throws NoSuchAlgorithmException, KeyStoreException {

		return getTrustManager(algorithm, trustKeystore);
	}

	public static TrustManager getJvmTrustManager() throws NoSuchAlgorithmException, KeyStoreException {

		// With a null keystore, the factory uses the provider's default trust material.
		return getTrustManager(TrustManagerFactory.getDefaultAlgorithm(), null);
	}

	public static TrustManager getTrustManager(String algorithm, KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {
		
		TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);

		// A KeyStoreException from init propagates to the caller.
		factory.init(keystore);

		// Returns the first X509TrustManager the factory produced, or null if it produced none.
		return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getTrustManagers()),
				X509TrustManager.class), null);
	}

	public static TrustManager[] getAcceptAllTrustManager() {
		return ACCEPT_ALL_TRUST_MANAGERS;
	}
	
}
