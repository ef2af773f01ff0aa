/*
 * Source of credentials: post reads realm and login only when isAuthenticated is true.
 */
package br.com.zenmeren.util.http;

public interface IClienteHttpAuthProvider {
    public boolean isAuthenticated();
    public String getRealm();
    public String getUsername();
    public String getPassword();
}
