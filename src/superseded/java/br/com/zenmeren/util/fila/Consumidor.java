package br.com.zenmeren.util.fila;

import javax.jms.Message;

/**
 * Blocking consumer of one queue. ConsumidorNotificante calls commit or rollback after every
 * message even on a non-transactional consumer, so implementations must accept those calls there.
 */
public interface Consumidor {

	/**
	 * Pega a proxima mensagem (bloqueia quando nao houver mais)
	 * @throws EnfileiramentoException
	 * @return A mensagem (pode ser nula se nao chegar nova mensagem)
	 */
	Message consumir() throws EnfileiramentoException;

	/**
	 * Coloca um timeout (em milisegundos) para a proxima mensagem
	 * @param timeout tempo em milisegundos
	 * @throws EnfileiramentoException
	 * @return A mensagem (pode ser nula se nao chegar nova mensagem)
	 */
	Message consumir(long timeout) throws EnfileiramentoException;

	/**
	 * Consome uma mensagem e pega o BODY dela como String.
	 * @throws EnfileiramentoException
	 * @return String com a mensagem.
	 */
	String consumirString() throws EnfileiramentoException;
	
	/**
	 * Coloca um timeout (em milisegundos) para a proxima mensagem e 
	 * pega o BODY dela como String.
	 * @throws EnfileiramentoException
	 * @return String com a mensagem (ou nulo caso nao haja mensagens).
	 */
	String consumirString(long timeout) throws EnfileiramentoException;

	boolean hasNext() throws EnfileiramentoException;

	/**
	 * ConsumidorNotificante calls this before replacing the consumer and once its loop ends.
	 */
	void fechar() throws EnfileiramentoException;

	/**
	 * Somente nas filas transacionais. Executa o COMMIT de uma mensagem,
	 * tirando-a definitivamente da fila.
	 * @throws EnfileiramentoException
	 */
	void commit() throws EnfileiramentoException;

	/**
	 * Somente nas filas transacionais. Peca para desfazer. Coloca a mensagem
	 * a frente da fila.
	 * @throws EnfileiramentoException
	 */
	void rollback() throws EnfileiramentoException;

}
