/*
 * Holds the settings of the HTTP queue clients as mutable properties, each with a getter and
 * setter that store the value unchanged and with no checks. Equality and hash are both computed by
 * reflection over every instance field, so a field added later joins both without further code.
 * Because the hash depends on every setter's value, changing a setting after an instance is stored
 * in a hash-based collection leaves it under a stale hash.
 */
package br.com.zenmeren.util.fila.http;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Settings of the HTTP queue clients: server url and credentials, proxy, timeouts and compression.
 * Two configs are equal when every setting is equal (Autenticador keeps its instance while the
 * config stays equal).
 */
public class EnfileiradorConnectionConfig {

    private String url;
    private String realm;
    private String usuario;
    private String senha;
    /**
     * The primitive flags start false, so authentication, proxy, forced header, forced timeout and
     * compression stay off until their setters are called.
     */
    private boolean conexaoAutenticada;
    private boolean usarProxy;
    private boolean proxyAutenticado;
    private boolean proxyNtlm;
    private boolean forcarHeader;
    private String proxyHost;
    /**
     * Starts at 0 until setProxyPort is called.
     */
    private int proxyPort;
    private String proxyUser;
    private String proxyPass;
    private boolean forcarTimeout;
    private boolean compactar;
    /**
     * Socket timeout in ms; null or 0 means the agent's default.
     */
    private Long timeout;
    /**
     * -1 leaves HttpClient's default, as in its RequestConfig.
     */
    private Long connectTimeout = -1L;
    /**
     * Starts at -1, the same value as connectTimeout.
     */
    private Long connectionRequestTimeout = -1L;
    /**
     * Comma-separated queue names whose senders throw when the server gives no answer.
     */
    private String filasPermitemExceptionQuandoDiferenteOk;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public boolean isConexaoAutenticada() {
        return conexaoAutenticada;
    }

    public void setConexaoAutenticada(boolean conexaoAutenticada) {
        this.conexaoAutenticada = conexaoAutenticada;
    }

    public boolean isUsarProxy() {
        return usarProxy;
    }

    public void setUsarProxy(boolean usarProxy) {
        this.usarProxy = usarProxy;
    }

    public boolean isProxyAutenticado() {
        return proxyAutenticado;
    }

    public void setProxyAutenticado(boolean proxyAutenticado) {
        this.proxyAutenticado = proxyAutenticado;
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

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public void setProxyPass(String proxyPass) {
        this.proxyPass = proxyPass;
    }

    public boolean isForcarTimeout() {
        return forcarTimeout;
    }

    public void setForcarTimeout(boolean forcarTimeout) {
        this.forcarTimeout = forcarTimeout;
    }

    public boolean isCompactar() {
        return compactar;
    }

    public void setCompactar(boolean compactar) {
        this.compactar = compactar;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public Long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Long getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(Long connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public String getFilasPermitemExceptionQuandoDiferenteOk() {
        return filasPermitemExceptionQuandoDiferenteOk;
    }

    public void setFilasPermitemExceptionQuandoDiferenteOk(String filasPermitemExceptionQuandoDiferenteOk) {
        this.filasPermitemExceptionQuandoDiferenteOk = filasPermitemExceptionQuandoDiferenteOk;
    }

    /**
     * Two configs that differ in a single field are unequal: for example, the same url with
     * proxyPort 8080 in one and 0 in the other. This includes the password and proxy password
     * fields.
     */
    @Override
    public boolean equals(Object obj) {
        // Each instance field is compared in turn, with null values compared safely. A null
        // argument gives false, and so does an argument of an unrelated class.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    /**
     * Uses the same fields as equals, so equal configs always produce the same hash.
     */
    @Override
    public int hashCode() {
        // Null Long and String fields are accepted. A change to any field changes the result, so a
        // key built from this object must not be modified while in use.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
