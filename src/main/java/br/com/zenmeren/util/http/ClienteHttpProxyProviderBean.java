/*
 * Mutable holder of the proxy settings that IClienteHttpProxyProvider exposes: whether to use a
 * proxy, its host and port, its optional credentials and two further flags. The setters store each
 * value as given, with no validation and no link between fields.
 */
package br.com.zenmeren.util.http;

/**
 * Proxy do ClienteHttp; por padrao sem proxy.
 */
public class ClienteHttpProxyProviderBean implements IClienteHttpProxyProvider {
    /**
     * Defaults to false. Setting proxyHost or proxyPort does not turn it on, so it must be set on
     * its own.
     */
    private boolean usarProxy;
    private boolean proxyNtlm;
    private boolean forcarHeader;
    private String proxyHost;
    /**
     * Stays 0 until setProxyPort is called, and no range check is made.
     */
    private int proxyPort;
    /**
     * The user name and password below are kept whatever this flag holds.
     */
    private boolean proxyRequerAutenticacao;
    private String proxyUsername;
    private String proxyPassword;

    public boolean isUsarProxy() {
	return usarProxy;
    }

    public void setUsarProxy(boolean usarProxy) {
	this.usarProxy = usarProxy;
    }

    public boolean isProxyNtlm() {
	return proxyNtlm;
    }

    public void setProxyNtlm(boolean proxyNtlm) {
	this.proxyNtlm = proxyNtlm;
    }

    public boolean isForcarHeader() {
	return forcarHeader;
    }

    public void setForcarHeader(boolean forcarHeader) {
	this.forcarHeader = forcarHeader;
    }

    public String getProxyHost() {
	return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
	this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
	return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
	this.proxyPort = proxyPort;
    }

    public boolean isProxyRequerAutenticacao() {
	return proxyRequerAutenticacao;
    }

    public void setProxyRequerAutenticacao(boolean proxyRequerAutenticacao) {
	this.proxyRequerAutenticacao = proxyRequerAutenticacao;
    }

    public String getProxyUsername() {
	return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
	this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
	return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
	this.proxyPassword = proxyPassword;
    }
}
