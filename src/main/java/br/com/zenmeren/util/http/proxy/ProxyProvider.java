/*
 * Loads proxy entries from proxy.xml once, into a lazily created singleton, and hands them out in
 * round-robin order. The constructor reads the host, porta, usuario and senha children of each
 * proxy element into a ProxyBean list. next() advances a shared cursor, and current() returns the
 * entry handed out last. Both lock on the singleton instance, so cursor moves and reads do not
 * interleave between threads.
 */
package br.com.zenmeren.util.http.proxy;

import br.com.zenmeren.util.Arquivo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;

public class ProxyProvider {
	private static ProxyProvider proxyProvider;
	private List<ProxyBean> proxyes;
	private ProxyBean currentProxy;
	/**
	 * Index of the next proxy to hand out; it may reach the list size, and next() wraps it back to
	 * 0.
	 */
	private int current;
	
	private ProxyProvider(){
		XMLConfiguration xmlconfig = getXml();
		Iterator<ConfigurationNode> iter = xmlconfig.getRootNode().getChildren("proxy").iterator();
		
		proxyes = new ArrayList<ProxyBean>();
		
		while(iter.hasNext()){
			ConfigurationNode proxyXml = iter.next();
			String valor = obterTagXml(proxyXml, "host");
			String porta = obterTagXml(proxyXml, "porta");
			String usuario = obterTagXml(proxyXml, "usuario");
			String senha = obterTagXml(proxyXml, "senha");
		
			ProxyBean proxy = new ProxyBean(valor, (porta!=null ? Integer.valueOf(Integer.parseInt(porta)) :null).intValue(), usuario, senha);
			proxyes.add(proxy);
		}
	}
	
	 
	private XMLConfiguration getXml(){
		XMLConfiguration xmlconfig = new XMLConfiguration();
		URL url = Arquivo.getURLRelativaClasspath("proxy.xml");
		// a comma in a value, such as a password, is kept and does not split it
		xmlconfig.setDelimiterParsingDisabled(true);
		try {
			xmlconfig.setURL(url);
			xmlconfig.load();
		} catch (Exception e) {
			throw new RuntimeException("Erro ao carregar configuracoes dos proxyes!", e);
		}
		return xmlconfig;
	}
	
	private String obterTagXml(ConfigurationNode proxy, String tagName) {
		List<ConfigurationNode> children = proxy.getChildren(tagName);
		// A missing tag yields null rather than an exception.
		if (children.size() == 0) {
			return null;
		}
		return (String) children.get(0).getValue();
	}

	public static synchronized ProxyProvider getInstance(){
		if(proxyProvider == null) proxyProvider = new ProxyProvider();
		return proxyProvider;
	}
	
	public ProxyBean next(){
		synchronized (proxyProvider) {
			// Example with 3 proxies: successive calls see current as 0, 1 and 2 and return
			// entries 0, 1 and 2. On the fourth call current is 3, resets to 0, returns entry 0
			// and leaves current at 1.
			if(proxyes != null && current>=proxyes.size()) current = 0;
			if(proxyes != null) currentProxy = proxyes.get(current); 	
			current++;
			return currentProxy;
		}
	}
	
	public ProxyBean current(){
		synchronized (proxyProvider) {
			// Before any next() call, this returns the first entry without moving the cursor.
			if(currentProxy == null) currentProxy = proxyes.get(0);
			return currentProxy;
		}
	}

	public List<ProxyBean> getProxyes() {
		return proxyes;
	}
	public void setProxyes(List<ProxyBean> proxyes) {
		this.proxyes = proxyes;
	}
	public int getCurrent() {
		return current;
	}
	public void setCurrent(int current) {
		this.current = current;
	}
}
