/*
 * Runs on its own thread and pulls messages from several queues in priority order. Each pass asks
 * the queues from first to last and stops at the first one that returns a message, so a later
 * queue is read only when every earlier one came back empty within the timeout. The message goes
 * to the listener, and its boolean answer decides between commit and rollback on the consumer that
 * produced it. Consumers sit in an array parallel to idFilas and are built by init through the
 * overridable newConsumidor; loopCompleto is a hook run after every pass. parar sets a volatile
 * flag, after which the loop exits and closes every consumer.
 */
package br.com.zenmeren.util.fila;

import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;

import org.apache.log4j.Logger;

public class PoolConsumidoresPriorizados implements Runnable {
  private static Logger log = Logger.getLogger(ConsumidorNotificante.class);

  /**
   * Extra wait in ms added to the first receive of a pass that follows an empty pass; used by the
   * two-argument constructor.
   */
  protected static final long DELAY_PADRAO = 20000;

  /**
   * Receive timeout in ms for each queue, used by the two-argument constructor.
   */
  protected static final long TIMEOUT_PADRAO = 50;

  private final String[] idFilas;

  private final long timeout;

  private final long delayIfEmpty;

  /**
   * One slot per queue id, at the same index as in idFilas; a null slot makes run call init again.
   */
  private final Consumidor[] consumidores;

  /**
   * Read by newConsumidor, so a change takes effect only when consumers are next created.
   */
  protected String messageSelector;

  private ConsumidorListener listener;

  /**
   * Declared volatile so the run thread sees a parar call made from another thread.
   */
  private volatile boolean stop = false;

  public PoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener,
      long timeout, long delayIfEmpty) {
    // At least two distinct queue ids are required. For example, {"a","b","a"} passes the length
    // check but fails the duplicate check at index 2.
    if (idFilas == null || idFilas.length < 2) {
      throw new IllegalArgumentException("Devem ser especificadas ao menos "
          + "duas filas: " + idFilas);
    }
    Set<String> set = new HashSet<String>();
    for (int i = 0; i < idFilas.length; i++) {
      if (set.contains(idFilas[i])) {
        throw new IllegalArgumentException("Existem duas filas com o mesmo id: "
            + idFilas[i]);
      }
      set.add(idFilas[i]);
    }
    this.idFilas = idFilas;
    this.listener = listener;
    this.timeout = timeout;
    this.delayIfEmpty = delayIfEmpty;
    // Slots start null and are filled only when run calls init.
    consumidores = new Consumidor[idFilas.length];
    // A zero timeout is accepted; it only produces a warning in the log.
    if (timeout == 0) {
      log.warn("O timeout esta definido como 0. Isso pode causar " +
          "problemas de comunicacao se o servidor de fila cair");
    }
  }

  public PoolConsumidoresPriorizados(String[] idFilas, ConsumidorListener listener) {
    this(idFilas, listener, TIMEOUT_PADRAO, DELAY_PADRAO);
  }

  public void setListener(ConsumidorListener listener) {
    this.listener = listener;
  }

  /**
   * Replaces every consumer. An existing one is closed first, and a close failure is only logged
   * at debug level, so the replacement still happens. If newConsumidor throws, the exception
   * propagates and the later slots keep their previous consumers.
   */
  protected void init() throws EnfileiramentoException {
    for (int i = 0; i < idFilas.length; i++) {
      try {
        if (consumidores[i] != null) {
          consumidores[i].fechar();
          consumidores[i] = null;
        }
      } catch (EnfileiramentoException ex) {
        log.debug(ex.getMessage());
      }
      consumidores[i] = newConsumidor(idFilas[i]);
    }
  }

  /**
   * Passes false and the current messageSelector to the factory; subclasses override this to build
   * a different kind of consumer.
   */
  protected Consumidor newConsumidor(String idFila) throws EnfileiramentoException {
    return (FilaFactory.getInstance()).getConsumidor(idFila, false, messageSelector);
  }

  /**
   * Hook called at the end of every pass, whether or not a message arrived; it does nothing here.
   */
  protected void loopCompleto() throws EnfileiramentoException {
  }

  @Override
  public void run() {
    // Set to true when the previous pass got nothing from any queue.
    boolean vazio = false;
    try {
      // A failed init is logged, but the loop still starts; the first null slot it meets calls
      // init again.
      init();
    } catch (EnfileiramentoException ex) {
      log.fatal("Nao foi possivel subir o PoolConsumidoresPriorizado por problema em uma das fila.", ex);
    }
    loop:
    while (!stop) {
      Message obj = null;
      String idFila = null;
      Consumidor consumidor = null;
      try {
        log.debug("Consumir mensagem - start");

        for (int i = 0; i < consumidores.length && obj == null; i++) {
          idFila = idFilas[i];
          consumidor = consumidores[i];
          // A missing consumer triggers init and restarts the pass from the highest-priority
          // queue. If init throws here, the EnfileiramentoException handler below sleeps and
          // retries.
          if (consumidor == null) {
            init();
            continue loop;
          }

          // Only the first receive after an empty pass gets the extra delay, because vazio is
          // cleared right after it. With the defaults, that receive waits 20050 ms and each later
          // queue waits 50 ms.
          long ms = vazio ? delayIfEmpty + timeout : timeout;
          obj = consumidor.consumir(ms);
          vazio = false;
          // If parar was called during the receive, rollback hands back any message just taken,
          // and the loop ends without delivering it.
          if (stop) {
            try {
              consumidor.rollback();
            } catch (EnfileiramentoException ex) {
              log.warn("Recebi comando de parar, havia pego uma mensagem da fila "
                  + idFilas[i] + ", mas nao foi possivel dar "
                  + "rollback explicito.");
            }
            break loop;
          }
        }

        // A null value here means every queue came back empty in this pass.
        if (obj == null) {
          vazio = true;
        } else {
          // idFila and consumidor still name the queue that produced obj, because the for loop
          // stops as soon as obj is non-null.
          if (listener.novaMensagem(idFila, obj)) {
            consumidor.commit();
          } else {
            consumidor.rollback();
          }
          log.debug("Processamento - end");
        }

        loopCompleto();

      } catch (EnfileiramentoException ex) {
        // After an enqueue error the thread waits 20 s and re-creates all consumers. An
        // interrupted sleep skips init, and the loop goes on.
        log.error("Problemas com enfileiramento no " +
          "ConsumidorNotificante da fila " + idFila + ". " +
          "Aguardando 20 segundos pela solucao do problema.", ex);
        try {
          Thread.sleep(20000);
          init();
        } catch (InterruptedException ex2) {
          log.error("Sono da thread interrompido", ex);
        } catch (EnfileiramentoException ex2) {
          log.fatal("Erro fatal na reinicializacao da thread: "
              + ex2.getMessage(), ex2);
        }
      } catch (RuntimeException ex) {
        // Any runtime exception, including one thrown by the listener, rolls back the current
        // consumer if one was reached. The loop then pauses 1 s so that a repeating failure does
        // not spin it.
        log.fatal("Erro inesperado", ex);
        try {
          if (consumidor != null) {
            consumidor.rollback();
          }
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex2) {
          }
        } catch (EnfileiramentoException ex2) {
          log.fatal("Nao foi possivel recuperar o lote.", ex2);
        }
      }
    }
    // Close failures are logged, and the slot is set to null regardless, so every slot is empty
    // when run returns.
    for (int i = 0; i < consumidores.length; i++) {
      if (consumidores[i] != null) {
        try {
          consumidores[i].fechar();
        } catch (EnfileiramentoException ex) {
          log.warn("Erro ao finalizar o consumidor: " + ex.getMessage(), ex);
        }
        consumidores[i] = null;
      }

    }
    log.info("PoolConsumidoresPriorizados FINALIZADO!");
  }

  /**
   * Takes effect only after the receive in progress returns, so stopping can take up to
   * delayIfEmpty plus timeout.
   */
  public void parar() {
    stop = true;
  }

  /**
   * Demo: starts a pool over fila1 and fila2 with a listener that logs, sleeps 300 ms and always
   * returns true, so every message is committed. It then enqueues messages into both queues and
   * closes the producers, while the pool thread keeps running.
   */
  public static void main(String[] args) throws EnfileiramentoException {
    PoolConsumidoresPriorizados pool = new PoolConsumidoresPriorizados(
      new String[] { "fila1", "fila2" }, new ConsumidorListener() {
      @Override
      public boolean novaMensagem(String fila, Message msg) {
        log.info(String.format("MENSAGEM RECEBIDA da fila %s: %s ", fila, msg));
        try {
          Thread.sleep(300);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }

        return true;
      }
    });

    new Thread(pool).start();

    AbstractFilaFactory filaFactory = FilaFactory.getInstance();
    Enfileirador fila1 = filaFactory.getEnfileirador("fila1");
    Enfileirador fila2 = filaFactory.getEnfileirador("fila2");

    fila1.enfileirar("###### MENSAGEM 1a ########");
    fila2.enfileirar("###### MENSAGEM 2a ########");

    fila1.enfileirar("###### MENSAGEM 1b ########");
    fila2.enfileirar("###### MENSAGEM 2b ########");

    fila1.enfileirar("###### MENSAGEM 1c ########");
    fila2.enfileirar("###### MENSAGEM 2c ########");

    fila1.enfileirar("###### MENSAGEM 1d ########");
    fila2.enfileirar("###### MENSAGEM 2d ########");
    fila2.enfileirar("###### MENSAGEM 2e ########");
    fila2.enfileirar("###### MENSAGEM 2f ########");
    fila2.enfileirar("###### MENSAGEM 2g ########");

    fila1.enfileirar("###### MENSAGEM 1e ########");
    fila1.enfileirar("###### MENSAGEM 1f ########");
    fila1.enfileirar("###### MENSAGEM 1g ########");
    fila1.enfileirar("###### MENSAGEM 1h ########");
    fila2.enfileirar("###### MENSAGEM 2h ########");
    fila2.enfileirar("###### MENSAGEM 2i ########");

    fila1.fechar();
    fila2.fechar();
  }

  public String getMessageSelector() {
    return messageSelector;
  }

  /**
   * Applied the next time init creates consumers.
   */
  public void setMessageSelector(String messageSelector) {
    this.messageSelector = messageSelector;
  }
}
