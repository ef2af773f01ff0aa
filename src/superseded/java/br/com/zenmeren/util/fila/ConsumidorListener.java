/*
 * Callback given each consumed message and its queue id; true commits, false rolls back.
 */
package br.com.zenmeren.util.fila;

import javax.jms.Message;

public interface ConsumidorListener {
	
	boolean novaMensagem(String idFila, Message msg);
	
}
