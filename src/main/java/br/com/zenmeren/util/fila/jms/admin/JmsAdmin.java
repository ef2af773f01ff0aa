/*
 * Defines the contract each queue back end implements: ensure a queue and return it, supply the
 * connection factory and credentials, swap the property source, count pending messages and add a
 * property to a message. Several implementations throw for the last two.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

public interface JmsAdmin {
	
	/**
	 * Returns a usable Queue for the name, creating it first where the back end supports that.
	 */
	public Queue garantirFila(String nomeFila) throws EnfileiramentoException;
	
	public ConnectionFactory getConnectionFactory() throws EnfileiramentoException; 

	public String getHost();

	public int getPort();

	public String getUsername();
	
	public String getPassword();
	
	public ReadablePropertyHolder getPropertyHolder();
	
	public void setPropertyHolder(ReadablePropertyHolder holder);
	
	public int contarMensagens(String nomeFila) throws EnfileiramentoException;
	
	public void adicionarPropriedadeNaMensagem(Object chave, Object valor, Message mensagem) throws JMSException;

}
