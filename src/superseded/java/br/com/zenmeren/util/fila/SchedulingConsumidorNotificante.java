/*
 * Notifying consumer for a single queue whose consumer comes from FilaUtil.newConsumidorAgendado.
 * The factory receives the queue id, the inherited messageSelector, the notBeforeProp property
 * name and the acceptNotTagged flag.
 */
package br.com.zenmeren.util.fila;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SchedulingConsumidorNotificante extends ConsumidorNotificante {
  private static Logger log = Logger.getLogger(SchedulingConsumidorNotificante.class);

  private final String notBeforeProp;

  /**
   * Starts false and is read only when newConsumidor runs.
   */
  private boolean acceptNotTagged;

  public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener,
      String notBeforeProp, long timeout, long delayIfEmpty) {
    super(idFila, listener, timeout, delayIfEmpty);
    this.notBeforeProp = notBeforeProp;
  }

  public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener,
      String notBeforeProp) {
    // Defaults to a 2000 ms timeout and no extra delay when the queue is empty.
    this(idFila, listener, notBeforeProp, 2000, 0);
  }

  @Override
  protected Consumidor newConsumidor() throws EnfileiramentoException {
    StringBuilder sb = new StringBuilder();
    if (StringUtils.isNotBlank(messageSelector)) {
      sb.append("(").append(messageSelector).append(") AND ");
    }
    sb.append("((").append(notBeforeProp)
      .append(" <= ").append((new Date()).getTime())
      .append("L)");
    if (acceptNotTagged) {
      sb.append(" OR (").append(notBeforeProp).append(" IS NULL)");
    }
    sb.append(")");
    // The consumer is built from the current field values, so setAcceptNotTagged affects only
    // consumers created after the call.
    return FilaUtil.newConsumidorAgendado(idFila, messageSelector, notBeforeProp, acceptNotTagged);
  }

  public boolean isAcceptNotTagged() {
    return acceptNotTagged;
  }

  public void setAcceptNotTagged(boolean acceptNotTagged) {
    this.acceptNotTagged = acceptNotTagged;
  }
}
