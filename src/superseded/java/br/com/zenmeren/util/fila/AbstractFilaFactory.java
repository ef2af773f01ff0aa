package br.com.zenmeren.util.fila;

import java.util.Map;

/**
 * Cria objetos de fila. Responsavel por criar Filas. A classe concreta deve ser
 * criada no projeto.
 */
public interface AbstractFilaFactory {

	/**
	 * Cria (ou pega do pool) um objeto de enfileiramento (para enfileirar) nao transacional.
	 * 
	 * @param idFila id (nome) da fila
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de enfileirador
	 */
	Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de enfileiramento (para enfileirar)
	 * 
	 * @param idFila id (nome) da fila
	 * @param transacional
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de enfileirador
	 */
	Enfileirador getEnfileirador(String idFila, boolean transacional) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila nao transacional.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico usar ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 */
	Consumidor getConsumidor(String idFila) throws EnfileiramentoException;
		
	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico usar ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @param transacional
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 */
	Consumidor getConsumidor(String idFila, boolean transacional) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico usar ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @param transacional
	 * @param messageSelector jms message selector. Ex.: "importante=true AND teste=false"
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 */
	Consumidor getConsumidor(String idFila, boolean transacional, String messageSelector) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila nao transacional.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico usar ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @param messageSelector jms message selector. Ex.: "importante=true AND teste=false"
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 */
	Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico 
	 * usar a classe ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @param transacional
	 * @param messageProperties propriedades da mensagem usadas como filtro
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 * @see ConsumidorNotificante
	 */
	Consumidor getConsumidor(String idFila, boolean transacional, Map<String, String> messageProperties) throws EnfileiramentoException;

	/**
	 * Cria (ou pega do pool) um objeto de consumo bloqueante de uma fila nao transacional.
	 * Deve ser usado SOMENTE para consumo manual de fila. Para consumo automatico 
	 * usar a classe ConsumidorNotificante.
	 * 
	 * @param idFila id (nome) da fila
	 * @param messageProperties propriedades da mensagem usadas como filtro
	 * @throws EnfileiramentoException
	 * @return Uma implementacao de consumidor
	 * @see ConsumidorNotificante
	 */
	Consumidor getConsumidor(String idFila, Map<String, String> messageProperties) throws EnfileiramentoException;

	/**
	 * Testa a conectividade.
	 * @return true se esta conectado no servidor
	 */
	boolean ping();

}
