/*
 * Builds an HTTP-type Proxy from a ProxyBean's host and porta. When usuario and senha are both
 * non-null, it also installs a default Authenticator that answers with them.
 */
package br.com.zenmeren.util.http.proxy;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;

public final class ProxyConnectionProvider {
	private ProxyConnectionProvider(){}
	
	public static Proxy getProxyConnnection(final ProxyBean proxyBean){
		SocketAddress addr = new InetSocketAddress(proxyBean.getHost(), proxyBean.getPorta());
		Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
		
		if(proxyBean.getUsuario()!=null && proxyBean.getSenha()!=null){
			Authenticator authenticator = new Authenticator(){
				@Override
				public PasswordAuthentication getPasswordAuthentication(){
					return new PasswordAuthentication(proxyBean.getUsuario(), proxyBean.getSenha().toCharArray());
				}
			};
			// setDefault replaces the JVM-wide authenticator, so the last call with credentials
			// wins.
			Authenticator.setDefault(authenticator);
		}
		
		return proxy;
	}
}
