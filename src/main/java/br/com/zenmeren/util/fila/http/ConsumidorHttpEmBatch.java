/*
 * Consumes a batch of messages from a named queue in one HTTP POST with the CONSUMIR_BATCH action.
 * The commit ids of all returned messages are kept together and confirmed or rolled back in one
 * request as a JSON array. Compared with ConsumidorHttp, it sends no autocommit or compression
 * parameter, reads the reply as plain UTF-8 without the tag rewrite, and runs no Authorization
 * check before posting. Validation errors raise FalhaPermissaoFilaException.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.FalhaPermissaoFilaException;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp.ACAO;
import br.com.zenmeren.util.fila.http.exception.InvalidResponseCodeException;
import br.com.zenmeren.util.fila.http.server.MensagemTransacionada;
import br.com.zenmeren.util.fila.http.server.RespostaConsumoBatch;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.log4j.Logger;

public class ConsumidorHttpEmBatch extends AgenteHttpBase implements ConsumidorEmBatch {

  private static final Logger LOG = Logger.getLogger(ConsumidorHttpEmBatch.class);

  private final String selector;

  /**
   * Commit ids of the last NOVA_MENSAGEM batch, in message order; each new batch replaces them,
   * and a commit or rollback that succeeds sets them to null.
   */
  private List<String> idsCommits;

  public ConsumidorHttpEmBatch(final EnfileiradorConnectionConfig config, final String nomeFila,
      final String selector) {
    super(config, nomeFila);
    this.selector = selector;
  }

  @Override
  public List<Message> consumir() throws EnfileiramentoException {
    return consumir(getTimeoutEspera());
  }

  @Override
  public List<Message> consumir(final long timeout) throws EnfileiramentoException {
    return consumir(timeout, isCompactar());
  }

  @Override
  public boolean hasNext() throws EnfileiramentoException {
    throw new NotImplementedException("");
  }

  @Override
  public void commit() throws EnfileiramentoException {
    executarCommitOuRollback(true);
  }

  @Metric
  private void executarCommitOuRollback(final boolean commit)
      throws InvalidResponseCodeException, FalhaComunicacaoException {
    // A null or empty list is logged and the method returns without contacting the server, e.g. a
    // second commit right after the first.
    if (CollectionUtils.isEmpty(idsCommits)) {
      LOG.fatal("Commit/Rollback disparado sem ids pendentes.");
      return;
    }
    RequestBuilder post = preparePost();
    post.addParameter(ConstantesFilaHttp.PARAM_ACAO, (commit ?
        ACAO.COMMIT_BATCH :
        ACAO.ROLLBACK_BATCH).getValor());
    if (StringUtils.isNotBlank(selector)) {
      post.addParameter(ConstantesFilaHttp.PARAM_SELECTOR, selector);
    }
    // The whole list travels as one JSON string, e.g. ids a and b become ["a","b"].
    post.addParameter(ConstantesFilaHttp.PARAM_ID_COMMIT, new Gson().toJson(idsCommits));
    executePost(post);
    // Cleared only after executePost returns, so a failed post keeps the ids.
    this.idsCommits = null;
  }

  @Override
  public void rollback() throws EnfileiramentoException {
    executarCommitOuRollback(false);
  }

  @Metric
  public List<Message> consumir(final long timeout, final boolean compactar)
      throws EnfileiramentoException {
    RequestBuilder post = preparePost();
    post.addParameter(ConstantesFilaHttp.PARAM_ACAO, ACAO.CONSUMIR_BATCH.getValor());
    if (StringUtils.isNotBlank(selector)) {
      post.addParameter(ConstantesFilaHttp.PARAM_SELECTOR, selector);
    }
    post.addParameter(ConstantesFilaHttp.PARAM_TIMEOUT_MS, Long.toString(timeout));
    RespostaConsumoBatch resp = null;
    byte[] result = executePost(post);
    String resultString;
    try {
      resultString = new String(result, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new EnfileiramentoException(e);
    }
    // Uses the same restricted XStream allow-list as the single consumer; a parse failure
    // propagates as XStream's unchecked exception.
    resp = (RespostaConsumoBatch) criarXStream().fromXML(resultString);
    switch (resp.getCStat()) {
      case ERRO_VALIDACAO:
        throw new FalhaPermissaoFilaException(resp.getXMotivo());
      case NOVA_MENSAGEM:
        List<String> idsCommits = new ArrayList<>();
        List<Message> jmsMessages = new ArrayList<>();
        List<MensagemTransacionada> mensagens = resp.getMensagens();
        // The ids and messages are filled in the same order, so idsCommits.get(i) belongs to
        // message i.
        for (MensagemTransacionada mensagem : mensagens) {
          idsCommits.add(mensagem.getIdCommit());
          jmsMessages.add(mensagem.getMessage());
        }
        this.idsCommits = idsCommits;
        return jmsMessages;
      case TIMEOUT:
        // A timeout returns null rather than an empty list and leaves any pending ids untouched.
        return null;
    }
    throw new EnfileiramentoException("Erro inesperado: status nao mapeado: " + resp.getCStat());
  }

  private static XStream criarXStream() {
    XStream xstream = new XStream();
    XStream.setupDefaultSecurity(xstream);
    xstream.allowTypesByWildcard(new String[] {"br.com.zenmeren.**"});
    return xstream;
  }
}
