package br.com.zenmeren.util.fila;

/**
 * Interface que determina o contrato minimo de um consumidor notificante.
 * 
 * Um consumidor notificante é configurado para consumir indefinidamente de uma
 * determinada fila. Quando uma nova mensagem chega a fila e é consuma por este
 * consumidor, este informa via ConsumidorListener os dados da mensagem e de
 * como a fila foi consumida. Pode ser usado em casos onde você precisa
 * despachar o processamento da mensagem para outra Thread e checar o resultado
 * dos dados processados.
 * 
 * Os parâmetros 'delayIfEmpty', 'timeout' e 'messageSelector' configuram
 * corretamente o consumidor de acordo com as necessidades.
 * 
 * @see ConsumidorListener
 * 
 */
public interface ConsumidorNotificante extends Runnable, FilaIdleListener {
	
	/**
	 * These are the wait and the empty-queue delay used instead of the regular ones while the
	 * consumer is idle and idle mode is enabled.
	 */
	void setTimeoutIdle(long timeoutIdle);
	void setDelayIfEmptyIdle(long delayIfEmptyIdle);
	
	/**
	 * Habilita/desabilita o suporte a idle.
	 */
	void setIdleModeEnabled(boolean idleModeEnabled);
	
	/**
	 * Regras para selecionar determinadas mensagens da fila (MessageSelector JMS).
	 */
	void setMessageSelector(String messageSelector);
	
	/**
	 * Habilita/desabilita o commit assincrono de mensagens.
	 */
	void setCommitAssincrono(boolean commitAssincrono);
	
	/**
	 * Define o modo de acknowledge.
	 */
	void setAckMode(int acknowledgeMode);
	
	/**
	 * Define o modo autoCommit do consumidor.
	 */
	void setAutoCommit(boolean autocommit);
	
	long getDelayIfEmpty();
	
	void setDelayIfEmpty(long delayIfEmpty);
	
	long getTimeout();
	
	void setTimeout(long timeout);
	
	String getIdFila();
	
	/**
	 * The batch implementation ignores this call and setStopIfEmpty, and neither one ends its
	 * consume loop.
	 */
	void parar();

	void setStopIfEmpty(boolean stopIfempty);
	
	/**
	 * In the batch implementation this delegates to the queue consumer, which exists only while
	 * run is active.
	 */
	boolean hasNext() throws EnfileiramentoException;
}
