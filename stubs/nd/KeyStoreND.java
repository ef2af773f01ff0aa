/*
 * Stand-in for the key store of the HSM vendor's provider "ND" (see ProvedorND): the HSM's
 * objects are read from the PKCS12 file named by the system property "nd.pkcs12". The access key
 * given to load is "usuario:senha@host"; the senha opens the file and its keys. Read only.
 */
package nd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class KeyStoreND extends KeyStoreSpi {

	private KeyStore objetos;
	private char[] senha;

	@Override
	public void engineLoad(InputStream stream, char[] chaveAcesso)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		String chave = chaveAcesso == null ? "" : new String(chaveAcesso);
		int doisPontos = chave.indexOf(':');
		int arroba = chave.lastIndexOf('@');
		if (doisPontos < 0 || arroba < doisPontos) {
			throw new IOException("Chave de acesso ao HSM invalida (esperado usuario:senha@host)");
		}
		String arquivo = System.getProperty("nd.pkcs12");
		if (arquivo == null) {
			throw new IOException("Propriedade nd.pkcs12 nao definida");
		}
		this.senha = chave.substring(doisPontos + 1, arroba).toCharArray();
		try (InputStream is = new FileInputStream(arquivo)) {
			this.objetos = KeyStore.getInstance("PKCS12");
			this.objetos.load(is, this.senha);
		} catch (KeyStoreException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return objetos.getKey(alias, senha);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return objetos.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		try {
			return objetos.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		try {
			return objetos.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Enumeration<String> engineAliases() {
		try {
			return objetos.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		try {
			return objetos.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int engineSize() {
		try {
			return objetos.size();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		try {
			return objetos.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		try {
			return objetos.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return objetos.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Somente leitura");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("Somente leitura");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("Somente leitura");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("Somente leitura");
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws IOException {
		throw new IOException("Somente leitura");
	}
}
