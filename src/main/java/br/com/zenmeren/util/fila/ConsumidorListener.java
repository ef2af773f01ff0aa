package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import javax.jms.Message;

/**
 * Contrato de comunicacao de um Consumidor com um Listener.
 * 
 * Esse modelo conhecido como Notificador ou oberser/observable.
 * 
 */
public interface ConsumidorListener {
	
	/**
	 * Quando um consumidor recebe uma mensagem, informa ao listener os detalhes da mesma.
	 * 
	 * @param idFila a fila a qual foi consumida.
	 * @param mensagem a mensagem recebida.
	 * 
	 * @return <code>true</code> caso a mensagem tenha sido processada
	 *         corretamente.
	 * 
	 * @throws ReenfileirarException lance essa excessao caso queira que a mensagem seja reenfileirada, em vez de descarta-la.
	 */
	boolean novaMensagem(String idFila, Message mensagem) throws ReenfileirarException;
}
