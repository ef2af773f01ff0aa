/*
 * Mutable holder of the realm, user name, password and flag that IClienteHttpAuthProvider exposes.
 * A new instance has the flag false and every string null, and the setters store values as given,
 * with no checks and no link between the flag and the strings.
 */
package br.com.zenmeren.util.http;

/**
 * Credenciais do ClienteHttp; por padrao sem autenticacao.
 */
public class ClienteHttpAuthProviderBean implements IClienteHttpAuthProvider {
    private boolean authenticated;
    private String realm;
    private String username;
    private String password;

    public boolean isAuthenticated() {
	return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
	this.authenticated = authenticated;
    }

    public String getRealm() {
	return realm;
    }

    public void setRealm(String realm) {
	this.realm = realm;
    }

    public String getUsername() {
	return username;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public String getPassword() {
	return password;
    }

    public void setPassword(String password) {
	this.password = password;
    }
}
