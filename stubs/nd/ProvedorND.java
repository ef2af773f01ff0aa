/*
 * Stand-in for the HSM vendor's JCA provider named "ND", which cannot be had (the HSM is a
 * device). AssinaturaXML and KeyStoreRecoverImpl open a key store of type "TACCON" from it with
 * load(null, "usuario:senha@host") and read a private key and a certificate by object name.
 * Here the HSM's objects live in a PKCS12 file named by the system property "nd.pkcs12", opened
 * with the password from the access key. Register it with Security.addProvider(new ProvedorND()).
 */
package nd;

import java.security.Provider;

public final class ProvedorND extends Provider {

	private static final long serialVersionUID = 1L;

	public ProvedorND() {
		super("ND", "1.0", "Stand-in do provider do HSM (objetos em arquivo PKCS12)");
		put("KeyStore.TACCON", KeyStoreND.class.getName());
	}
}
