/*
 * Sends to a queue a String, a Serializable object or a ready JMS Message, the first two
 * optionally with message properties; fechar releases the sender.
 */
package br.com.zenmeren.util.fila;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;

public interface Enfileirador {

	void enfileirar(Serializable objeto) throws EnfileiramentoException;

	void fechar() throws EnfileiramentoException;

	void enfileirar(String mensagem) throws EnfileiramentoException;

	void enfileirar(String mensagem, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException;

	void enfileirar(Serializable objeto, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException;

	void enfileirar(Message mensagem) throws EnfileiramentoException;

}
