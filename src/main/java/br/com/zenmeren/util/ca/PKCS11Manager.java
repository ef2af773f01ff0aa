/*
 * Reads PKCS#11 provider entries from pkcs11-providers.xml on the classpath when the lazily
 * created singleton is first requested, and hands them to one PKCS11Wrapper that installs the
 * providers and caches key stores. Each entry's name is mapped to its slot, so callers can ask for
 * a key store by name or by slot. If the file cannot be loaded, the wrapper starts with no
 * providers and the name map stays empty.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.Arquivo;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.log4j.Logger;

public class PKCS11Manager {

	private static final String PKCS11_CONFIG_XML = "pkcs11-providers.xml";

	private static volatile PKCS11Manager instance = null;

	private static Logger log = Logger.getLogger(PKCS11Manager.class);
	
	private PKCS11Wrapper wrapper;
	
	/**
	 * Maps each configured name to its slot; a later entry with the same name replaces the earlier
	 * slot here, though both entries still reach the wrapper.
	 */
	private Map<String, Integer> mapNomeSlot = new HashMap<String, Integer>();
	
	private PKCS11Manager() {
		init();
	}
	
	private void init() {
		XMLConfiguration xmlconfig = new XMLConfiguration();

		URL url = Arquivo.getURLRelativaClasspath(PKCS11_CONFIG_XML);

		List<PKCS11Wrapper.PKCS11Params> listaParams = new ArrayList<PKCS11Wrapper.PKCS11Params>();

		// a comma in a value, such as a PIN, is kept and does not split it
		xmlconfig.setDelimiterParsingDisabled(true);
		try {
			xmlconfig.setURL(url);
			xmlconfig.load();
		} catch (Exception e) {
			log.warn("Erro ao carregar configuracoes dos provedores PKCS11!", e);
			wrapper = new PKCS11Wrapper(listaParams);
			return;
		}

		// Only direct provider children of the root are read; each must have slot, pin and name
		// children, and getTagValue takes the first child with that tag.
		Iterator<ConfigurationNode> iter = xmlconfig.getRootNode().getChildren("provider").iterator();

		while (iter.hasNext()) {
			PKCS11Wrapper.PKCS11Params param = new PKCS11Wrapper.PKCS11Params();
			ConfigurationNode node = iter.next();

			// The slot text is trimmed before parsing, so " 2 " gives 2; text that is not a whole
			// number throws NumberFormatException out of the constructor.
			Integer slot = new Integer(getTagValue(node, "slot").trim());
			
			param.setSlot(slot);
			param.setPin(getTagValue(node, "pin"));
			// Without a library tag the library stays null and the wrapper falls back to its
			// default path.
			param.setDll(node.getChildrenCount("library") > 0 ? getTagValue(node, "library") : null);

			listaParams.add(param);
			
			mapNomeSlot.put(getTagValue(node, "name"), slot);
		}
		
		wrapper = new PKCS11Wrapper(listaParams);
	}

	private static String getTagValue(ConfigurationNode provider, String tagName) {
		return (String) ((ConfigurationNode) provider.getChildren(tagName).get(0)).getValue();
	}

	public static void main(String[] args) throws Exception{
		PKCS11Manager manager = PKCS11Manager.getInstance();

		KeyStore ksCdc = manager.getPKCS11KeyStore("37350519");

		print(ksCdc);
		
		System.out.println("\n\n############################\n\n");
	}

	/**
	 * The volatile field lets later calls skip the lock, and the second check inside the lock
	 * keeps two threads from both building a manager.
	 */
	public static PKCS11Manager getInstance() {
		if(PKCS11Manager.instance == null) {
			synchronized (PKCS11Manager.class) {
				if(PKCS11Manager.instance == null) {
					PKCS11Manager.instance = new PKCS11Manager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * An unknown name maps to a null slot, which is passed on to the wrapper as is.
	 */
	public KeyStore getPKCS11KeyStore(String name) throws GeneralSecurityException, IOException{
		return wrapper.getPKCS11KeyStore(mapNomeSlot.get(name));
	}
	
	private static void print(KeyStore ks) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{
		String alias = ks.aliases().nextElement();
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);
		
		System.out.println(privateKey);
		
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		
		System.out.println(cert);
	}
	
	public KeyStore getPKCS11KeyStore(Integer slot) throws GeneralSecurityException, IOException{
		return wrapper.getPKCS11KeyStore(slot);
	}

	public String[] getProviderNames() {
		Set<String> keySet = mapNomeSlot.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}

	public PKCS11Wrapper getWrapper() {
		return wrapper;
	}
}
