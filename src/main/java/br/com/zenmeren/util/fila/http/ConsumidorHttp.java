/*
 * Consumes one JMS message at a time from a named queue over HTTP. Each consumir call builds a
 * POST with preparePost, adds the action, selector, timeout, autocommit and compression
 * parameters, and decodes the XML reply into a RespostaConsumo with XStream. Without autocommit,
 * the commit id of the last received message is kept in idCommit. commit or rollback sends it back
 * and clears it, so a message can be confirmed once, and a new consumir overwrites an id that was
 * never confirmed.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp.ACAO;
import br.com.zenmeren.util.fila.http.exception.InvalidResponseCodeException;
import br.com.zenmeren.util.fila.http.server.MensagemTransacionada;
import br.com.zenmeren.util.fila.http.server.RespostaConsumo;
import br.com.zenmeren.util.general.HttpHeadersUtil;

import com.thoughtworks.xstream.XStream;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumidorHttp extends AgenteHttpBase implements Consumidor {

  private static final Logger LOG = LoggerFactory.getLogger(ConsumidorHttp.class);

  private final String selector;

  private final boolean autocommit;

  /**
   * Commit id still waiting for commit or rollback; it stays null under autocommit and after a
   * confirmation.
   */
  private String idCommit;

  public ConsumidorHttp(final EnfileiradorConnectionConfig config, final String nomeFila,
      final boolean autocommit, final String selector) {
    super(config, nomeFila);
    this.autocommit = autocommit;
    this.selector = selector;
  }

  @Override
  public Message consumir() throws EnfileiramentoException {
    return consumir(getTimeoutEspera());
  }

  @Override
  public Message consumir(final long timeout) throws EnfileiramentoException {
    return consumir(timeout, isCompactar());
  }

  @Override
  public String consumirString() throws EnfileiramentoException {
    return consumirString(getTimeoutEspera());
  }

  @Override
  public String consumirString(final long timeout) throws EnfileiramentoException {
    try {
      TextMessage m = (TextMessage) consumir(timeout);
      if (m == null) {
        return null;
      }
      return m.getText();
    } catch (JMSException e) {
      throw new EnfileiramentoException(e);
    }
  }

  @Override
  public boolean hasNext() throws EnfileiramentoException {
    throw new NotImplementedException("");
  }

  @Override
  public void commit() throws EnfileiramentoException {
    _commitRollback(true);
  }

  @Metric
  private void _commitRollback(final boolean commit)
      throws InvalidResponseCodeException, FalhaComunicacaoException {
    // Does nothing when no id is pending, so a second commit in a row sends nothing. The id is
    // cleared only after executePost returns, so a failed post leaves it in place for another try.
    if (StringUtils.isNotBlank(idCommit)) {
      RequestBuilder post = preparePost();
      post.addParameter(ConstantesFilaHttp.PARAM_ACAO,
          (commit ? ACAO.COMMIT : ACAO.ROLLBACK).getValor());
      if (StringUtils.isNotBlank(selector)) {
        post.addParameter(ConstantesFilaHttp.PARAM_SELECTOR, selector);
      }
      post.addParameter(ConstantesFilaHttp.PARAM_ID_COMMIT, idCommit);
      executePost(post);
      this.idCommit = null;
    }
  }

  @Override
  public void rollback() throws EnfileiramentoException {
    _commitRollback(false);
  }

  @Metric
  public Message consumir(final long timeout, final boolean compactar)
      throws EnfileiramentoException {
    RequestBuilder post = preparePost();
    // Skips the server call and returns null, the same result as a timeout, when the request has
    // no usable Authorization header.
    if (!isAuthValid(post)) {
      LOG.info("Request {} com autenticação inválida, não tentarei!", post.getUri());
      return null;
    }
    post.addParameter(ConstantesFilaHttp.PARAM_ACAO, ACAO.CONSUMIR.getValor());
    if (StringUtils.isNotBlank(selector)) {
      post.addParameter(ConstantesFilaHttp.PARAM_SELECTOR, selector);
    }
    post.addParameter(ConstantesFilaHttp.PARAM_TIMEOUT_MS, Long.toString(timeout));
    post.addParameter(ConstantesFilaHttp.PARAM_AUTOCOMMIT, Boolean.toString(autocommit));
    post.addParameter(ConstantesFilaHttp.PARAM_COMPACTAR, Boolean.toString(compactar));
    byte[] result = executePost(post);
    String resultString;
    // The decoding must follow the compactar flag sent above, because that flag tells the server
    // how to encode the reply.
    if (compactar) {
      resultString = ArquivoCompress.unzipString(result);
    } else {
      resultString = new String(result, StandardCharsets.UTF_8);
    }
    if (StringUtils.isEmpty(resultString)) {
      LOG.warn("Request: {} com resposta vazia {}", post.getUri(), resultString);
      LOG.warn("Segue parametros da requisição: ");
      List<NameValuePair> parameters = post.getParameters();
      if(CollectionUtils.isNotEmpty(parameters)) {
        parameters.forEach(nameValuePair -> LOG.warn("{}: {}", nameValuePair.getName(), nameValuePair.getValue()));
      }
      LOG.warn("Provavelmente houve falha ou realmente o request retorna vazio, vou seguir o baile!");
      return null;
    }
    RespostaConsumo resp;
    try {
      // Rewrites every <mensagem> tag so that XStream builds MensagemTransacionadaOld for that
      // element.
      resultString = resultString.replace("<mensagem>",
        "<mensagem class=\"br.com.zenmeren.util.fila.http.server.MensagemTransacionadaOld\">");
      resp = (RespostaConsumo) criarXStream().fromXML(resultString);
    } catch (Exception e) {
      LOG.error("Falha ao tentar fazer o XStream da resposta: {}", resultString, e);
      LOG.error("Subirei a exception para o chamador!");
      throw new EnfileiramentoException(e);
    }
    // ERRO_VALIDACAO throws with the server's reason, NOVA_MENSAGEM returns the message, and
    // TIMEOUT returns null. Any other status falls through to the RuntimeException below.
    switch (resp.getCStat()) {
      case ERRO_VALIDACAO:
        throw new EnfileiramentoException(resp.getXMotivo());
      case NOVA_MENSAGEM:
        MensagemTransacionada msg = resp.getMensagem();
        // Under autocommit no id is kept, so a later commit or rollback sends nothing.
        this.idCommit = autocommit ? null : msg.getIdCommit();
        return msg.getMessage();
      case TIMEOUT:
        return null;
    }
    throw new RuntimeException("Erro inesperado: status nao mapeado: " + resp.getCStat());
  }

  /**
   * XStream default security plus an allow-list: besides XStream's defaults, only types under
   * br.com.zenmeren can be built from the XML.
   */
  private static XStream criarXStream() {
    XStream xstream = new XStream();
    XStream.setupDefaultSecurity(xstream);
    xstream.allowTypesByWildcard(new String[] {"br.com.zenmeren.**"});
    return xstream;
  }

  /**
   * True only when at least one Authorization header has a value other than BEARER + " null". For
   * example, a single header holding exactly that value gives false.
   */
  private boolean isAuthValid(RequestBuilder post) {
    Header[] headers = post.getHeaders(HttpHeadersUtil.AUTORIZATION.getValue());
    return ArrayUtils.isNotEmpty(headers) && Arrays.stream(headers)
        .anyMatch(a -> !(HttpHeadersUtil.BEARER + " null").equals(a.getValue()));
  }
}
