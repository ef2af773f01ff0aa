/*
 * Obtains and caches a JWT bearer token for the HTTP queue server through a two-step handshake:
 * fetch a nonce, then post the user, the nonce and a keyed hash to the login path. getInstance
 * hands out one shared instance and replaces it whenever the config passed is not equal to the
 * current one. getToken reuses the cached token until it is within ten minutes of its expiry, then
 * calls refreshToken, which runs getNonce, generateHash and the login POST in that order. A single
 * pooled HTTP client, built once in the constructor with an optional proxy and a socket timeout,
 * carries both requests.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.ProxyUtils;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class Autenticador {

  /**
   * Milliseconds slept (10 s) after an I/O failure in getTokenFromServer before it returns null.
   */
  private static final int TEMPO_ESPERA = 10 * 1000;
  private static final String PATH_GET_NONCE = "/nonce";
  private static final String PATH_POST_LOGIN = "/login";

  private static final String PARAM_AUTH_HASH = "jha_auth";
  private static final String PARAM_AUTH_LOGIN = "jha_auth_user";
  private static final String PARAM_AUTH_NONCE = "jha_auth_nonce";
  private static final int SOCKET_TIMEOUT = 10 * 1000;
  private static final Logger LOGGER = Logger.getLogger(Autenticador.class);
  /**
   * Negative on purpose: it is added to the token's expiry so the token counts as expired ten
   * minutes early, e.g. exp 12:00 is treated as expired from 11:50.
   */
  public static final int MINUTOS_A_MENOS = -10;
  /**
   * Shared instance returned by getInstance; it is rebuilt, with a new client and no token, when a
   * different config arrives.
   */
  private static Autenticador autenticador;
  private EnfileiradorConnectionConfig config;
  /**
   * Cached token; null or blank means the next getToken call must fetch one.
   */
  private String token;
  private CloseableHttpClient client;

  private Autenticador(final EnfileiradorConnectionConfig config) {
    this.config = config;
    HttpClientBuilder clientBuilder = HttpClients.custom();
    clientBuilder.setConnectionManager(new PoolingHttpClientConnectionManager());
    if (config.isUsarProxy()) {
      ProxyUtils.setProxy(clientBuilder, config.isProxyAutenticado(), config.getProxyUser(),
          config.getProxyPass(), config.getProxyHost(), config.getProxyPort(), config.isProxyNtlm(),
          config.isForcarHeader());
    }
    // The request defaults must be set before build(), because the built client keeps them for
    // every request.
    setRequestDefaultConf(clientBuilder);
    client = clientBuilder.build();

  }

  /**
   * The 10 s socket timeout applies to every request this client sends, both the nonce GET and the
   * login POST.
   */
  private void setRequestDefaultConf(final HttpClientBuilder clientBuilder) {
    RequestConfig requestConfig =
        RequestConfig.custom().setSocketTimeout(SOCKET_TIMEOUT).setAuthenticationEnabled(true)
            .build();
    clientBuilder.setDefaultRequestConfig(requestConfig);
  }

  public static Autenticador getInstance(final EnfileiradorConnectionConfig config) {
    // Comparison uses equals, so an equal config reuses the cached token and client, while any
    // other config discards both.
    if (autenticador == null || !autenticador.config.equals(config)) {
      autenticador = new Autenticador(config);
    }
    return autenticador;
  }

  /**
   * The result is null whenever getTokenFromServer fails, and because null counts as blank the
   * next call tries again.
   */
  public String getToken() {
    if (StringUtils.isBlank(token)) {
      refreshToken();
    } else {
      if (isTokenExpirado()) {
        LOGGER.info("Token expirado, vou buscar um novo!");
        refreshToken();
      }
    }
    return token;
  }

  /**
   * JWT.decode only parses the token and checks no signature. Any failure (null token, malformed
   * text, or no exp claim, which makes setTime throw) reaches the catch and reports the token as
   * expired, which forces a refresh.
   */
  public boolean isTokenExpirado() {
    try {
      LOGGER.trace("Validando se o token está expirado");
      DecodedJWT jwt = JWT.decode(token);
      Date expiresAt = jwt.getExpiresAt();
      Calendar dataMinima = Calendar.getInstance();
      dataMinima.setTime(expiresAt);
      dataMinima.add(Calendar.MINUTE, MINUTOS_A_MENOS);
      Date dataExpiracao = dataMinima.getTime();
      LOGGER.trace(String.format("Data expiracao do token %s:",
          Data.formatar(expiresAt, "dd/MM/yyyy HH:mm:ss.SSS")));
      LOGGER.trace(String.format("Data expiracao %s minutos para ter um range maior: %s",
          MINUTOS_A_MENOS, Data.formatar(dataExpiracao, "dd/MM/yyyy HH:mm:ss.SSS")));
      // Expired when the shifted time is already past, e.g. exp 12:00 and now 11:55 gives 11:50
      // before 11:55, so true.
      boolean before = dataExpiracao.before(new Date());
      LOGGER.trace(String.format("Token %s expirado.", before ? "está" : "não está"));
      return before;
    } catch (Exception e) {
      LOGGER.error(String.format("Falha ao identificar data de validade do token. Motivo: [%s] ",
          e.getMessage()));
    }
    return true;
  }

  void refreshToken() {
    token = getTokenFromServer();
  }

  /**
   * Sends the form fields user, nonce and hash to the login path. A 200 returns the body as the
   * token, a 401 is logged and other statuses fall through, and both of these return null. An
   * IOException from either request sleeps TEMPO_ESPERA and then also returns null.
   */
  protected String getTokenFromServer() {
    try {
      String nonce = getNonce();
      String hash = generateHash(nonce);
      HttpUriRequest request =
          RequestBuilder.post(config.getUrl() + PATH_POST_LOGIN).setCharset(Charset.forName("utf-8"))
              .setHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
              .addParameter(PARAM_AUTH_HASH, hash).addParameter(PARAM_AUTH_LOGIN, config.getUsuario())
              .addParameter(PARAM_AUTH_NONCE, nonce).build();

      try (CloseableHttpResponse response = client.execute(request)) {
        int statusCode = response.getStatusLine().getStatusCode();

        if (statusCode == HttpStatus.SC_OK) {
          String token = EntityUtils.toString(response.getEntity());
          LOGGER.info("Token recebido do servidor");
          return token;
        } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
          LOGGER.warn("Falha na autenticação do usuário: " + config.getUsuario());
        }
      }
    } catch (IOException e) {
      LOGGER
          .error("Não foi possível requisitar nonce de autenticação, vou aguardar alguns segundos: " + e);
      try {
        Thread.sleep(TEMPO_ESPERA);
      } catch (InterruptedException ex) {
        LOGGER.error("Falha ao dormir aquisicao de token", ex);
        // Re-sets the interrupt flag that catching InterruptedException cleared, so code further
        // up can still see the interrupt.
        Thread.currentThread().interrupt();
      }
    }
    return null;
  }

  private String getNonce() throws IOException {

    HttpUriRequest request = RequestBuilder.get(config.getUrl() + PATH_GET_NONCE).build();
    // The body is used as the nonce whatever the status code is.
    try (CloseableHttpResponse response = client.execute(request);) {
      String nonce = EntityUtils.toString(response.getEntity());
      LOGGER.info("Nonce requisitado: " + nonce);
      return nonce;
    }
  }

  /**
   * The key is the lowercase hex MD5 of "user:realm:password", used as its 32 UTF-8 bytes. The
   * HMAC-SHA256 of "user:nonce" under that key is returned as 64 hex characters, or null if the
   * algorithm or key is rejected.
   */
  private String generateHash(final String nonce) {

    try {
      String concat = config.getUsuario() + ":" + config.getRealm() + ":" + config.getSenha();
      String md5 = DigestUtils.md5Hex(concat);
      Mac hashHMAC = Mac.getInstance("HmacSHA256");
      SecretKeySpec secret_key =
          new SecretKeySpec(md5.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
      hashHMAC.init(secret_key);
      String data = config.getUsuario() + ":" + nonce;
      return Hex.encodeHexString(hashHMAC.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      LOGGER.error("Impossível autenticar", e);
    }
    return null;
  }

}
