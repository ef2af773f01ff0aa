package br.com.zenmeren.util.email;

import java.util.List;
import java.util.Map;

/**
 * Objeto encarregado de encapsular as informações de um email para envio posterior.
 * 
 * 
 */
public interface IEmail {

	String getAssunto();

	String getEmailTxt();

	String getEmailHtml();

	String[] getTo();

	List<Map<String, byte[]>> getAttachments();

	TIPO_EMAIL getTipo();

	/**
	 * Retorna o charset utilizado na codificação deste email
	 */
	String getCharset();

	/**
	 * MailManager puts the rendered template in the HTML body for HTML and in the text body
	 * otherwise.
	 */
	enum TIPO_EMAIL {
		TXT, HTML;
	}

	void setEmailTxt(String emailTxt);

	void setEmailHtml(String emailHtml);

	void notificarEnviado();
}
