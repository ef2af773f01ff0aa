/*
 * Sends form-encoded POST requests to a fixed base URL through a Commons HttpClient and returns
 * the response body as text. Clients come either from a keyed pool of at most 20 keyed by base URL
 * (borrowComunicador, then returnComunicador) or from a static map that holds one client per base
 * URL. Each post call first applies the current auth and proxy providers to the client. It then
 * turns transport errors, non-200 statuses and blank bodies into FalhaComunicacaoException. The
 * URL must match PADRAO_URL, and the port derived from it scopes the credentials.
 */
package br.com.zenmeren.util.http;

import br.com.zenmeren.util.CustomHttpClient;
import br.com.zenmeren.util.ProxyUtils;
import br.com.zenmeren.util.http.exception.FalhaComunicacaoException;
import br.com.zenmeren.util.http.exception.InvalidResponseCodeException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * Comunicador centralizador de chamadas http post ao projeto motor central.
 */
public class ClienteHttp {

    private static final String PAGINA_TESTE = "http://www.google.com.br";
    private static final int TAMANHO_POOL = 20;
    private static final int MAX_POOL_WAIT = 10000;
    private static final Logger log = Logger.getLogger(ClienteHttp.class);
    private static final String PADRAO_URL = "http(s)?://[a-zA-Z0-9\\.\\-]+(:[0-9]{1,5})?(/[a-zA-Z0-9\\-_]+)*[/]?";
    private static final int DEFAULT_TIMEOUT_SEG = 1800;

    private static final GenericKeyedObjectPool COMUNICADOR_POOL = new GenericKeyedObjectPool(
	    new ComunicadorKeyedPoolFactoryAdapter());

    static {
	// With WHEN_EXHAUSTED_FAIL, borrowing beyond 20 active clients throws instead of blocking, and
	// borrowComunicador rethrows that as a RuntimeException.
	COMUNICADOR_POOL.setMaxTotal(TAMANHO_POOL);
	COMUNICADOR_POOL.setMaxActive(TAMANHO_POOL);
	COMUNICADOR_POOL.setMaxIdle(TAMANHO_POOL);
	COMUNICADOR_POOL
		.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_FAIL);
	COMUNICADOR_POOL.setMaxWait(MAX_POOL_WAIT);
    }

    /**
     * Backs getComunicador; entries are only ever added, so each base URL keeps its client for the
     * life of the class.
     */
    private static Map<String, ClienteHttp> mapComunicadores = new ConcurrentHashMap<String, ClienteHttp>();

    public enum REQ_PARAMS {
	MSG("msg");

	private final String nome;

	private REQ_PARAMS(String nome) {
	    this.nome = nome;
	}

	public String getNome() {
	    return nome;
	}
    }

    /**
     * Defaults that the setters can replace; both are read again on every post, so a change takes
     * effect on the next request.
     */
    private IClienteHttpAuthProvider authProvider = new ClienteHttpAuthProviderBean();
    private IClienteHttpProxyProvider proxyProvider = new ClienteHttpProxyProviderBean();

    private CustomHttpClient client;
    private String urlBase;
    /**
     * Set by getPort and used only as the port of the AuthScope for credentials.
     */
    private int port;

    public ClienteHttp(String urlBase) {
	log.debug("Novo comunicador para motor central em: " + urlBase);

	setUrlBase(urlBase);

	client = new CustomHttpClient(new MultiThreadedHttpConnectionManager());
	// 1800 s becomes a 1,800,000 ms socket read timeout, while connecting is limited to 60,000 ms.
	final int timeout = DEFAULT_TIMEOUT_SEG * 1000;
	HttpConnectionManagerParams params = client.getHttpConnectionManager()
	        .getParams();
	params.setSoTimeout(timeout);
	params.setConnectionTimeout(1 * 60 * 1000);
	// Runs after setUrlBase, so an invalid URL fails with the regex message before any port
	// parsing happens.
	port = getPort(urlBase);
    }

    private static int getPort(String urlBase) {
	String hostPort = urlBase.substring(6);

	if (hostPort.indexOf(':') >= 0) {
	    hostPort = hostPort.substring(hostPort.indexOf(':') + 1);
	    int barra = hostPort.indexOf('/');
	    return Integer.parseInt(barra >= 0 ? hostPort.substring(0, barra) : hostPort);
	}

	if (urlBase.startsWith("https"))
	    return 443;
	else if (urlBase.startsWith("http:"))
	    return 80;
	else
	    throw new IllegalArgumentException(
		    "Url invalida, deveria comecar com http ou https: "
		            + urlBase);
    }

    /**
     * Builds a new client through the factory when no idle one exists for this key. The caller
     * must hand it back with the same key.
     */
    public static ClienteHttp borrowComunicador(String urlBase) {
	try {
	    ClienteHttp comunicador = (ClienteHttp) COMUNICADOR_POOL
		    .borrowObject(urlBase);
	    return comunicador;
	} catch (Exception e) {
	    throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
	}
    }

    /**
     * Ignores a null client and only logs a failed return, so this method never throws.
     */
    public static void returnComunicador(String urlBase,
	    ClienteHttp comunicador) {
	try {
	    if (comunicador != null) {
		COMUNICADOR_POOL.returnObject(urlBase, comunicador);
	    }
	} catch (Exception e) {
	    log.warn(e.getMessage(), e);
	}
    }

    /**
     * Obtem o comunicador mapeado para a url base, criando-o na primeira
     * chamada, sem passar pelo pool de comunicadores.
     */
    public ClienteHttp getComunicador(String urlBase) {
	// The unlocked get skips the lock once the entry exists. The second get inside the lock keeps
	// two threads from both creating a client for the same URL.
	ClienteHttp com = mapComunicadores.get(urlBase);
	if (com == null) {
	    synchronized (ClienteHttp.class) {
		// Double Check
		com = mapComunicadores.get(urlBase);
		if (com == null) {
		    com = new ClienteHttp(urlBase);
		    mapComunicadores.put(urlBase, com);
		}
	    }
	}
	return com;
    }

    public String getUrlBase() {
	return urlBase;
    }

    private void setUrlBase(String urlBase) {
	if (!urlBase.matches(PADRAO_URL)) {
	    throw new IllegalArgumentException("Url base invalida: " + urlBase);
	}

	this.urlBase = urlBase;
    }

    /**
     * Returns true only on status 200. Any other status, or a logged HttpException or IOException,
     * gives false. The connection is released in every case.
     */
    public synchronized boolean isConectadoInternet() {
	GetMethod get = new GetMethod(PAGINA_TESTE);
	try {
	    int status = client.executeMethod(get);
	    return status == HttpStatus.SC_OK;
	} catch (HttpException e) {
	    log.warn(e.getMessage(), e);
	} catch (IOException e) {
	    log.warn(e.getMessage(), e);
	} finally {
	    get.releaseConnection();
	}

	return false;
    }

    public synchronized String post(Map<String, String> params)
	    throws FalhaComunicacaoException {
	return post(null, params);
    }

    public synchronized String post(String urlServicos,
	    Map<String, String> params) throws FalhaComunicacaoException {
	// Credentials are set again on each call. The null host in AuthScope matches any host on this
	// port.
	if (authProvider.isAuthenticated()) {
	    client.getState().setCredentials(
		    new AuthScope(null, port, authProvider.getRealm()),
		    new UsernamePasswordCredentials(authProvider.getUsername(),
		            authProvider.getPassword()));
	}

	if (proxyProvider.isUsarProxy()) {
	    ProxyUtils.setProxy(client, proxyProvider.isProxyRequerAutenticacao(),
		    proxyProvider.getProxyUsername(),
		    proxyProvider.getProxyPassword(),
		    proxyProvider.getProxyHost(), proxyProvider.getProxyPort(),
		    proxyProvider.isProxyNtlm(), proxyProvider.isForcarHeader());
	}

	PostMethod post = new PostMethod(urlBase
	        + (urlServicos == null ? "" : urlServicos));
	post.setDoAuthentication(true);

	if (params != null) {
	    for (Map.Entry<String, String> entry : params.entrySet()) {
		post.setParameter(entry.getKey(), entry.getValue());
	    }
	}

	try {
	    int result = client.executeMethod(post);
	    // A non-200 status is thrown as a subclass that carries the code, and the finally block
	    // still releases the connection.
	    if (result != HttpStatus.SC_OK) {
		throw new InvalidResponseCodeException(result);
	    }
	    String response = post.getResponseBodyAsString();
	    // Rejects null, empty and whitespace-only bodies.
	    if (StringUtils.isBlank(response)) {
		throw new FalhaComunicacaoException(
		        "O servidor devolveu resposta vazia: '" + response + "'");
	    }
	    return response;
	} catch (HttpException e) {
	    throw new FalhaComunicacaoException(e);
	} catch (IOException e) {
	    throw new FalhaComunicacaoException(e);
	} finally {
	    post.releaseConnection();
	}
    }

    public IClienteHttpAuthProvider getAuthProvider() {
	return authProvider;
    }

    public void setAuthProvider(IClienteHttpAuthProvider authProvider) {
	this.authProvider = authProvider;
    }

    public IClienteHttpProxyProvider getProxyProvider() {
	return proxyProvider;
    }

    public void setProxyProvider(IClienteHttpProxyProvider proxyProvider) {
	this.proxyProvider = proxyProvider;
    }

    /* Inner class */
    static class ComunicadorKeyedPoolFactoryAdapter extends
	    BaseKeyedPoolableObjectFactory {
	
	/**
	 * The pool key is the base URL, and each call builds a fresh client for it.
	 */
	public Object makeObject(Object urlBase) throws Exception {
	    return new ClienteHttp((String) urlBase);
	}
    }
}
