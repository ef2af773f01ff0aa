/*
 * Base class for JMS queue agents. The constructor makes sure the shared connection held by
 * JMSRegistry exists and is started, resolves the queue through the JMS admin, and opens a session
 * that is transacted when autoCommit is false. It then asks the subclass for its agent through
 * criarAgente. processar times the subclass's action and, on a JMSException, rebuilds the
 * connection, session and agent with recuperar and retries once. commit and rollback act on the
 * session, and fechar closes only the session.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminFactory;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.log4j.Logger;

abstract class AgenteJMS {
  protected static final Logger log = Logger.getLogger(AgenteJMS.class);

  /**
   * Cached: obterDestino resolves it once, so reconnects reuse the same Queue object.
   */
  private Queue queue;
  /**
   * true gives a non-transacted AUTO_ACKNOWLEDGE session; false gives a transacted session that
   * needs commit or rollback.
   */
  private boolean autoCommit = true;
  protected Session session;
  /**
   * Built by the subclass in criarAgente and cast back by the subclass in action.
   */
  protected Object agent;
  /**
   * Created lazily by hasNext and dropped on every disconnect, so a new session gets a new
   * browser.
   */
  private QueueBrowser browser;
  private String nomeFila;

  /**
   * Total time in ms spent in action across all calls, logged by fechar.
   */
  protected long totalActionTime = 0L;

  protected final String messageSelector;

  /**
   * Closes the session and re-runs conectar, returning false on any exception instead of throwing
   * it.
   */
  boolean ping() {
    try {
      desconectar();
      conectar();
    } catch (Exception ex) {
      log.debug("Servico JMS nao inicializado", ex);
      return false;
    }
    return true;
  }

  AgenteJMS(String pNomeFila, boolean autoCommit)
      throws JMSException, EnfileiramentoException {
    this(pNomeFila, autoCommit, (String) null);
  }

  AgenteJMS(String pNomeFila, boolean autoCommit, String messageSelector)
      throws JMSException, EnfileiramentoException {
    log.debug("Construtor - inicio");
    log.debug("autocommit = " + autoCommit);
    log.debug("nomeFila = " + pNomeFila);
    this.autoCommit = autoCommit;
    this.messageSelector = messageSelector;
    // The connection is opened only when the registry has none, so all agents share one
    // connection.
    if (JMSRegistry.getInstanceConnection() == null) {
      log.debug("A conexao ainda nao foi estabelecida");
      log.debug("Carregando configuracao");
      log.debug("Conectando - inicio");
      conectar();
      log.debug("Conectando - fim");
    }
    // nomeFila must be set before inicializar, which reads it to find the queue.
    nomeFila = pNomeFila;
    try {
      log.debug("Inicializacao fila - inicio");
      inicializar();
      log.debug("Inicializacao fila - fim");
    } catch (EnfileiramentoException ex) {
      log.warn("Conexao perdida. Tentando reconectar");
      recuperar();
      log.warn("Conexao reestabelecida com sucesso");
    }
    log.debug("Construtor - fim");
  }


  AgenteJMS(String pNomeFila) throws JMSException, EnfileiramentoException {
    this(pNomeFila, true);
  }


  private void desconectar() {
    // Dropping the browser forces hasNext to build a new one on the next session; errors while
    // closing are ignored.
    browser = null;
    try {
      fechar();
    } catch (EnfileiramentoException e) {
    }
  }

  private void conectar() throws JMSException, EnfileiramentoException {
    // start is needed because a JMS connection does not deliver messages to consumers until it is
    // started.
    JMSRegistry.begin();
    JMSRegistry.getInstanceConnection().start();
  }

  private void inicializar() throws JMSException, EnfileiramentoException {
    queue = (Queue) obterDestino(nomeFila);
    session = criarSessao();
    agent = criarAgente();
  }


  /**
   * The browser is built once and reused, and each call takes a fresh enumeration from it. After a
   * JMSException it tries to reconnect but throws either way, so the caller must retry.
   */
  public boolean hasNext() throws EnfileiramentoException {
    try {
      if (browser == null)
        browser = session.createBrowser(queue, messageSelector);
      return browser.getEnumeration().hasMoreElements();
    } catch (JMSException e) {
      log.warn("Tentando reconectar...");
      try {
        recuperar();
      } catch (Exception ex) {
        log.error("Erro ao reconectar... desistindo.");
        throw new EnfileiramentoException(
            "Erro na verificacao de existencia de mensagens.", ex);
      }
      log.error("Erro de conexao");
      throw new EnfileiramentoException(
          "Erro na verificacao de existencia de mensagens.", e);
    }
  }

  /**
   * The order matters: the session must be closed and the connection ready before inicializar
   * opens a new session and agent on it.
   */
  protected void recuperar() throws JMSException, EnfileiramentoException {
    desconectar();
    conectar();
    inicializar();
  }

  protected abstract Object criarAgente() throws JMSException;

  /**
   * Retries once: after a JMSException it calls recuperar and runs the action again. An
   * EnfileiramentoException from that attempt passes through unchanged, while any other failure,
   * including a second JMSException, is wrapped with the first exception as its cause.
   */
  protected Message processar(Serializable msg, long timeout,
      Map<String, ? extends Object> messageProperties)
          throws EnfileiramentoException {
    try {
      return _processar(msg, timeout, messageProperties);
    } catch (JMSException ex) {
      log.warn("Tentando reconectar 1 vez: " + ex.getMessage(), ex);
      try {
        recuperar();
        return _processar(msg, timeout, messageProperties);
      } catch (EnfileiramentoException e) {
        throw e;
      } catch (Exception e) {
        throw new EnfileiramentoException(ex.getMessage(), ex);
      }
    }
  }

  /**
   * Same single-retry logic as the Serializable variant, for text payloads; the first failure is
   * logged without its stack trace.
   */
  protected String processar(String msg, long timeout,
      Map<String, ? extends Object> messageProperties)
          throws EnfileiramentoException {
    try {
      return _processar(msg, timeout, messageProperties);
    } catch (JMSException ex) {
      log.warn("Tentando reconectar 1 vez: " + ex.getMessage());
      try {
        recuperar();
        return _processar(msg, timeout, messageProperties);
      } catch (EnfileiramentoException e) {
        throw e;
      } catch (Exception e) {
        throw new EnfileiramentoException(ex.getMessage(), ex);
      }
    }
  }

  private Message _processar(Serializable msg, long timeout,
      Map<String, ? extends Object> messageProperties) throws JMSException {
    long inicio = System.currentTimeMillis();
    Message actionResult = action(msg, timeout, messageProperties);
    long t = System.currentTimeMillis() - inicio;
    totalActionTime += t;
    // Logs a warning when the action ran more than 500 ms past its timeout. For example, a timeout
    // of 2000 warns above 2500 ms, and a timeout of 0 warns above 500 ms.
    if (t > timeout + 500)
      log.warn("tempo de enfileiramento/consumo: " + t);
    return actionResult;
  }

  private String _processar(String msg, long timeout,
      Map<String, ? extends Object> messageProperties) throws JMSException {
    long inicio = System.currentTimeMillis();
    String actionResult = action(msg, timeout, messageProperties);
    long t = System.currentTimeMillis() - inicio;
    totalActionTime += t;
    if (t > timeout + 500)
      log.warn("tempo de enfileiramento/consumo: "
          + (System.currentTimeMillis() - inicio));

    return actionResult;
  }

  public void commit() throws EnfileiramentoException {
    try {
      session.commit();
    } catch (JMSException ex) {
      log.error(ex.getMessage(), ex);
      throw new EnfileiramentoException("Erro ao comitar a transacao", ex);
    }
  }

  public void rollback() throws EnfileiramentoException {
    try {
      session.rollback();
    } catch (JMSException ex) {
      log.error(ex.getMessage(), ex);
      throw new EnfileiramentoException("Erro ao comitar a transacao", ex);
    }
  }

  protected abstract Message action(Serializable msg, long timeout,
      Map<String, ? extends Object> messageProperties) throws JMSException;

  protected abstract String action(String msg, long timeout,
      Map<String, ? extends Object> messageProperties) throws JMSException;

  private Session criarSessao() throws JMSException {
    // The transacted flag is the opposite of autoCommit; under JMS, the acknowledge mode is
    // ignored for a transacted session.
    return JMSRegistry.getInstanceConnection().createSession(!autoCommit,
        Session.AUTO_ACKNOWLEDGE);
  }

  private Destination obterDestino(String destName)
      throws EnfileiramentoException {
    // Only the first lookup calls garantirFila; later calls return the cached queue and ignore
    // destName.
    if (queue == null)
      queue = JmsAdminFactory.getJmsAdmin().garantirFila(destName);

    return queue;
  }

  protected Queue getFila() {
    return queue;
  }

  /**
   * Closing the session also closes the consumer or producer created on it; the shared connection
   * stays open.
   */
  public void fechar() throws EnfileiramentoException {
    String name = getClass().getName();
    // Takes the simple class name, for example "ConsumidorJMS" from the fully qualified name.
    name = name.substring(name.lastIndexOf('.') + 1);
    log.debug("Tempo total de acao deste " + name + ": " + totalActionTime);
    try {
      if (session != null)
        session.close();
    } catch (JMSException e) {
      throw new EnfileiramentoException("Erro ao fechar conexao JMS do " + name,
          e);
    }
  }

  public String getNomeFila() {
    return nomeFila;
  }
}
