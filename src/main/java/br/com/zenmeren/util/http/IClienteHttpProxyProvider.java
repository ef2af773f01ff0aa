/*
 * Proxy settings that post passes to ProxyUtils.setProxy, but only when isUsarProxy returns true.
 */
package br.com.zenmeren.util.http;

public interface IClienteHttpProxyProvider {
    public boolean isUsarProxy();
    
    public boolean isProxyNtlm();
    public boolean isForcarHeader();

    public String getProxyHost();
    public int getProxyPort();
    
    public boolean isProxyRequerAutenticacao();
    public String getProxyUsername();
    public String getProxyPassword();
}
