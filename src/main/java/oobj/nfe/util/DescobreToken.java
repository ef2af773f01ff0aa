package oobj.nfe.util;

import br.com.zenmeren.util.ca.SimplePKCS11Manager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class DescobreToken {
	
	
	/**
	 * Opens a PKCS#11 token so the library and key access can be checked by hand.
	 */
	public static void main(String[] args) {
		
		String dll = "c:/windows/system32/ngp11v211.dll";
		// The first argument, if given, replaces the default library path.
		if(args != null && args.length > 0) {
			dll = args[0];
		}
		
		try {
			// abre o token do slot 1 e le a chave e o certificado do primeiro alias
			KeyStore ks = SimplePKCS11Manager.getInstance().getPKCS11KeyStore(1, "123", dll, true);
			// Throws NoSuchElementException if the token has no aliases.
			String alias = ks.aliases().nextElement();
			// The returned key and certificate are discarded; only a failure here matters.
			ks.getKey(alias, null);
			ks.getCertificate(alias);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
