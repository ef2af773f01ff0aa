package br.com.zenmeren.util.email.serializacao;

import javax.mail.Message;

/**
 * 
 * IEmailSerializer é a interface do serializador de Emails.
 * 
 */
public interface IEmailSerializer {

	/**
	 * Serializa uma Message<br>
	 * 
	 * @param mail
	 *            Message a ser serializado.
	 */
	void serializarMensagem(Message mail);
}
