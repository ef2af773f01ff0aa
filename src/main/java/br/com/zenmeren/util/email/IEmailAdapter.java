/*
 * Mutable value object implementing IEmail, holding subject, text and HTML bodies, sender,
 * recipients, attachments, template parameters, SimpleMail choices and origin tags for one
 * message. MailManager reads and writes it while sending. It renders the body from
 * getTemplatePronto and getParams, stores the result through setEmailTxt or setEmailHtml according
 * to getTipo, then chooses a sender from getSimpleMail or getSimpleMailConta. Apart from the
 * defaults on the fields, the class does no validation: each setter just stores its argument.
 */
package br.com.zenmeren.util.email;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class IEmailAdapter implements IEmail {

	private String assunto;
	private String emailTxt;
	private String emailHtml;
	private String from;
	private String[] to;
	private List<Map<String, byte[]>> attachments;
	/**
	 * Defaults to TXT, so MailManager puts the rendered body in emailTxt unless the type is
	 * switched to HTML.
	 */
	private TipoEmail tipo = TipoEmail.TXT;
	private String charset;
	/**
	 * Starts as an empty map, so addParam and getParam work without any setup.
	 */
	private Map<String, Object> params = new HashMap<String, Object>();
	private SimpleMail simpleMail;
	private SimpleMail simpleMailConta;
	private String templatePronto;
	/**
	 * Defaults to true.
	 */
	private Boolean isAutomatico = true;
	/**
	 * This field and origemEnvio are independent: the IEmail getter and setter touch only
	 * origemEnvio, and this one has only its own accessors below.
	 */
	private OrigemEnvioEmail origemEnvioEmail = OrigemEnvioEmail.NAO_DEFINIDO;
	private OrigemEnvioEmail origemEnvio = OrigemEnvioEmail.NAO_DEFINIDO;

	@Override
	public String getAssunto() {
		return assunto;
	}

	@Override
	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	@Override
	public String getEmailTxt() {
		return emailTxt;
	}

	@Override
	public void setEmailTxt(String emailTxt) {
		this.emailTxt = emailTxt;
	}

	@Override
	public String getEmailHtml() {
		return emailHtml;
	}

	@Override
	public void setEmailHtml(String emailHtml) {
		this.emailHtml = emailHtml;
	}

	@Override
	public String getFrom() {
		return from;
	}

	@Override
	public String[] getTo() {
		return to;
	}

	@Override
	public void setTo(String[] to) {
		this.to = to;
	}

	@Override
	public List<Map<String, byte[]>> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Map<String, byte[]>> attachments) {
		this.attachments = attachments;
	}

	@Override
	public TipoEmail getTipo() {
		return tipo;
	}

	@Override
	public void setTipo(TipoEmail tipo) {
		this.tipo = tipo;
	}

	@Override
	public String getCharset() {
		return charset;
	}

	@Override
	public void addParam(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public Map<String, Object> getParams() {
		return params;
	}
	
	@Override
	public void setParams(Map<String, Object> map) {
		// Replaces the map reference instead of copying entries, so later addParam calls write
		// into the caller's map; a null argument makes later addParam and getParam calls throw.
		params = map;
	}

	@Override
	public Object getParam(String key) {
		return params.get(key);
	}

	@Override
	public SimpleMail getSimpleMail() {
		return simpleMail;
	}

	public void setSimpleMail(SimpleMail simpleMail) {
		this.simpleMail = simpleMail;
	}
	
	@Override
	public SimpleMail getSimpleMailConta() {
		return simpleMailConta;
	}

	public void setSimpleMailConta(SimpleMail simpleMailConta) {
		this.simpleMailConta = simpleMailConta;
	}

	@Override
	public String getTemplatePronto() {
		return templatePronto;
	}

	@Override
	public void setTemplatePronto(String templatePronto) {
		this.templatePronto = templatePronto;
	}

	@Override
	public Boolean getIsAutomatico() {
		return isAutomatico;
	}

	@Override
	public void setIsAutomatico(Boolean isAutomatico) {
		this.isAutomatico = isAutomatico;
	}

	@Override
	public OrigemEnvioEmail getOrigemEnvio() {
		return origemEnvio;
	}

	@Override
	public void setOrigemEnvio(OrigemEnvioEmail origemEnvio) {
		this.origemEnvio = origemEnvio;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Appends ", " after every address, including the last, so {"a", "b"} gives "a, b, ". An empty
	 * array gives "", and a null array throws NullPointerException.
	 */
	public String getToString() {
		StringBuilder listTo = new StringBuilder();
		for (int i = 0; i < this.getTo().length; i++) {
			listTo.append(this.getTo()[i]).append(", ");
		}
		return listTo.toString();
	}

	public OrigemEnvioEmail getOrigemEnvioEmail() {
		return origemEnvioEmail;
	}

	public void setOrigemEnvioEmail(OrigemEnvioEmail origemEnvioEmail) {
		this.origemEnvioEmail = origemEnvioEmail;
	}

	@Override
	public String toString() {
		// Includes only these five fields; attachments, params, type and SimpleMail settings are
		// left out of the output.
		ToStringBuilder tsb = new ToStringBuilder(this);
		tsb.append("assunto", assunto) //
				.append("emailTxt", emailTxt) //
				.append("emailHtml", emailHtml) //
				.append("from", from) //
				.append("to", to);
		return tsb.toString();
	}

}
