/*
 * Immutable value with a proxy's host, port, user and password. Each is set once by the
 * constructor and stored as given, null strings included.
 */
package br.com.zenmeren.util.http.proxy;

public class ProxyBean {
	private final String host;
	private final int porta;
	private final String usuario;
	private final String senha;
	
	public ProxyBean(String host, int porta, String usuario, String senha){
		this.host = host;
		this.porta = porta;
		this.usuario = usuario;
		this.senha = senha;
	}

	public String getHost() {
		return host;
	}
	public int getPorta() {
		return porta;
	}
	public String getUsuario() {
		return usuario;
	}
	public String getSenha() {
		return senha;
	}
}
