package br.com.zenmeren.util.email.serializacao;

import javax.mail.Message;

/**
 * 
 * IEmailUnserializer é a interface do desserializador de Emails
 * 
 */
public interface IEmailUnserializer {

	/**
	 * Desserializa um Message.
	 * 
	 * @param o
	 *            File de um Message serializado.
	 * @return Message devolvido
	 */
	public Message desserializarMensagem(Object o);
}
