package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreRecover;
import br.com.zenmeren.xml.sign.IPrivateKeyRecover;
import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Enumeration;

/**
 * Reads the private key from the key store that IKeyStoreRecover returns for the same data.
 */
public class PrivateKeyRecoverImpl implements IPrivateKeyRecover
{
	private final IKeyStoreRecover keyStoreRecover;

	/**
	 * Construtor
	 *
	 * @param keyStoreRecover recuperador do KeyStore
	 */
	public PrivateKeyRecoverImpl(final IKeyStoreRecover keyStoreRecover)
	{
		super();

		this.keyStoreRecover = keyStoreRecover;
	}

	/**
	 * @see br.com.zenmeren.xml.sign.IPrivateKeyRecover#load(br.com.zenmeren.xml.sign.IKeyStoreData)
	 */
	@Override
	public KeyStore.PrivateKeyEntry load(final IKeyStoreData keystoreData)
			throws PrivateKeyRecoverException
	{
		try
		{
			final KeyStore keystore = this.keyStoreRecover.load(keystoreData);
			// The key entry is opened with the same password as the store.
			return this.loadPrivateKey(keystore, keystoreData.getPassword());
		}
		catch (final Exception e)
		{
			// Every failure, including a failed store load, reaches callers as
			// PrivateKeyRecoverException.
			throw new PrivateKeyRecoverException(e.getMessage(), e);
		}
	}

	/**
	 * Recupera a chave privada de acordo com as caracteristicas do parametro
	 * KeyStore
	 * 
	 * @param keyStore KeyStore certificado que sera recuperado
	 * @param password Senha de descriptografia do tipo PasswordProtection
	 * @return Privatekey chave privada de descriptografia
	 */
	public KeyStore.PrivateKeyEntry loadPrivateKey(final KeyStore keyStore, final String password)
			throws
			KeyStoreException,
			NoSuchAlgorithmException,
			UnrecoverableEntryException
	{
		// Only the first key entry is returned; the result is null when the store has none.
		KeyStore.PrivateKeyEntry privateKeyEntry = null;
		final Enumeration<String> aliasesEnum = keyStore.aliases();

		while (aliasesEnum.hasMoreElements())
		{
			final String alias = aliasesEnum.nextElement();
			if (keyStore.isKeyEntry(alias))
			{
				// The password must not be null.
				final KeyStore.PasswordProtection pass = new KeyStore.PasswordProtection(password.toCharArray());
				privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, pass);
				break;
			}
		}
		return privateKeyEntry;
	}
}
