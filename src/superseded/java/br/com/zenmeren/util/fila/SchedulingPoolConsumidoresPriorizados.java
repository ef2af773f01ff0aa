/*
 * Priority pool whose consumers come from FilaUtil.newConsumidorAgendado and are rebuilt after
 * every pass, because loopCompleto calls init.
 */
package br.com.zenmeren.util.fila;

public class SchedulingPoolConsumidoresPriorizados extends PoolConsumidoresPriorizados {

  private final String notBeforeProp;

  private boolean acceptNotTagged;

  public SchedulingPoolConsumidoresPriorizados(String[] idFilas,
      ConsumidorListener listener, String notBeforeProp, long timeout, long delayIfEmpty) {
    super(idFilas, listener, timeout, delayIfEmpty);
    this.notBeforeProp = notBeforeProp;
  }

  public SchedulingPoolConsumidoresPriorizados(String[] idFilas,
      ConsumidorListener listener, String notBeforeProp) {
    // Defaults to a 2000 ms timeout and a 20000 ms delay, so the first receive after an empty pass
    // waits 22000 ms.
    this(idFilas, listener, notBeforeProp, 2000, 20000);
  }

  @Override
  protected void loopCompleto() throws EnfileiramentoException {

    // Closes and re-creates every consumer after each pass, so the current messageSelector and
    // acceptNotTagged values are picked up by the next pass.
    init();
  }

  @Override
  protected Consumidor newConsumidor(String idFila) throws EnfileiramentoException {
    return FilaUtil.newConsumidorAgendado(idFila, messageSelector, notBeforeProp, acceptNotTagged);
  }

  public boolean isAcceptNotTagged() {
    return acceptNotTagged;
  }

  public void setAcceptNotTagged(boolean acceptNotTagged) {
    this.acceptNotTagged = acceptNotTagged;
  }
}
