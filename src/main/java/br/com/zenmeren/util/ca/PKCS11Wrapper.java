/*
 * Installs one SunPKCS11 security provider per token slot, built from generated configuration text
 * naming the slot and its native library, and keeps each slot's PIN and, once opened, its
 * logged-in KeyStore. add installs the provider in java.security.Security and records the PIN;
 * getPKCS11KeyStore then opens the store on first request through the provider named
 * SunPKCS11-SLOT plus the slot number, and caches it until a refresh add or remove drops it. The
 * synchronized methods guard both maps.
 */
package br.com.zenmeren.util.ca;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PKCS11Wrapper {

	public static final String DLL_PADRAO = "c:/windows/system32/ngp11v211.dll";

	private static final String PKCS11 = "PKCS11";

	private static final String PKCS11_NAME_PREFIX = "SunPKCS11-SLOT";

	private static Logger log = Logger.getLogger(PKCS11Wrapper.class);

	/**
	 * PIN per slot; a slot is known to hasSlot and getProviderSlots only through this map.
	 */
	private final Map<Integer, String> mapaPin = new HashMap<Integer, String>();

	/**
	 * Opened key stores per slot, filled on first request and cleared by a refresh add or by
	 * remove.
	 */
	private final Map<Integer, KeyStore> mapaKeystore = new HashMap<Integer, KeyStore>();

	public PKCS11Wrapper(List<PKCS11Params> listaParams) {
		init(listaParams);
	}

	private void init(List<PKCS11Params> listaParams) {

		for (PKCS11Params param : listaParams) {
			add(param);
		}

		try {
			// pausa apos registrar os providers
			Thread.sleep(500);
		} catch (InterruptedException e) {
			log.error("Erro inesperado (ignoravel): " + e.getMessage(), e);
			// Restores the interrupt flag that catching the exception cleared, so callers can
			// still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	public void add(PKCS11Params param) {
		add(param, false);
	}

	public void add(PKCS11Params param, boolean refresh) {
		add(param, montarPKCS11Provider(param.getSlot(), param.getDll()), refresh);
	}

	/**
	 * Security.addProvider returns the provider's position, or -1 when a provider with that name
	 * is already installed; the PIN is recorded either way, so adding a slot again without refresh
	 * changes its PIN but keeps any store already opened with the old one.
	 */
	private synchronized void add(PKCS11Params param, Provider provider, boolean refresh) {
		int addProvider = Security.addProvider(provider);
		log.debug("Resultado do addProvider: " + addProvider);
		mapaPin.put(param.getSlot(), param.getPin());
		if (refresh) {
			mapaKeystore.remove(param.getSlot());
		}
	}

	private static Provider montarPKCS11Provider(Integer slot, String dll) {
		return montarPKCS11Provider(montarCfg(slot, dll));
	}

	private static Provider montarPKCS11Provider(String cfg) {
		log.debug("Adicionando novo provider com as configuracoes:\n" + cfg);
		Provider provider = null;
		try {
			// The leading double dash makes configure treat the argument as the configuration text
			// itself rather than a file name; a ProviderException is logged and rethrown.
			provider = Security.getProvider("SunPKCS11").configure("--" + cfg);
		} catch (ProviderException pe) {
			log.error("Falha ao instanciar o certificado.");
			throw pe;
		}
		return provider;
	}

	private static String montarCfg(Integer slot, String dll) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("slot", Integer.toString(slot, 10));
		// The config name SLOTn makes SunPKCS11 name the provider SunPKCS11-SLOTn, the same name
		// loadPKCS11KeyStore and remove rebuild from the slot, e.g. slot 3 gives SunPKCS11-SLOT3.
		map.put("name", getProviderName(slot));
		// A null library falls back to DLL_PADRAO; a given path is trimmed first.
		map.put("library", (dll != null) ? dll.trim() : DLL_PADRAO);
		return MapPropertiesPKCS11.montarProperties(map);
	}

	private static String getProviderName(Integer slot) {
		return "SLOT" + slot;
	}

	public static void main(String[] args) throws Exception {
		StringBuilder sb = new StringBuilder();

		sb.append("name=SLOT1").append("\r\n").append("library=C:/Windows/SysWOW64/cmP11.dll").append("\r\n").append("slot=1");

		Provider provider = Security.getProvider("SunPKCS11").configure("--" + sb);

		Security.addProvider(provider);

		provider.list(System.out);

		KeyStore ks = KeyStore.getInstance(PKCS11, PKCS11_NAME_PREFIX + "1");
		ks.load(null, "PIN_PLACEHOLDER".toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		System.out.println(cert);
	}

	public void add(PKCS11Params param, String cfg) {
		add(param, cfg, false);
	}

	public void add(PKCS11Params param, String cfg, boolean refresh) {
		add(param, montarPKCS11Provider(cfg), refresh);
	}

	public boolean hasKeyStore(Integer slot) {
		return mapaKeystore.containsKey(slot);
	}

	public boolean hasSlot(Integer slot) {
		return mapaPin.containsKey(slot);
	}

	public synchronized KeyStore getPKCS11KeyStore(Integer slot) throws GeneralSecurityException, IOException {

		KeyStore ks = mapaKeystore.get(slot);

		// Only the first request for a slot logs in with its PIN; later calls return the cached
		// store until it is evicted.
		if (ks == null) {
			ks = loadPKCS11KeyStore(slot, mapaPin.get(slot));
			mapaKeystore.put(slot, ks);
		}

		return ks;
	}

	private static KeyStore loadPKCS11KeyStore(Integer slot, String pin) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException {

		String provider = PKCS11_NAME_PREFIX + slot;

		log.debug(String.format("Instanciando keystore a partir do provider '%s'", provider));

		KeyStore ks = KeyStore.getInstance(PKCS11, provider);

		// Loading with a null stream and the PIN as password logs in to the token through the
		// provider chosen above.
		ks.load(null, pin.toCharArray());

		log.debug("Provider escolhido para o keystore: " + ks.getProvider().getName());

		return ks;
	}

	public Integer[] getProviderSlots() {
		Set<Integer> slots = mapaPin.keySet();
		return slots.toArray(new Integer[slots.size()]);
	}

	public synchronized void remove(Integer slot) {
		if (slot != null) {
			// A null slot does nothing; otherwise the provider is uninstalled and both the PIN and
			// any cached store are forgotten.
			Security.removeProvider(PKCS11_NAME_PREFIX + slot);
			mapaPin.remove(slot);
			mapaKeystore.remove(slot);
		}
	}

	public static class PKCS11Params {

		private Integer slot;

		private String pin;

		private String dll;

		public String getDll() {
			return dll;
		}

		public void setDll(String dll) {
			this.dll = dll;
		}

		public Integer getSlot() {
			return slot;
		}

		public void setSlot(Integer slot) {
			this.slot = slot;
		}

		public String getPin() {
			return pin;
		}

		public void setPin(String pin) {
			this.pin = pin;
		}
	}
}
