/*
 * Gives one shared way to open the PKCS#11 keystore that belongs to a CNPJ. Building the instance
 * takes the PKCS11Manager instance and checks every provider name against the CNPJ in its
 * keystore's first certificate, so any mismatch or read failure stops creation with a
 * RuntimeException. getKeyStore then picks the provider by the CNPJ base without mask.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.UCpfCnpj;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CNPJPKCS11Manager {
	
	private static CNPJPKCS11Manager instance = null;
	private final PKCS11Manager manager;

	private CNPJPKCS11Manager(){
		manager = PKCS11Manager.getInstance();
		validarProviders();
	}

	private void validarProviders(){
		String[] names= manager.getProviderNames();
		for (int i = 0; i < names.length; i++) {
			try {
				KeyStore ks = manager.getPKCS11KeyStore(names[i]);
				// Only the first alias is checked; an empty keystore makes nextElement throw
				// NoSuchElementException.
				String alias = ks.aliases().nextElement();
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				Extrator extrator = new Extrator(cert);
				String cnpj = extrator.getEDadosCertificado().getCnpj();
				// The provider name must be a prefix of the certificate's CNPJ, e.g. provider
				// "11222333" accepts a CNPJ beginning "11222333".
				if(!cnpj.startsWith(names[i]))
					throw new RuntimeException(String.format("O provider PKCS11 com nome %s contem o certificado com cnpj %s",names[i],cnpj));
				
			} catch (GeneralSecurityException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		}
	}

	public static void main(String[] args) throws GeneralSecurityException, IOException {
		KeyStore ks = CNPJPKCS11Manager.getInstance().getKeyStore(new UCpfCnpj("11222333"));
		String alias = ks.aliases().nextElement();
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias,null);
		System.out.println(privateKey);
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		System.out.println(cert);
		
	}
	
	public KeyStore getKeyStore(UCpfCnpj cnpj) throws GeneralSecurityException, IOException{
		// The unmasked CNPJ base is the lookup key, so it must equal a provider name that passed
		// validation.
		return manager.getPKCS11KeyStore(cnpj.getCnpjBase().getNoMask());
	}

	public static CNPJPKCS11Manager getInstance(){
		// The first call builds the instance and runs validation, so provider mismatches surface
		// here as a RuntimeException.
		if(instance == null){
			synchronized (CNPJPKCS11Manager.class) {
				if(instance == null)
					instance = new CNPJPKCS11Manager();
			}
		}
		return instance;
	}
}
