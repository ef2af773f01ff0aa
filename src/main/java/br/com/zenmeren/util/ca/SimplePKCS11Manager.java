/*
 * Gives a lazily created singleton over a PKCS11Wrapper that starts with no providers, and
 * registers each slot the first time a caller asks for its key store with a PIN and an optional
 * library.
 */
package br.com.zenmeren.util.ca;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;

public class SimplePKCS11Manager {
	
	private static volatile SimplePKCS11Manager instance = null;
	
	private PKCS11Wrapper wrapper;
	
	private SimplePKCS11Manager(){
		wrapper = new PKCS11Wrapper(new ArrayList<PKCS11Wrapper.PKCS11Params>());
	}
	
	public static SimplePKCS11Manager getInstance() {
		if(SimplePKCS11Manager.instance == null) {
			synchronized (SimplePKCS11Manager.class) {
				if(SimplePKCS11Manager.instance == null) {
					SimplePKCS11Manager.instance = new SimplePKCS11Manager();
				}
			}
		}
		return instance;
	}

	public KeyStore getPKCS11KeyStore(Integer slot, String pin) throws GeneralSecurityException, IOException {
		return getPKCS11KeyStore(slot, pin, null);
	}
	
	public KeyStore getPKCS11KeyStore(Integer slot, String pin, String dll) throws GeneralSecurityException, IOException {
		return getPKCS11KeyStore(slot, pin, dll, false);
	}
	
	public KeyStore getPKCS11KeyStore(Integer slot, String pin, String dll, boolean refresh) throws GeneralSecurityException, IOException {
		// A known slot is added again only when refresh is set, which builds a new provider,
		// stores the new PIN and drops the cached store; otherwise the PIN and library given here
		// are ignored.
		if (refresh || !wrapper.hasSlot(slot)) {
			PKCS11Wrapper.PKCS11Params params = new PKCS11Wrapper.PKCS11Params();
			params.setSlot(slot);
			params.setPin(pin);
			params.setDll(dll);
			wrapper.add(params, refresh);
		}
		return wrapper.getPKCS11KeyStore(slot);
	}
	
	public PKCS11Wrapper getWrapper() {
		return wrapper;
	}
}
