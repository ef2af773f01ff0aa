package br.com.zenmeren.util.email;

import java.util.List;
import java.util.Map;

/**
 * Implementação simples de {@link IEmail}, com getters e setters para todas as informações do email.
 * 
 * 
 */
public class IEmailAdapter implements IEmail {

	private String								assunto;
	private String								emailTxt;
	private String								emailHtml;
	/**
	 * Setters keep the given array and list references without copying, so later changes made by
	 * the caller are seen here.
	 */
	private String[]							to;
	private List<Map<String, byte[]>>	attachments;
	/**
	 * Defaults to TXT, so MailManager fills the text body unless HTML is set.
	 */
	private TIPO_EMAIL					tipo	= TIPO_EMAIL.TXT;
	private String								charset;

	/**
	 * @return the assunto
	 */
	@Override
	public String getAssunto() {
		return assunto;
	}

	/**
	 * @param assunto the assunto to set
	 */
	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	/**
	 * @return the emailTxt
	 */
	@Override
	public String getEmailTxt() {
		return emailTxt;
	}

	/**
	 * @param emailTxt the emailTxt to set
	 */
	@Override
	public void setEmailTxt(String emailTxt) {
		this.emailTxt = emailTxt;
	}

	/**
	 * @return the emailHtml
	 */
	@Override
	public String getEmailHtml() {
		return emailHtml;
	}

	/**
	 * @param emailHtml the emailHtml to set
	 */
	@Override
	public void setEmailHtml(String emailHtml) {
		this.emailHtml = emailHtml;
	}

	/**
	 * @return the to
	 */
	@Override
	public String[] getTo() {
		return to;
	}

	/**
	 * @param to the to to set
	 */
	public void setTo(String[] to) {
		this.to = to;
	}

	/**
	 * @return the attachments
	 */
	@Override
	public List<Map<String, byte[]>> getAttachments() {
		return attachments;
	}

	/**
	 * @param attachments the attachments to set
	 */
	public void setAttachments(List<Map<String, byte[]>> attachments) {
		this.attachments = attachments;
	}

	/**
	 * @return the tipo
	 */
	@Override
	public TIPO_EMAIL getTipo() {
		return tipo;
	}

	/**
	 * @param tipo the tipo to set
	 */
	public void setTipo(TIPO_EMAIL tipo) {
		this.tipo = tipo;
	}

	/**
	 * @return the charset
	 */
	@Override
	public String getCharset() {
		return charset;
	}

	/**
	 * @param charset the charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Takes no action when notified; subclasses may override it.
	 */
	@Override
	public void notificarEnviado() {
	}

}
