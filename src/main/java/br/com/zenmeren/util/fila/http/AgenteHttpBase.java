/*
 * Shared plumbing for agents that reach a queue over HTTP POST. The constructor builds one pooled
 * Apache HttpClient with optional basic credentials, an optional proxy and default timeouts from
 * EnfileiradorConnectionConfig, and it can also obtain a RequestCache that tracks in-flight
 * requests. Subclasses start a request with preparePost, add their own parameters, and send it
 * with executePost. executePost maps the HTTP status to a body, a pause, a token refresh or an
 * exception. fechar and contarMensagens are defaults that subclasses may override.
 */
package br.com.zenmeren.util.fila.http;

import static org.apache.http.HttpStatus.SC_FORBIDDEN;
import static org.apache.http.HttpStatus.SC_INTERNAL_SERVER_ERROR;
import static org.apache.http.HttpStatus.SC_OK;
import static org.apache.http.HttpStatus.SC_UNAUTHORIZED;

import br.com.zenmeren.util.ProxyUtils;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.http.cache.InvalidInitializationException;
import br.com.zenmeren.util.fila.http.cache.RequestCache;
import br.com.zenmeren.util.fila.http.exception.InvalidResponseCodeException;
import br.com.zenmeren.util.versao.Versao;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Base para agentes que acessam filas via HTTP
 */
public abstract class AgenteHttpBase {

	private static final Logger LOG = Logger.getLogger(AgenteHttpBase.class);

	private static final int STATUS_TOO_MANY_REQUEST = 429;

	private static final int STATUS_TOKEN_EXPIRED = 498;

	private static final int TEMPO_ESPERA_APOS_FALHA_DE_PERMISSAO_MS = 60000;

	private static final long TIMEOUT_PADRAO_MS = 5000;

	private static final String VERSAO_MENSAGEM_ATUAL = "2.0";

	protected final CloseableHttpClient client;

	protected final String nomeFila;

	protected final EnfileiradorConnectionConfig config;

	private final Autenticador autenticador;

	private RequestCache requestCache;

	AgenteHttpBase(EnfileiradorConnectionConfig config, String nomeFila) {
		this.config = config;
		this.nomeFila = nomeFila;
		autenticador = Autenticador.getInstance(config);
		// This runs after config is assigned, because the cache size comes from getTimeout, which
		// reads config.
		initializeRequestCache(config);
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		// Caps the pool at 100 connections in total across all routes.
		connManager.setMaxTotal(100);
		HttpClientBuilder clientBuilder = HttpClients.custom().setConnectionManager(connManager);
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		if (config.isConexaoAutenticada()) {
			// The credentials apply to any host and any port, limited to the configured realm.
			credsProvider.setCredentials(new AuthScope(null, AuthScope.ANY_PORT, config.getRealm()), new UsernamePasswordCredentials(config.getUsuario(), config.getSenha()));
			clientBuilder.setDefaultCredentialsProvider(credsProvider);
		}
		if (config.isUsarProxy()) {
			ProxyUtils.setProxy(clientBuilder, config.isProxyAutenticado(), config.getProxyUser(), config.getProxyPass(), config.getProxyHost(), config.getProxyPort(), config.isProxyNtlm(), config.isForcarHeader());
		}
		setRequestDefaultConf(clientBuilder);
		client = clientBuilder.build();
	}

	private void initializeRequestCache(EnfileiradorConnectionConfig config) {
		if (config.isForcarTimeout()) {
			try {
				// If the cache was already created with another configuration, the error is only
				// logged, and requestCache stays null, so executePost skips all cache calls.
				requestCache = RequestCache.getInstance(getTimeout());
			} catch (InvalidInitializationException e) {
				LOG.error("Nao pude inicializar o RequestCache, instancia ja foi criada com outra configuracao.", e);
			}
		}
	}

	private void setRequestDefaultConf(HttpClientBuilder clientBuilder) {
		// Each long timeout is narrowed to int, so values must fit in an int. The socket timeout
		// is getTimeout(), and the other two come from config.
		RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout((int) getTimeout()).setConnectionRequestTimeout((int)config.getConnectionRequestTimeout().longValue()).setConnectTimeout((int)config.getConnectTimeout().longValue()).setAuthenticationEnabled(true).build();
		clientBuilder.setDefaultRequestConfig(requestConfig);
	}

	protected long getTimeout() {
		long timeout = TIMEOUT_PADRAO_MS;
		// A null or zero configured timeout falls back to 5000 ms, so getTimeoutEspera then yields
		// 2500 ms.
		if (config.getTimeout() != null && config.getTimeout() != 0) {
			timeout = config.getTimeout();
		}
		return timeout;
	}

	/**
	 * The server-side wait sent by consumir() without a timeout: half the socket timeout, so the
	 * server answers TIMEOUT before the client gives up on the socket.
	 */
	protected long getTimeoutEspera() {
		return getTimeout() / 2;
	}

	RequestBuilder preparePost() {
		// The bearer token is fetched from the Autenticador on every call, so a refreshed token is
		// used by the next request. The body is form-urlencoded UTF-8, with jha_f carrying
		// nomeFila, jha_v the client version and jha_vm the fixed "2.0".
		return RequestBuilder.post(config.getUrl()).setCharset(Charset.forName("utf-8")).setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8").setHeader("Authorization", "Bearer "+autenticador.getToken()).addParameter("jha_f", nomeFila).addParameter("jha_v", getVersaoCliente()).addParameter("jha_vm", VERSAO_MENSAGEM_ATUAL);
	}

	private String getVersaoCliente() {
		return Versao.getInstance().getVersaoCliente();
	}

	protected boolean isCompactar() {
		return config.isCompactar();
	}

	byte[] executePost(RequestBuilder requestBuilder) throws InvalidResponseCodeException, FalhaComunicacaoException {
		try {
			CloseableHttpResponse response = null;
			HttpUriRequest request = requestBuilder.build();
			try {
				LOG.debug(String.format("INICIO - Request da fila %s: %s (HASHCODE %s)", nomeFila, request, request.hashCode()));
				if (requestCache != null) {
					// The request stays in the cache only while execute runs. It is removed again
					// in finally, so a request that fails with IOException does not remain there.
					requestCache.put(request);
				}
				response = client.execute(request);
				if (requestCache != null) {
					requestCache.remove(request);
				}
				LOG.debug(String.format("FIM - Resposta da fila %s: %s (HASHCODE %s)", nomeFila, response, request.hashCode()));
				switch (response.getStatusLine().getStatusCode()) {
				case SC_OK:
					// Only a 200 returns the response body. The 401, 403, 429, 498 and 500 cases
					// return an empty array after their handling, and any other status throws with
					// the status line as the message.
					return tratarStatusSC_OK(response);
				case SC_UNAUTHORIZED:
					tratarStatusScUnauthotized();
					return new byte[0];
				case SC_FORBIDDEN:
					tratarStatusScForbidden();
					return new byte[0];
				case STATUS_TOO_MANY_REQUEST:
					tratarStatusTooManyRequest();
					return new byte[0];
				case STATUS_TOKEN_EXPIRED:
					tratarStatusTokenExpired();
					return new byte[0];
				case SC_INTERNAL_SERVER_ERROR:
					LOG.debug("Tratando resposta 500 - SC_INTERNAL_SERVER_ERROR");
					LOG.warn("Ocorreu um erro no servidor da fila.");
					return new byte[0];
				default:
					throw new InvalidResponseCodeException("" + response.getStatusLine());
				}
			} finally {
				if (requestCache != null) {
					requestCache.remove(request);
				}
				if (response != null) {
					// The response is always closed here, after the 200 body has already been read
					// into bytes.
					response.close();
				}
			}
		} catch (IOException e) {
			LOG.error("Falha ao realizar request na fila " + nomeFila + ": " + e);
			// Network failures are wrapped so callers see FalhaComunicacaoException, which keeps
			// the IOException as its cause.
			throw new FalhaComunicacaoException("Falha na comunicacao de rede com a fila remota " + nomeFila, e);
		}
	}

	private byte[] tratarStatusSC_OK(CloseableHttpResponse response) throws IOException {
		LOG.debug("Tratando resposta 200 - SC_OK");
		HttpEntity entity = response.getEntity();
		return EntityUtils.toByteArray(entity);
	}

	private void tratarStatusScUnauthotized() {
		LOG.warn("Tratando resposta 401 - SC_UNAUTHORIZED");
		LOG.warn("Usuario nao existe ou esta desativado. Ou token expirado");
		LOG.warn("Colocando a Thread para dormir por 5000MS");
		try {
			Thread.sleep(TIMEOUT_PADRAO_MS);
			// The token is refreshed only after the 5000 ms sleep finishes. If the sleep is
			// interrupted, the refresh is skipped and the interrupt flag is restored for the
			// caller.
			autenticador.refreshToken();
		} catch (InterruptedException e) {
			LOG.error("Falha ao colocar a thread para dormir", e);
			Thread.currentThread().interrupt();
		}
	}

	private void tratarStatusTokenExpired() {
		LOG.warn("Tratando resposta 498 - STATUS_TOKEN_EXPIRED");
		LOG.warn("Token expirado/inválido");
		LOG.warn("Vou renovar o Token.");
		// Unlike 401 and 429, this case refreshes the token right away, without sleeping.
		autenticador.refreshToken();

	}

	private void tratarStatusTooManyRequest() {
		LOG.warn("Tratando resposta 429 - Too Many Request");
		LOG.warn("Quantidade de requisições superior ao limite de requisições definidas por segundo");
		LOG.warn("Colocando a Thread para dormir por 5000MS");
		try {
			Thread.sleep(TIMEOUT_PADRAO_MS);
			autenticador.refreshToken();
		} catch (InterruptedException e) {
			LOG.error("Falha ao colocar a thread para dormir", e);
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * A 403 pauses the calling thread for 60000 ms and does not refresh the token.
	 */
	private void tratarStatusScForbidden() {
		LOG.warn("Tratando resposta 403 - SC_FORBIDDEN");
		LOG.warn("Falha de permissao: o usuario e senha sao validos, mas nao tem permissao para enfileirar e consumir mensagens.");
		LOG.warn("Colocando a Thread para dormir por 60000MS");
		try {
			Thread.sleep(TEMPO_ESPERA_APOS_FALHA_DE_PERMISSAO_MS);
		} catch (InterruptedException e) {
			LOG.error("Falha ao colocar a thread para dormir", e);
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Does nothing in this class. Subclasses override it to release their own resources.
	 */
	public void fechar() throws EnfileiramentoException {
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this).append("classe", this.getClass().getSimpleName()).append("fila", this.nomeFila).append("urlBase", config.getUrl()).toString();
	}
	
	/**
	 * @return quantidade de mensagens enfileiradas ou NotImplementedException
	 */
	public int contarMensagens() {
		// Always throws unless a subclass overrides it.
		throw new NotImplementedException("Nao implementado para " + this.getClass().getName()); 
	}

	public String getNomeFila() {
		return nomeFila;
	}
}
