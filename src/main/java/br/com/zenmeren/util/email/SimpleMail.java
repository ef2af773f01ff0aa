/*
 * Sends mail through Apache Commons Email using SMTP settings fixed at construction, and reports
 * each outcome to a static set of listeners. enviarEmail picks a message class from the
 * attachments and the message type, then applies host, port, SSL or STARTTLS, recipients, sender,
 * credentials, subject and charset before sending. On failure it retries once with EHLO turned off
 * when the server shares no authentication mechanism, or it walks the cause chain for a refused
 * address, strips those recipients and calls enviarEmail again. Listeners hear of sends, failures
 * and removed addresses, and can be asked to refresh the SMTP settings held by a message.
 */
package br.com.zenmeren.util.email;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.EmailUtils;

import com.sun.mail.smtp.SMTPAddressFailedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class SimpleMail implements Serializable {

	private static final long serialVersionUID = -3526632622441429769L;

	private static final Logger LOG = Logger.getLogger(SimpleMail.class);

	/**
	 * Used as the final charset whenever the message's own charset is null, empty or blank.
	 */
	private static final String DEFAULT_CHARSET = "ISO-8859-1";

	/**
	 * Matched anywhere in an attachment name, not only as a suffix, so "a.png.txt" also counts.
	 */
	private static final String EXTENSAO_PNG = ".png";

	/**
	 * Listeners are static, so every SimpleMail instance notifies the same set. Adding and
	 * removing are synchronized, and notification iterates over a copy taken under the same lock.
	 */
	private static transient Set<EmailListener> emailListeners = new HashSet<EmailListener>();

	private final String hostName;

	private final String from;

	private final String password;

	private final String username;

	private final boolean usarSSL;

	private final boolean usarTLS;

	private final boolean usarStartTLS;

	private final boolean utilizarSmtpConta;

	/**
	 * Stays 25 unless the constructor receives a port or the host name ends in ":port".
	 */
	private int porta = 25;

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @return the from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	public boolean isUsarSSL() {
		return this.usarSSL;
	}

	public boolean isUsarTLS() {
		return usarTLS;
	}

	public boolean isUsarStartTLS() {
		return this.usarStartTLS;
	}

	public int getPorta() {
		return porta;
	}

	/**
	 * enviarEmail reads the port on every send, so a change here affects the next send only.
	 */
	public void setPorta(int porta) {
		this.porta = porta;
	}

	public SimpleMail(String hostName, String from) {
		this(hostName, from, null, null);
	}

	public SimpleMail(String hostName, String from, String username, String password) {
		this(hostName, from, username, password, null);
	}

	public SimpleMail(String hostName, String from, String username, String password, Integer porta) {
		this(hostName, from, username, password, porta, false, false, false);
	}

	public SimpleMail(String hostName, String from, String username, String password, Integer porta, boolean usarSSL,
			boolean usarTLS, boolean usarStartTLS) {
		this(hostName, from, username, password, porta, usarSSL, usarTLS, usarStartTLS, false);
	}

	public SimpleMail(String hostName, String from, String username, String password, Integer porta, boolean usarSSL,
			boolean usarTLS, boolean usarStartTLS, boolean utilizarSmtpConta) {
		// The host is split at its last colon: "host:587" with a null porta gives hostName "host"
		// and port 587, while an explicit porta wins but the suffix is still stripped; a
		// non-numeric suffix makes parseInt throw NumberFormatException.
		if (StringUtils.isBlank(hostName)) {
			throw new IllegalArgumentException("hostName nao pode ser nulo ou vazio: " + hostName);
		}

		int portIndex = hostName.lastIndexOf(":");
		this.hostName = portIndex >= 0 ? hostName.substring(0, portIndex) : hostName;
		this.from = from;
		this.username = username;
		this.password = password;
		if (null != porta) {
			this.porta = porta;
		} else if (portIndex >= 0) {
			this.porta = Integer.parseInt(hostName.substring(portIndex + 1));
		}
		this.usarSSL = usarSSL;
		this.usarTLS = usarTLS;
		this.usarStartTLS = usarStartTLS;
		this.utilizarSmtpConta = utilizarSmtpConta;
	}

	public static String collect(BufferedReader in) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		// A newline is appended after every line, the last included, so "a\nb" comes back as
		// "a\nb\n" and an empty reader gives "".
		while (null != (line = in.readLine())) {
			sb.append(line);
			sb.append("\n");
		}
		return sb.toString();
	}

	public static synchronized void addEmailListener(EmailListener emailListener) {
		emailListeners.add(emailListener);
	}

	public static synchronized void removeEmailListener(EmailListener emailListener) {
		emailListeners.remove(emailListener);
	}

	private static synchronized List<EmailListener> copiarListeners() {
		// The copy is taken under the class lock, so the notification loops iterate without
		// holding it and are unaffected by concurrent add or remove.
		return new ArrayList<EmailListener>(emailListeners);
	}

	/**
	 * @deprecated Utilize {@link EmailUtils#corrigirEnderecoDeEmail(String[])}
	 */
	@Deprecated
	public static String[] corrigirEnderecoDeEmail(String[] mails) {
		return EmailUtils.corrigirEnderecoDeEmail(mails);
	}

	public void textEmail(String[] to, String subject, String text) throws FalhaEmailException {
		this.textEmail(to, subject, text, null);
	}

	public void textEmail(String[] to, String subject, String text, String charset) throws FalhaEmailException {
		// The same text goes into both bodies, and the TXT type makes enviarEmail use the text
		// body; a null charset falls back to the default.
		IEmailAdapter iemail = new IEmailAdapter();
		iemail.setTo(to);
		iemail.setAssunto(subject);
		iemail.setEmailHtml(text);
		iemail.setEmailTxt(text);
		iemail.setCharset(charset);
		iemail.setTipo(IEmail.TipoEmail.TXT);
		this.enviarEmail(iemail);
	}

	public void enviarEmail(IEmail iemail) throws FalhaEmailException {
		Email email = null;
		try {

			List<Map<String, byte[]>> attachments = iemail.getAttachments();
			// Attachments force a multipart message; HtmlEmail is a MultiPartEmail subclass, so
			// the cast to MultiPartEmail below works for both branches.
			if (attachments != null && !attachments.isEmpty()) {
				Email multiEmail;
				if (iemail.getTipo() == IEmail.TipoEmail.HTML) {
					multiEmail = new HtmlEmail();
					((HtmlEmail) multiEmail).setHtmlMsg(iemail.getEmailHtml());
				} else {
					multiEmail = new MultiPartEmail();
					String charsetTxt = iemail.getCharset();
					multiEmail.setCharset(StringUtils.isBlank(charsetTxt) ? DEFAULT_CHARSET : charsetTxt);
					((MultiPartEmail) multiEmail).setMsg(iemail.getEmailTxt());
				}

				for (Iterator<Map<String, byte[]>> iter = attachments.iterator(); iter.hasNext();) {
					Map<String, byte[]> map = iter.next();
					// Null maps in the list are skipped, and every entry of a map becomes its own
					// attachment named by its key.
					if(map==null){
						continue;
					}
					Set<Map.Entry<String, byte[]>> entries = map.entrySet();
					for (Map.Entry<String, byte[]> entry : entries) {
						try {
							// No content type is given to the data source.
							ByteArrayDataSource bads = new ByteArrayDataSource(entry.getValue(), null);

							// In HTML messages a PNG is embedded with its name as both file name
							// and content id, so the HTML can reference it, and it is still
							// attached normally afterwards.
							if (entry.getKey().contains(EXTENSAO_PNG) && multiEmail instanceof HtmlEmail) {
								((HtmlEmail) multiEmail).embed(bads, entry.getKey(), entry.getKey());
							}

							((MultiPartEmail) multiEmail).attach(bads, entry.getKey(), "");
						} catch (IOException e) {
							throw new EmailException(e);
						}
					}
				}

				email = multiEmail;
			} else if (iemail.getTipo() == IEmail.TipoEmail.HTML) {
				HtmlEmail hemail = new HtmlEmail();
				hemail.setHtmlMsg(iemail.getEmailHtml());
				email = hemail;
			} else {
				SimpleEmail tmail = new SimpleEmail();
				tmail.setMsg(iemail.getEmailTxt());

				email = tmail;
			}

			email.setCharset("utf-8");
			email.setHostName(this.hostName);
			email.setSmtpPort(this.porta);
			// With SSL the SSL port is the same configured port, so "host:465" must be given for
			// implicit TLS.
			if (this.isUsarSSL()) {
				email.setSSLOnConnect(this.usarSSL);
				email.setSslSmtpPort("" + this.porta);
			}

			// Either TLS flag makes STARTTLS mandatory, so the send fails if the server does not
			// offer it.
			if (this.isUsarTLS() || this.isUsarStartTLS()) {
				email.setStartTLSRequired(true);
				email.setStartTLSEnabled(true);
			}

			// Recipients are cleaned first; if none remain, listeners get a failure and the method
			// returns without throwing.
			String to[] = corrigirEnderecoDeEmail(iemail.getTo());
			if (to.length <= 0) {
				this.emailFalhou(iemail, new RuntimeException("Destinatarios de email invalidos: " +
						ArrayUtils.toString(to)));
				return;
			}
			for (String toAux : to) {
				email.addTo(toAux);
			}

			email.setFrom(this.from);
			((IEmailAdapter) iemail).setFrom(this.from);
			// Authentication is set only for a non-blank username; the password may be null.
			if (StringUtils.isNotBlank(this.username)) {
				email.setAuthentication(this.username, this.password);
			}
			email.setSubject(iemail.getAssunto());
			String charset = iemail.getCharset();
			email.setCharset(StringUtils.isBlank(charset) ? DEFAULT_CHARSET : charset);

			LOG.debug(String.format("Email com assunto '%s' sera enviado de '%s' para '%s' atraves do host '%s' e usuario '%s'",
					iemail.getAssunto(), this.from, ArrayUtils.toString(to), this.hostName, this.username));

			// send builds the MIME message and returns its message id, which is only logged.
			String mime = email.send();

			LOG.debug("Email enviado - " + ArrayUtils.toString(to));
			LOG.debug("Mime: " + mime);
			this.emailEnviado(iemail);
		} catch (EmailException e) {
			Throwable cause = e.getCause();
			// Servidor sem mecanismo de autenticacao em comum: tenta novamente sem EHLO
			if (cause instanceof AuthenticationFailedException
					&& "No authentication mechansims supported by both server and client".equals(cause.getMessage())) {
				LOG.debug("Propriedade 'mail.smtp.ehlo' configurada como 'false' para nova tentativa de envio");

				try {
					// The session already exists because send built it, so only the EHLO property
					// changes before the same built message is resent.
					email.getMailSession().getProperties().put("mail.smtp.ehlo", "false");
				} catch (EmailException e1) {
					throw new FalhaEmailException(e1);
				}
				try {
					email.sendMimeMessage();
					LOG.debug("Email enviado - " + ArrayUtils.toString(iemail.getTo()));
					this.emailEnviado(iemail);
					return;
				} catch (EmailException ee) {
					// If the retry fails too, refused addresses are handled; otherwise control
					// falls through to the failure notice and throw.
					if (retirarDestinatariosInvalidos(iemail, ee, ee.getCause())) {
						return;
					}
				}

			} else if (retirarDestinatariosInvalidos(iemail, e, cause)) {
				return;
			}

			// Reached only when no refused-address handling took over: listeners are told first,
			// then the caller gets the exception.
			emailFalhou(iemail, e);
			throw new FalhaEmailException(e);
		}
	}

	private boolean retirarDestinatariosInvalidos(IEmail iemail, EmailException e, Throwable cause)
			throws FalhaEmailException {
		// Returns true when a refused address was found and the message was either resent or
		// dropped, false when the cause chain holds none.
		while (null != cause) {
			if (cause instanceof SMTPAddressFailedException) {
				LOG.warn(
						"SMTP recusou envio por haverem enderecos invalidos (vou tentar remover): " + cause.getMessage(),
						e);
				SMTPAddressFailedException ex = (SMTPAddressFailedException) cause;
				List<Address> listaInvalidos = new ArrayList<Address>();
				// The refused address is the one this exception carries; the address lists are
				// filled only on the enclosing SendFailedException.
				Address[] invalidos = ex.getAddress() != null ? new Address[] { ex.getAddress() } : null;
				if (invalidos != null) {
					listaInvalidos.addAll(Arrays.asList(invalidos));
				}
				// Valid addresses that went unsent are removed along with the refused one.
				invalidos = ex.getValidUnsentAddresses();
				if (invalidos != null) {
					listaInvalidos.addAll(Arrays.asList(invalidos));
				}
				invalidos = listaInvalidos.toArray(new Address[listaInvalidos.size()]);

				String oldto[] = iemail.getTo();

				// With no address known, every original recipient is treated as refused;
				// unparseable ones leave null slots, and since the count then equals the original
				// count the message is dropped.
				if (invalidos.length == 0) {
					invalidos = new Address[oldto.length];

					for (int i = 0; i < oldto.length; i++) {
						try {
							invalidos[i] = new InternetAddress(oldto[i]);
						} catch (AddressException e1) {
							LOG.warn(e1.getMessage(), e1);
						}
					}
				}

				// Listeners are told about the removal before any resend or drop.
				emailsInvalidosRemovidos(iemail, invalidos);

				// Resending happens only when the counts differ: three recipients with one refused
				// leaves two to resend, while three refused of three drops the message.
				if (oldto.length != invalidos.length && invalidos.length != 0) {
					ArrayList<String> newto = new ArrayList<String>();

					terceiro: for (int i = 0; i < oldto.length; i++) {
						// The bare addresses are compared, after the clean-up enviarEmail applies,
						// ignoring case.
						for (String corrigido : corrigirEnderecoDeEmail(new String[] { oldto[i] })) {
							try {
								String endereco = new InternetAddress(corrigido).getAddress();
								for (int j = 0; j < invalidos.length; j++) {
									if (endereco.equalsIgnoreCase(((InternetAddress) invalidos[j]).getAddress())) {
										continue terceiro;
									}
								}
							} catch (AddressException e1) {
								LOG.warn(e1.getMessage(), e1);
							}
						}
						newto.add(oldto[i]);
					}

					iemail.setTo(newto.toArray(new String[newto.size()]));

					// The resend goes through the same handling, so a new refusal removes more
					// recipients each round, and its FalhaEmailException propagates to the caller.
					this.enviarEmail(iemail);
					return true;
				} else {
					LOG.warn("Envio de email sera descartado, pois contem destinatarios invalidos: " + cause.getMessage());
					// Returning true here means the caller neither notifies a failure nor throws,
					// so a dropped message ends silently apart from this log.
					return true;
				}
			}
			cause = cause.getCause();
		}
		return false;
	}

	private void emailEnviado(IEmail iemail) {
		// The size check reads the shared set without the lock; each listener gets its own event,
		// and a listener's RuntimeException is logged so the remaining listeners still run.
		if (null != emailListeners && emailListeners.size() > 0) {
			for (EmailListener emailListener : copiarListeners()) {
				try {
					EmailEvent emailEvent = new EmailEvent(this);
					emailListener.emailEnviado(emailEvent, iemail);
				} catch (RuntimeException e) {
					LOG.error("Erro ao notificar listener de evento de email: " + e.getMessage(), e);
				}
			}
		} else {
			LOG.info("Nenhum listener de email configurado");
		}
	}

	private void emailFalhou(IEmail iemail, Throwable e) {
		// Unlike the success path, nothing is logged when no listener is registered.
		if (null != emailListeners && emailListeners.size() > 0) {
			for (EmailListener emailListener : copiarListeners()) {
				try {
					EmailEvent emailEvent = new EmailEvent(this);
					emailListener.emailFalhou(emailEvent, iemail, e);
				} catch (RuntimeException ex) {
					LOG.error("Erro ao notificar listener de evento de email: " + ex.getMessage(), ex);
				}
			}
		}
	}

	private void emailsInvalidosRemovidos(IEmail iemail, Address[] invalidos) {
		if (null != emailListeners && emailListeners.size() > 0) {
			for (EmailListener emailListener : copiarListeners()) {
				try {
					EmailEvent emailEvent = new EmailEvent(this);
					emailListener.emailsInvalidosRemovidos(emailEvent, iemail, invalidos);
				} catch (RuntimeException e) {
					LOG.error("Erro ao notificar listener de evento de email: " + e.getMessage(), e);
				}
			}
		}
	}

	public boolean isUtilizarSmtpConta() {
		return utilizarSmtpConta;
	}

	/**
	 * Obtem o smtp atualizado de acordo com os listeners para ser efetuado o
	 * envio do email
	 */
	public SimpleMail getSimpleMailAtualizado(IEmail iemail) {
		// Verifica os listeners
		if (null != emailListeners && !emailListeners.isEmpty()) {
			// Listeners are called only for their effect on the message; their results are
			// ignored, and a failing listener is logged without stopping the others.
			for (EmailListener emailListener : copiarListeners()) {
				try {
					emailListener.buscarSimpleMailAtualizado(iemail);
				} catch (RuntimeException ex) {
					LOG.error("Erro ao notificar listener de evento de email: " + ex.getMessage(), ex);
				}
			}
		}
		// Se o email nao tiver smtp definido, utiliza o smtp da conta.
		return iemail.getSimpleMail() != null ? iemail.getSimpleMail() : iemail.getSimpleMailConta();
	}

}
