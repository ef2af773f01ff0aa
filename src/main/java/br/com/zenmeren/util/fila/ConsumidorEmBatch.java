package br.com.zenmeren.util.fila;

import java.util.List;

import javax.jms.Message;

/**
 * Interface que define o contrato para consumir mensagens em determinada fila em um único commit.
 */
public interface ConsumidorEmBatch extends Fila {

	/**
	 * Aguarda indefinidamente mensagens serem produzidas para consumi-las.
	 * Esse método bloqueia o fluxo de processamento caso nao haja mensagens.
	 * 
	 */
	List<Message> consumir() throws EnfileiramentoException;

	/**
	 * Aguarda o tempo definido em 'timeout' para consumir mensagens. Se nenhuma
	 * mensagem for produzida retorna null. Esse método bloqueia o
	 * fluxo de processamento para aguardar as mensagens durante o timeout.
	 * 
	 */
	List<Message> consumir(long timeout) throws EnfileiramentoException;

	/**
	 * Verifica se há elementos para serem lidos.
	 */
	boolean hasNext() throws EnfileiramentoException;
	
	/**
	 * Fecha a conexão do consumidor com o servidor da fila.
	 * 
	 */
	void fechar() throws EnfileiramentoException;

	/**
	 * Efetua o commit das mensagens consumidas.
	 * 
	 */
	void commit() throws EnfileiramentoException;
	
	/**
	 * Faz o RollBack da mensagem consumida caso tenha dado algum erro durante seu
	 * processamento.
	 * 
	 */
	void rollback() throws EnfileiramentoException;
}
