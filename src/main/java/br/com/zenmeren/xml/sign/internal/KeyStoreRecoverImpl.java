package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.hsm.dinamo.DinamoHsmKeystoreType;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.xml.sign.IKeyStoreData;
import br.com.zenmeren.xml.sign.IKeyStoreData.KeyStoreType;
import br.com.zenmeren.xml.sign.IKeyStoreRecover;
import br.com.zenmeren.xml.sign.support.KeyStoreRecoverException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe responsavel por fazer a recuperacao do KeyStore
 */
public class KeyStoreRecoverImpl implements IKeyStoreRecover
{
	/**
	 * Shared by all instances and keyed only by alias. A later call with the same alias returns
	 * the stored KeyStore whatever type, password or bytes it carries.
	 */
	private static final Map<String, KeyStore> KEYSTORES = Collections.synchronizedMap(new HashMap<>());
	private static final String PKCS11_NAME_PREFIX = "SLOT";

	/**
	 * @see br.com.zenmeren.xml.sign.IKeyStoreRecover#load(br.com.zenmeren.xml.sign.IKeyStoreData)
	 */
	@Override
	public KeyStore load(final IKeyStoreData ksd)
		throws KeyStoreRecoverException
	{
		try
		{
			final String alias = ksd.getAlias();
			KeyStore ks = KEYSTORES.get(alias);
			
			// The store is cached only after loading and validation succeed, so a failed load is
			// tried again on the next call.
			if (ks == null)
			{
				ks = this.loadKeyStore(ksd);
				KEYSTORES.put(alias, ks);
			}
			
			return ks;
		}
		catch (final Exception e)
		{
			// Any failure, runtime exceptions included, reaches callers as
			// KeyStoreRecoverException with the same message.
			throw new KeyStoreRecoverException(e.getMessage(), e);
		}
	}

	/**
	 * Gera uma instancia de java.security.KeyStore a partir do modelo de dado
	 * KeyStoreData
	 * 
	 * @param keystoreData Dados do keystore que ira ser carregado
	 * @return KeyStore carregado e com os certificados validados
	 * @throws KeyStoreException Se o tipo do keystore nao for valido.
	 * @throws IOException Se ocorrer erros de leitura do arquivo do keystore.
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 */
	public KeyStore loadKeyStore(final IKeyStoreData keystoreData)
		throws
			KeyStoreException,
			IOException,
			NoSuchAlgorithmException,
			CertificateException
	{
		final KeyStoreType keystoreType = keystoreData.getType();
		final String keystorePass = keystoreData.getPassword();
		
		KeyStore ks = null;
		
		// JKS uses the same byte path; only the type name passed to KeyStore.getInstance differs.
		if (keystoreType.isPKCS12() || keystoreType.isJKS())
		{
			final byte[] bytes = keystoreData.getBytes();			
			ks = this.loadPkcs12Keystore(bytes, keystoreType, keystorePass);			
		}
		else if (keystoreType.isPKCS11())
		{
			final Integer slot = keystoreData.getSlot();
			final String library = keystoreData.getLibrary();
			ks = this.loadPkcs11Keystore(keystoreType, keystorePass, slot, library);
		}
		else if (keystoreType.isHSM())
		{
			// Mesmo caminho do HSM no AssinaturaXML: keystore TACCON do provider informado ("ND"),
			// aberto com a chave "usuario:senha@host".
			ks = KeyStore.getInstance(DinamoHsmKeystoreType.TACCON.getKeystoreType(),
					Security.getProvider(keystoreData.getProvider()));
			ks.load(null, String.format("%s:%s@%s", keystoreData.getUser(), keystorePass, keystoreData.getHost())
					.toCharArray());
		}

		// Valida o prazo de validade dos certificados do KeyStore
		try
		{
			this.keyStoreIsValid(ks);
			return ks;
		}
		catch (final CertificateExpiredException ct)
		{
			// The exception is rebuilt so the message names the key store alias.
			throw new CertificateExpiredException(
					String.format("Certificate %s Expired: %s", keystoreData.getAlias(), ct.getMessage()));
		}
		catch (final CertificateNotYetValidException cnyv)
		{
			throw new CertificateNotYetValidException(
					String.format("Certificate %s NotYetValid: %s", keystoreData.getAlias(), cnyv.getMessage()));								
		}
	}
	
	/**
	 * Gera KeyStore de um array de byte para um KeyStore java.security.KeyStore.
	 *
	 * @param keyStoreByteArray byte[] original do KeyStore.
	 * @param keystoreType IKeyStoreData.KeyStoreType tipo de KeyStore do arquivo
	 * @param password Senha de proteção para o KeyStore.
	 *
	 * @return KeyStore KeyStore carregado do tipo do arquivo
	 *
	 * @throws KeyStoreException Se o tipo de cadeia nao for valida.
	 * @throws NoSuchAlgorithmException Retornado se o algoritmo de integridade do
	 *             armazenamento de chaves nao puder ser verificado.
	 * @throws CertificateException Se qualquer certificado no armazenamento de
	 *             chaves nao puder ser carregado
	 * @throws IOException Se ocorrer erros de leitura do arquivo do keystore.
	 */
	protected KeyStore loadPkcs12Keystore(final byte[] keyStoreByteArray, final IKeyStoreData.KeyStoreType keystoreType,
			final String password) throws
					KeyStoreException,
					NoSuchAlgorithmException,
					CertificateException,
					IOException
	{
		try (final InputStream is = new ByteArrayInputStream(keyStoreByteArray))
		{
			return this.loadPkcs12Keystore(is, keystoreType, password);
		}
	}

	/**
	 * Gera KeyStore de um PKCS#11.
	 *
	 * @param keystoreType IKeyStoreData.KeyStoreType tipo de KeyStore do PKCS11
	 * @param password Senha de protecao para o KeyStore.
	 * @param slot Slot
	 * @param libraryPath Caminho da library
	 *
	 * @return KeyStore KeyStore carregado do tipo do arquivo no PKCS11.
	 *
	 * @throws KeyStoreException Se o tipo de cadeia nao for valida.
	 * @throws NoSuchAlgorithmException Retornado se o algoritmo de integridade do
	 *             armazenamento de chaves nao puder ser verificado.
	 * @throws CertificateException
	 * @throws IOException Se ocorrer erros de leitura do arquivo do keystore.
	 */
	protected KeyStore loadPkcs11Keystore(
			final IKeyStoreData.KeyStoreType keystoreType,
			final String password,
			final Integer slot, final String libraryPath)
					throws
					KeyStoreException,
					IOException,
					NoSuchAlgorithmException,
					CertificateException
	{
		KeyStore ks;
		// Adiciona Provider
		if (!this.existeProviderSunPKCS11(slot))
		{
			// Provider names are "SunPKCS11-" plus the name in the config, which buildPkcs11Cfg
			// sets to "SLOT" plus the slot; slot 2 gives "SunPKCS11-SLOT2". One provider is
			// registered per slot and reused by later loads.
			final Provider sunPkcs11Provider = this.buildPkcs11Provider(slot, libraryPath);

			// Adiciona nova instancia do SunPKCS11
			Security.addProvider(sunPkcs11Provider);
		}

		// A null stream is how a PKCS11 store is opened: the password acts as the token PIN, and
		// the entries come from the slot's own provider.
		ks = KeyStore.getInstance(keystoreType.getValue(),
				Security.getProvider("SunPKCS11-" + nomeProvider(slot)));
		ks.load(null, password.toCharArray());
		return ks;
	}

	/**
	 * Verifica se os certificados do KeyStore estao validos
	 *
	 * @param ks KeyStore KeyStore que sera validado
	 * @throws KeyStoreException
	 * @throws CertificateExpiredException
	 * @throws CertificateNotYetValidException
	 */
	protected void keyStoreIsValid(final KeyStore ks)
			throws
					KeyStoreException,
					CertificateExpiredException,
					CertificateNotYetValidException
	{
		// Every certificate must be within its validity period right now. Entries without a
		// certificate are skipped, and the first certificate out of range stops the check.
		X509Certificate cert;
		final Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements())
		{
			final String alias = aliases.nextElement();
			cert = (X509Certificate) ks.getCertificate(alias);

			if (cert != null)
			{
				cert.checkValidity();
			}
		}
	}

	/**
	 * Gera KeyStore de um arquivo.
	 *
	 * @param is InputStream arquin  input stream do arquivo
	 *
	 * @param password Senha de proteção para o KeyStore.
	 *
	 * @return KeyStore KeyStore carregado do tipo do arquivo
	 *
	 * @throws KeyStoreException Se o tipo de cadeia nao for válida.
	 * @throws NoSuchAlgorithmException Retornado se o algoritmo de integridade do
	 *             armazenamento de chaves nao puder ser verificado.
	 * @throws CertificateException
	 * @throws IOException Se ocorrer erros de leitura do arquivo do keystore.
	 */
	protected KeyStore loadPkcs12Keystore(final InputStream is, final IKeyStoreData.KeyStoreType keystoreType,
			final String password)
					throws
					KeyStoreException,
					IOException,
					NoSuchAlgorithmException,
					CertificateException
	{
		return this.loadKeyStore(is, keystoreType, password);
	}

	/**
	 * Verifica se o provider SunPKCS11 do slot ja esta registrado
	 *
	 * @param slot Slot do PKCS11
	 * @return true se o provider ja existir
	 */
	private boolean existeProviderSunPKCS11(final Integer slot)
	{
		final Provider[] providers = Security.getProviders();

		for (final Provider p : providers)
		{
			// Must match the name that buildPkcs11Cfg writes for the same slot. Otherwise a new
			// provider is built on every load.
			if (p.getName().equals("SunPKCS11-" + nomeProvider(slot)))
				return true;
		}
		return false;
	}

	/**
	 * Instancia um novo provider para o PKCS11
	 * 
	 * @param slot Slot do PKCS11
	 * @param libraryPath Caminho completo da library do PKCS11
	 * @return Provider novo provider para ser adicionado
	 * @throws IOException
	 */
	protected Provider buildPkcs11Provider(final Integer slot, final String libraryPath)
			throws IOException
	{

		final InputStream cfg = this.buildPkcs11Cfg(slot, libraryPath);
		return this.buildPkcs11Provider(cfg);
	}

	//Cria Keystore de um arquivo
	private KeyStore loadKeyStore(final InputStream is, final IKeyStoreData.KeyStoreType keystoreType,
			final String password)
					throws
					KeyStoreException,
					IOException,
					NoSuchAlgorithmException,
					CertificateException
	{
		final KeyStore ks = KeyStore.getInstance(keystoreType.getValue());
		// The password must not be null.
		ks.load(is, password.toCharArray());
		return ks;
	}

	/**
	 * Build Provider from Java Configuration
	 */
	protected Provider buildPkcs11Provider(final InputStream cfg) throws IOException
	{
		return Security.getProvider("SunPKCS11").configure("--" + new String(cfg.readAllBytes(), StandardCharsets.UTF_8));
	}

	// Transforma Template do PKCS11 CFG em InputStream

	private InputStream buildPkcs11Cfg(final Integer slot, final String libraryPath)
			throws IOException
	{
		// The template is read from pkcs11.cfg at the classpath root (also inside a jar); without
		// it no provider can be built.
		final String template = Arquivo.lerResourceRelativoClasspathString("pkcs11.cfg");

		// A null slot becomes an empty string, and so does a blank library path. With slot 1 the
		// template gets "1" for $slot and "SLOT1" for $name.
		final String slotTemp = slot != null ? slot.toString() : "";
		final String cfg = template.replace("$slot", slotTemp)
				.replace("$library", StringUtils.isNotBlank(libraryPath) ? libraryPath : "")
				.replace("$name", nomeProvider(slot));

		return new ByteArrayInputStream(cfg.getBytes(StandardCharsets.UTF_8));
	}

	// The $name written to pkcs11.cfg for the slot; the provider is then named "SunPKCS11-" plus it.
	private static String nomeProvider(final Integer slot)
	{
		return KeyStoreRecoverImpl.PKCS11_NAME_PREFIX + (slot != null ? slot.toString() : "");
	}

	public Key loadPublicKey(final KeyStore keyStore) throws KeyStoreException
	{
		Key retorno = null;

		// Returns the public key of the certificate on the first key entry found, or null when the
		// store has no key entry.
		final Enumeration<String> aliasesEnum = keyStore.aliases();
		while (aliasesEnum.hasMoreElements())
		{
			final String alias = aliasesEnum.nextElement();
			if (keyStore.isKeyEntry(alias))
			{
				final java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
				retorno = certificate.getPublicKey();
				break;
			}
		}
		return retorno;
	}

	public X509Certificate getX509Certificate(final String keyStorePath, final KeyStoreType keyStoreType,
			final String keyStorePassword)
					throws
					KeyStoreException,
					NoSuchAlgorithmException,
					CertificateException,
					IOException
	{

		// Checked before the file is opened.
		if (keyStoreType == null)
		{
			throw new IllegalArgumentException("Parametro keyStoreType eh obrigatorio");
		}

		final KeyStore ks = this.loadPkcs12Keystore(keyStorePath, keyStoreType, keyStorePassword);
		// Only the first alias is read; an empty store makes nextElement throw
		// NoSuchElementException.
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	protected KeyStore loadPkcs12Keystore(final String keyStorePath, final KeyStoreType keystoreType,
			final String password) throws
					KeyStoreException,
					NoSuchAlgorithmException,
					CertificateException,
					IOException
	{
		try (final InputStream is = new FileInputStream(keyStorePath))
		{
			return this.loadPkcs12Keystore(is, keystoreType, password);
		}
	}
}
