/*
 * Pulls messages one at a time from a consumer obtained through FilaFactory and hands each to a
 * ConsumidorListener. It then commits the message, rolls it back or re-enqueues it. run() opens
 * the consumer and loops in one of three modes: autocommit, synchronous commit decided by the
 * listener's boolean result, or asynchronous commit. In asynchronous mode the loop thread waits on
 * this object's monitor until another thread calls commit, rollback or an AndStop variant.
 * Failures reopen the consumer through init and pause, with a delay that grows on permission
 * errors. The stop flag, currentMessage, sinalCommit and idCommit are shared between the loop
 * thread and the callers of the public signalling methods.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class ConsumidorNotificanteOneMessage implements
      ConsumidorNotificante
{
  private static final int    DELAY_PADRAO        = 0;

  /**
   * One minute in milliseconds, the receive timeout used by the three-argument constructor.
   */
  private static final int    TIMEOUT_PADRAO      = 1 * 1000 * 60;

  /**
   * Ceiling of 30 seconds for delayIfError, reached by steps of DELAY_IF_ERROR_PADRAO after
   * repeated permission failures.
   */
  private static final int    MAX_DELAY_IF_ERROR  = 1000 * 30;

  private static final int    DELAY_IF_ERROR_PADRAO = 500;

  private static Logger       LOG = Logger.getLogger(ConsumidorNotificanteOneMessage.class);

  protected final String      idFila;

  protected final String      tipoFila;

  protected String            messageSelector;

  protected Consumidor        consumidor;

  /**
   * Volatile because parar and the AndStop methods set it from other threads while the loops read
   * it without holding the lock.
   */
  private volatile boolean    stop                = false;

  /**
   * Only counts when idleModeEnabled is also true; together they switch polling to timeoutIdle and
   * delayIfEmptyIdle.
   */
  private boolean             idle                = false;

  /**
   * Cleared at the start of init and set only after a new consumer exists, so a failed init makes
   * the next loop pass call init again.
   */
  private boolean             inited              = false;

  private boolean             idleModeEnabled     = false;

  private boolean             autocommit          = false;

  private boolean             commitAssincrono;

  private boolean             stopIfEmpty         = false;

  private int                 ackMode = Session.AUTO_ACKNOWLEDGE;

  /**
   * Null means the asynchronous loop is still waiting for a decision; the commit and rollback
   * methods fill it in.
   */
  private SINAL_COMMIT        sinalCommit         = null;

  /**
   * Random token drawn for each asynchronous message; callers that pass a non-null id to commit or
   * rollback must match it.
   */
  private long                idCommit;

  private long                timeout;

  private long                timeoutIdle;

  private long                delayIfEmpty;

  private long                delayIfEmptyIdle;

  private long                delayIfError;

  private Message             currentMessage      = null;

  private ConsumidorListener  listener;

  private EnfileiradorInsistente enfileirador     = null;

  /**
   * Holds the JMS IDs of messages whose commit is under way. If commit throws, the ID stays here,
   * so a redelivered copy is committed without calling the listener a second time.
   */
  private Set<String>         setIdsProcessados   = new HashSet<String>();

  private enum SINAL_COMMIT
  {
    COMMIT, ROLLBACK
  }

  public ConsumidorNotificanteOneMessage(String id,
        String tipoFila,
        ConsumidorListener listener)
  {
    this(id, tipoFila, listener, false, TIMEOUT_PADRAO, DELAY_PADRAO, null);
  }

  public ConsumidorNotificanteOneMessage(String id,
        String tipoFila,
        ConsumidorListener listener,
        boolean assincrono,
        long timeout,
        long delayIfEmpty,
        String messageSelector)
  {
    this.delayIfError = DELAY_IF_ERROR_PADRAO;
    this.idFila = id;
    this.tipoFila = tipoFila;
    this.listener = listener;
    this.commitAssincrono = assincrono;
    this.timeout = timeout;
    this.delayIfEmpty = delayIfEmpty;
    this.messageSelector = messageSelector;

    // Example with the defaults: timeout 60000 and delay 0 give totaltime 60000, so
    // delayIfEmptyIdle = 180000 - 600 = 179400. An idle empty poll then lasts 600 + 179400 ms,
    // three times the normal cycle.
    long totaltime = delayIfEmpty + timeout;
    this.timeoutIdle = 600;
    this.delayIfEmptyIdle = (totaltime * 3) - this.timeoutIdle;

    if (timeout == 0)
      LOG.warn("O timeout esta definido como 0. Isso pode causar problemas de comunicacao se o servidor de fila cair");
  }

  public void setListener(ConsumidorListener listener)
  {
    this.listener = listener;
  }

  /**
   * If newConsumidor throws, consumidor stays null and inited stays false, and the caller sees the
   * exception. A failure while closing the old consumer is only logged at debug level.
   */
  protected void init() throws EnfileiramentoException
  {
    inited = false;
    try
    {
      if (consumidor != null)
      {
        consumidor.fechar();
        consumidor = null;
      }
    }
    catch (EnfileiramentoException ex)
    {
      LOG.debug(ex.getMessage());
    }

    consumidor = newConsumidor();
    inited = true;
  }

  protected Consumidor newConsumidor() throws EnfileiramentoException
  {
    return FilaFactory.getInstance(tipoFila).getConsumidor(idFila,
          autocommit,
          ackMode,
          messageSelector);

  }

  public void run()
  {
    // Records this thread's name and start time for the DumpThreads watchdog.
    DumpThreads.ping();
    try
    {
      init();
    }
    catch (EnfileiramentoException ex)
    {
      LOG.fatal("Nao foi possivel subir o processador por problema na fila.",
            ex);
    }

    // The mode is picked once per run from autocommit. An init failure above does not stop the
    // loop, because inited is still false and the loop retries init.
    if (autocommit)
      this.executeWithAutocommit();
    else
      this.execute();

    // Runs after the loop ends through stop, closing the consumer and dropping the reference.
    if (consumidor != null)
    {
      try
      {
        consumidor.fechar();
      }
      catch (EnfileiramentoException e)
      {
        LOG.warn("Erro ao finalizar o consumidor: " + e.getMessage(), e);
      }
      consumidor = null;
    }

    LOG.info(String.format("ConsumidorNotificante da fila '%s' FINALIZADO!",
          idFila));
  }

  @Deprecated
  @Metric
  private void execute()
  {
    // Cleared after each pass that ends without an exception, including a pass that found no
    // message, so that the finally block can reset the error delay.
    boolean thereIsFailure = false;
    while (!stop)
    {
      Message obj = null;

      try
      {
        if (!inited)
          init();

        LOG.debug("Consumir mensagem - start");

        obj = obterMensagem();
        if (obj == null)
        {
          // parar sets stop, so this continue ends the loop on the next check.
          if (stopIfEmpty)
            parar();
          continue;
        }
        LOG.info("Nova mensagem encontrada, iniciando processamento");
        if (!commitAssincrono)
        {
          processarComCommitSincrono(obj);
        }
        else
        {
          processarComCommitAssincrono(obj);
        }

        LOG.debug("Consumir mensagem - end");
        thereIsFailure = false;
      }
      catch (FalhaComunicacaoException e)
      {
        thereIsFailure = true;
        LOG.debug("Falha na comunicacao com o servidor", e);
        // Communication failures use a fixed 500 ms pause and do not increase delayIfError.
        pausarThread(DELAY_IF_ERROR_PADRAO);
        initSilent();
      }
      catch (FalhaPermissaoFilaException e)
      {
        thereIsFailure = true;
        LOG.error("Problemas com enfileiramento no ConsumidorNotificante da fila "
              + idFila
              + ". Aguardando "
              + delayIfError
              + "ms pela solucao do problema.", e);

        // Waits the current delay, reopens the consumer, then grows the delay for the next
        // failure. Example: 500, 1000, 1500 and so on up to 30000; the log line shows the delay
        // before it grows.
        pausarThread(this.delayIfError);
        initSilent();
        aumentarDelayIfError();
      }
      catch (EnfileiramentoException | JMSException ex)
      {
        thereIsFailure = true;
        LOG.error("Problemas com enfileiramento no ConsumidorNotificante da fila "
              + idFila
              + ". Aguardando "
              + delayIfError
              + "ms pela solucao do problema.", ex);
        pausarThread(this.delayIfError);
        initSilent();
      }
      catch (RuntimeException ex)
      {
        // A runtime error, such as one thrown by the listener, rolls back the open transaction so
        // the broker can redeliver the message; the consumer is not reopened.
        thereIsFailure = true;
        LOG.fatal("Erro inesperado", ex);
        try
        {
          consumidor.rollback();
          pausarThread(DELAY_IF_ERROR_PADRAO);
        }
        catch (EnfileiramentoException ex1)
        {
          LOG.fatal("Nao foi possivel recuperar a mensagem.", ex1);
        }
      }
      catch (ReenfileirarException e)
      {
        thereIsFailure = true;
        LOG.warn("Tentando reenfileirar mensagem. Motivo: " + e.getMessage());
        try
        {
          consumidor.commit();
          LOG.debug("Mensagem comitada!");
          reenfileirar(obj);
          LOG.debug("Mensagem reenfileirada!");
        }
        catch (EnfileiramentoException e1)
        {
          try
          {
            pausarThread(DELAY_IF_ERROR_PADRAO);
            reenfileirar(obj);
            pausarThread(DELAY_IF_ERROR_PADRAO);
          }
          catch (EnfileiramentoException e2)
          {
            LOG.fatal("Nao foi possivel recuperar a mensagem.", e2);
          }
        }
      }
      finally
      {
        // Only a pass that ends without failure restores the delay; consecutive permission
        // failures keep growing it.
        if (!thereIsFailure)
          resetDelayIfError();
      }
    }
  }

  private void resetDelayIfError()
  {
    if(this.delayIfError != DELAY_IF_ERROR_PADRAO)
    {
      this.delayIfError = DELAY_IF_ERROR_PADRAO;
      LOG.debug("Delay resetado para " + delayIfError + "ms");
    }
  }

  private void aumentarDelayIfError()
  {
    this.delayIfError = Math.min(MAX_DELAY_IF_ERROR, this.delayIfError + DELAY_IF_ERROR_PADRAO);
    LOG.warn("Irei esperar " + delayIfError + " ms na proxima tentativa com erro...");
  }

  /**
   * When an interrupt arrives, it is logged and the interrupt status ends up cleared, so the loops
   * keep running; only the stop flag ends them.
   */
  private void pausarThread(long sleepPadrao)
  {
    try
    {
      Thread.sleep(sleepPadrao);
    }
    catch (InterruptedException iex)
    {
      LOG.error("Sono da thread interrompido", iex);
      Thread.interrupted();
    }
  }

  @Metric
  private Message obterMensagem() throws EnfileiramentoException
  {
    // Idle timing applies only when idle mode is both enabled and active.
    long mytimeout = (idleModeEnabled && idle ? timeoutIdle : timeout);
    Message obj = consumidor.consumir(mytimeout);
    // Stop is checked after the receive: a message taken while stopping is rolled back and null is
    // returned, so the message stays on the queue.
    if (this.stop)
    {
      try
      {
        consumidor.rollback();
      }
      catch (EnfileiramentoException ex)
      {
        LOG.warn("Recebi comando de parar, havia pego uma mensagem da fila, "
              + "mas nao foi possivel dar rollback explicito.");
      }
      return null;
    }

    // When the receive times out with no message, the consumer is reopened before the empty-queue
    // pause. An init failure here reaches execute as an EnfileiramentoException.
    if (obj == null)
    {
      LOG.debug("Consumir mensagem - timeout atingido");
      init();

      long mydelay = (idleModeEnabled && idle) ? delayIfEmptyIdle
            : delayIfEmpty;
      if (mydelay > 0)
        pausarThread(mydelay);

      LOG.debug("Timeout atingido.");
      return null;
    }
    return obj;
  }

  /**
   * A true result from the listener commits the message and a false one rolls it back so the
   * message is redelivered.
   */
  private void processarComCommitSincrono(Message obj)
        throws JMSException,
        EnfileiramentoException,
        ReenfileirarException
  {
    String messageID = obj.getJMSMessageID();
    if (setIdsProcessados.contains(messageID))
    {
      LOG.info("Mensagem ja havia sido processada em rodada anterior e sera descartada (provavelmente falha no commit)");
      consumidor.commit();
      setIdsProcessados.remove(messageID);
    }
    else if (listener.novaMensagem(idFila, obj))
    {
      // The ID is added before commit and removed only after commit returns, so a commit that
      // throws leaves the mark behind for the duplicate check above.
      setIdsProcessados.add(messageID);
      consumidor.commit();
      setIdsProcessados.remove(messageID);
    }
    else
    {
      consumidor.rollback();
    }
  }

  /**
   * Synchronized so that wait() releases this monitor, which lets the synchronized commit and
   * rollback methods run on other threads. The listener's return value is ignored here; only the
   * signal decides the outcome.
   */
  private synchronized void processarComCommitAssincrono(Message obj)
        throws ReenfileirarException,
        EnfileiramentoException,
        JMSException
  {
    String messageID = obj.getJMSMessageID();

    if (setIdsProcessados.contains(messageID))
    {
      LOG.info("Mensagem ja havia sido processada em rodada anterior e sera descartada (provavelmente falha no commit)");
      consumidor.commit();
      setIdsProcessados.remove(messageID);
      return;
    }

    this.currentMessage = obj;
    this.sinalCommit = null;
    // A new token is drawn before the listener runs, so the listener can read it through
    // getIdCommit and pass it back.
    idCommit = RandomUtils.nextLong();
    listener.novaMensagem(idFila, obj);
    try
    {
      // The loop guards against spurious wakeups. A wakeup from parar leaves sinalCommit null,
      // which leads to the rollback below.
      while (this.sinalCommit == null && !stop)
        wait();

      if (this.sinalCommit == null)
      {
        try
        {
          consumidor.rollback();
        }
        catch (EnfileiramentoException ex)
        {
          LOG.warn("Recebi comando de parar, havia pego uma mensagem da fila, "
                + "mas nao foi possivel dar rollback explicito.");
        }
        return;
      }

    }
    catch (InterruptedException e)
    {
      LOG.info("Sono da thread interrompido", e);
      Thread.interrupted();
    }

    if (this.sinalCommit == SINAL_COMMIT.COMMIT)
    {
      setIdsProcessados.add(messageID);
      consumidor.commit();
      setIdsProcessados.remove(messageID);
    }
    else
    {
      consumidor.rollback();
    }
    this.currentMessage = null;
  }

  /**
   * No transaction is used here. With CLIENT_ACKNOWLEDGE the message is acknowledged only after
   * the listener returns true; a false result is only logged.
   */
  private void executeWithAutocommit()
  {
    while (!stop)
    {
      Message obj = null;
      try
      {
        if (!inited)
          init();

        LOG.debug("Consumir mensagem com autocommit- start");

        long mytimeout = (idleModeEnabled && idle ? timeoutIdle : timeout);
        obj = consumidor.consumir(mytimeout);
        if (obj == null)
        {
          // With stopIfEmpty set, the loop stops at the first empty receive without reopening the
          // consumer.
          if (stopIfEmpty)
          {
            this.parar();
            continue;
          }
          LOG.debug("Consumir mensagem com autocommit - timeout atingido");
          init();

          long mydelay = (idleModeEnabled && idle) ? delayIfEmptyIdle
                : delayIfEmpty;

          if (mydelay > 0)
            pausarThread(mydelay);

          LOG.debug("Timeout atingido.");
          continue;
        }

        if (listener.novaMensagem(idFila, obj))
        {
          if (ackMode == Session.CLIENT_ACKNOWLEDGE)
          {
            try
            {
              obj.acknowledge();
            }
            catch (JMSException e)
            {
              LOG.error("Ocorreu um erro ao confirmar o consumo da fila JMS", e);
            }
          }
        }
        else
        {
          LOG.debug("Ocorreu um erro ao processar a mensagem na fila" + obj.getJMSMessageID() + " - " + idFila);
        }
      }
      catch (Exception e)
      {
        try
        {
          // Under AUTO_ACKNOWLEDGE a received message is already acknowledged, so it is
          // re-enqueued after any error. Under CLIENT_ACKNOWLEDGE only a ReenfileirarException
          // re-enqueues. Other modes do neither.
          if (ackMode == Session.AUTO_ACKNOWLEDGE && obj != null)
            {
              LOG.debug("Ocorreu um erro, tentarei reenfileirar a mensagem.");
              reenfileirar(obj);
            }
          else if (ackMode == Session.CLIENT_ACKNOWLEDGE)
            {
              if (e instanceof ReenfileirarException)
              {
                LOG.warn("Mensagem sera reenfileirada para posterior tentativa no proximo consumo");
                reenfileirar(obj);
              }
              else
                LOG.warn("Ocorreu um erro e a mensagem nao sera reenfileirada na fila JMS.");
            }
        }
        catch (EnfileiramentoException e1)
          {
            LOG.error("Nao foi possivel reenfileirar a mensagem.");
          }
        LOG.error("Fatal error!", e);

      }
    }
    LOG.warn(String.format("Encerrando ConsumidorNotificante para '%s'",
          idFila));
  }

  /**
   * verificarId receives the current idCommit, so only verificarAssincrono can reject this call.
   * With commit true and a pending message, it signals the waiting loop before returning the
   * message.
   */
  public synchronized Message fetchCurrent(boolean commit)
  {
    verificarAssincrono();
    verificarId(idCommit);
    if (currentMessage != null && commit)
      commit();
    return currentMessage;
  }

  private void verificarAssincrono()
  {
    if (!this.commitAssincrono)
      throw new IllegalStateException("Metodo destinado somente para o modo 'commitAssincrono'");
  }

  /**
   * A null id skips the check, and the no-argument variants pass null.
   */
  private void verificarId(Long id)
  {
    if (id != null)
    {
      if (id.longValue() != this.idCommit)
        throw new IllegalStateException("O ID do commit informado nao corresponde ao atual.");
    }
  }

  public synchronized void commit()
  {
    this.commit(null);
  }

  /**
   * The signal only takes effect while processarComCommitAssincrono is waiting, because that
   * method resets sinalCommit to null for each new message.
   */
  public synchronized void commit(Long idCommit)
  {
    verificarAssincrono();
    verificarId(idCommit);
    this.sinalCommit = SINAL_COMMIT.COMMIT;
    acordarThreads();
  }

  public synchronized boolean hasMessage()
  {
    verificarAssincrono();
    return currentMessage != null;
  }

  public synchronized void commitAndStop()
  {
    this.commitAndStop(null);
  }

  /**
   * Also sets stop, so the loop exits once the commit has been done.
   */
  public synchronized void commitAndStop(Long idCommit)
  {
    verificarAssincrono();
    verificarId(idCommit);
    this.sinalCommit = SINAL_COMMIT.COMMIT;
    this.stop = true;
    acordarThreads();
  }

  public synchronized void rollback()
  {
    this.rollback(null);
  }

  public synchronized void rollback(Long idCommit)
  {
    verificarAssincrono();
    verificarId(idCommit);
    this.sinalCommit = SINAL_COMMIT.ROLLBACK;
    acordarThreads();
  }

  public synchronized void rollbackAndStop()
  {
    this.rollbackAndStop(null);
  }

  public synchronized void rollbackAndStop(Long idCommit)
  {
    verificarAssincrono();
    verificarId(idCommit);
    this.sinalCommit = SINAL_COMMIT.ROLLBACK;
    this.stop = true;
    acordarThreads();
  }

  public boolean isCommitAssincrono()
  {
    return commitAssincrono;
  }

  public void setCommitAssincrono(boolean commitAssincrono)
  {
    this.commitAssincrono = commitAssincrono;
  }

  public void setAckMode(int ackMode)
  {
    this.ackMode = ackMode;
  }

  public void setAutoCommit(boolean autoCommit)
  {
    this.autocommit = autoCommit;
  }

  public long getDelayIfEmpty()
  {
    return delayIfEmpty;
  }

  public void setDelayIfEmpty(long delayIfEmpty)
  {
    this.delayIfEmpty = delayIfEmpty;
  }

  public long getTimeout()
  {
    return timeout;
  }

  public void setTimeout(long timeout)
  {
    this.timeout = timeout;
  }

  public String getIdFila()
  {
    return this.idFila;
  }

  /**
   * Synchronized because acordarThreads calls notifyAll, which needs this monitor; the wakeup
   * frees a waiting asynchronous loop.
   */
  @Override
  public synchronized void parar()
  {
    stop = true;
    acordarThreads();
  }

  public long getIdCommit()
  {
    return this.idCommit;
  }

  /**
   * Uses the same five fields as equals, so equal instances have equal hashes; the setters for
   * these fields change both results.
   */
  public int hashCode()
  {
    HashCodeBuilder hb = new HashCodeBuilder();
    hb.append(idFila)
          .append(timeout)
          .append(delayIfEmpty)
          .append(messageSelector)
          .append(commitAssincrono);

    return hb.toHashCode();
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;

    EqualsBuilder eb = new EqualsBuilder();
    ConsumidorNotificanteOneMessage other = (ConsumidorNotificanteOneMessage) obj;
    eb.append(commitAssincrono, other.commitAssincrono);
    eb.append(delayIfEmpty, other.delayIfEmpty);
    eb.append(idFila, other.idFila);
    eb.append(messageSelector, other.messageSelector);
    eb.append(timeout, other.timeout);

    return eb.isEquals();
  }

  private void reenfileirar(Message msg) throws EnfileiramentoException
  {
    getEnfileirador().enfileirar(msg);
  }

  /**
   * Double-checked creation under this monitor, so the sender is built on the first re-enqueue and
   * reused afterwards.
   */
  private EnfileiradorInsistente getEnfileirador() throws EnfileiramentoException
  {
    if(this.enfileirador == null)
    {
      synchronized (this)
        {
          if(this.enfileirador == null)
            this.enfileirador = new EnfileiradorInsistente(this.tipoFila, this.idFila);
        }
    }
    return this.enfileirador;
  }

  public boolean isIdle()
  {
    return idle;
  }

  public void setIdle(boolean idle)
  {
    LOG.info(String.format("Consumidor '%s' da fila '%s' entrando em modo IDLE",
          Thread.currentThread().getName(),
          idFila));
    this.idle = idle;
  }

  public long getTimeoutIdle()
  {
    return timeoutIdle;
  }

  public void setTimeoutIdle(long timeoutIdle)
  {
    this.timeoutIdle = timeoutIdle;
  }

  public long getDelayIfEmptyIdle()
  {
    return delayIfEmptyIdle;
  }

  public void setDelayIfEmptyIdle(long delayIfEmptyIdle)
  {
    this.delayIfEmptyIdle = delayIfEmptyIdle;
  }

  public boolean isIdleModeEnabled()
  {
    return idleModeEnabled;
  }

  public void setIdleModeEnabled(boolean idleModeEnabled)
  {
    this.idleModeEnabled = idleModeEnabled;
  }

  public void setMessageSelector(String messageSelector)
  {
    this.messageSelector = messageSelector;
  }

  public boolean isStopIfEmpty()
  {
    return stopIfEmpty;
  }

  public void setStopIfEmpty(boolean stopIfEmpty)
  {
    this.stopIfEmpty = stopIfEmpty;
  }

  @Override
  public boolean hasNext() throws EnfileiramentoException
  {
    return this.consumidor.hasNext();
  }

  /**
   * notifyAll requires the caller to hold this object's monitor; every caller shown is
   * synchronized.
   */
  protected void acordarThreads()
  {
    LOG.debug("Acordando threads");
    this.notifyAll();
  }

  /**
   * Used on error paths, where an init failure is only logged; inited stays false, so the next
   * pass retries.
   */
  protected void initSilent()
  {
    try
    {
      init();
    }
    catch (EnfileiramentoException e)
    {
      LOG.fatal("Erro fatal na reinicializacao da thread: " + e.getMessage(), e);
    }
  }
}
