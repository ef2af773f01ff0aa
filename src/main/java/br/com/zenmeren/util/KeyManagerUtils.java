/*
 * Builds key managers with KeyManagerFactory. getKeyManagers pairs the JVM's default key manager
 * with one built from the supplied keystore and wraps both in a CompositeX509KeyManager, JVM
 * first, so the default key material wins any alias lookup that both can answer.
 */
package br.com.zenmeren.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

public final class KeyManagerUtils {

	public static final String DEFAULT_ALGORITM = "SunX509";

	private KeyManagerUtils() {
	}

	public static KeyManager[] getKeyManagers(KeyStore keystore, String password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

		// DEFAULT_ALGORITM applies only to the supplied keystore; the JVM manager always uses the
		// factory's default algorithm.
		return getKeyManagers(DEFAULT_ALGORITM, keystore, password);
	}

	public static KeyManager[] getKeyManagers(String algorithm, KeyStore keystore, String password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

		KeyManager customKeyManager = getCustomKeyManager(algorithm, keystore, password);

		KeyManager jvmKeyManager = getJvmKeyManager();

		// ImmutableList.of throws NullPointerException if either manager is null, which happens
		// when a factory yields no X509KeyManager.
		return new KeyManager[] { new CompositeX509KeyManager(ImmutableList.of(jvmKeyManager, customKeyManager)) };
	}

	public static KeyManager getCustomKeyManager(String algorithm, KeyStore keystore, String password)
			throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

		// A null password throws NullPointerException here, before any factory is created.
		return getKeyManager(algorithm, keystore, password.toCharArray());
	}

	public static KeyManager getJvmKeyManager() throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {

		// With a null keystore and password, the factory falls back to the provider's default key
		// material.
		return getKeyManager(KeyManagerFactory.getDefaultAlgorithm(), null, null);
	}

	public static KeyManager getKeyManager(String algorithm, KeyStore ks, char [] keyPass)
			throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException {
		
		KeyManagerFactory factory =	KeyManagerFactory.getInstance(algorithm);

		factory.init(ks, keyPass);

		// Returns the first X509KeyManager the factory produced, or null if it produced none.
		return Iterables.getFirst(Iterables.filter(Arrays.asList(factory.getKeyManagers()),
				X509KeyManager.class), null);
		
	}
	
}
