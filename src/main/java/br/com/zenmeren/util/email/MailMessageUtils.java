package br.com.zenmeren.util.email;

import com.sun.mail.util.DecodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Readers log failures and return null instead of throwing. obterConteudo can throw, and
 * obterDataEnvio falls back to the current time.
 */
public class MailMessageUtils {

	private static final Logger log = Logger.getLogger(MailMessageUtils.class);

	private static MailMessageUtils instance;

	private MailMessageUtils() {
	}

	/**
	 * Lazy creation without synchronization. The instance holds no state of its own.
	 */
	public static MailMessageUtils getInstance() {
		if (instance == null) {
			instance = new MailMessageUtils();
		}
		return instance;
	}

	/**
	 * Recupera o assunto da mensagem
	 * 
	 * @param message
	 *            - Mensagem de onde deverá ser recuperado o assunto
	 * @return String - Contendo o assunto da mensagem
	 */
	public String obterAssunto(Message message) {
		String assunto = null;
		try {
			assunto = message.getSubject();
			log.debug("Assunto: " + assunto);
		} catch (final Exception e) {
			log.error("Nao foi possivel determinar o 'subject' da mensagem", e);
		}
		return assunto;
	}

	/**
	 * Obtem o e-mail do remetente.
	 * 
	 * @param message
	 *            - Mensagem de onde deverá ser recuperado o remetente
	 * @return String - Contendo o endereço do remetente
	 */
	public String obterEmailOrigem(Message message) {
		String from = null;
		try {
			// Only the first From address is read. A message with no From ends in the catch and
			// returns null.
			from = ((InternetAddress) message.getFrom()[0]).getAddress();
			log.debug("De: " + from);
		} catch (final Exception e) {
			log.error("Nao foi possivel determinar 'from' da mensagem", e);
		}
		return from;
	}

    /**
     * Recupera o Destinatario da mensagem
     * 
     * @param message
     * @return String com o email
     */
    public String obterEmailDestinatario(Message message) {
    	return obterEmailsDestinatario(message, false);
    }

    /**
     * Recupera os Destinatarios da mensagem.
     * 
     * @param message
     * @param todosCopiados = se true, serao recuperados tambem os CC, CCO e BCO
     * @return String com o email
     */
	public String obterEmailsDestinatario(Message message, boolean todosCopiados) {
		StringBuilder to = new StringBuilder();
		try {
			// Only the first recipient of getAllRecipients is taken. Any failure, including having
			// no recipients, forces the full header listing below.
			to.append(((InternetAddress) message.getAllRecipients()[0]).getAddress());
		} catch (final Exception e) {
			todosCopiados = true;
			log.error(
					"Falha ao obter endereco de destinatario da mensagem. Farei com que os demais destinatarios sejam recuperados. ",
					e);
		}
		if (todosCopiados) {
			log.debug("Recuperando todos os destinatarios copiados (cc, cco, bco)");
			StringBuilder demaisCopiados = new StringBuilder();
			try {
				for (String cabecalho : new String[] { "To", "Cc", "Bcc" }) {
					String enderecos = ((MimeMessage) message).getHeader(cabecalho, ",");
					if (enderecos != null) {
						demaisCopiados.append(demaisCopiados.length() > 0 ? "," : "").append(enderecos);
					}
				}
			} catch (MessagingException e1) {
				log.error("Falha ao obter demais destinatarios: ", e1);
			}
			// The To header already holds the first recipient, so the full listing replaces it.
			if (StringUtils.isNotBlank(demaisCopiados.toString())) {
				to = demaisCopiados;
			}
		}
		log.debug("Destinatario(s): " + to);
		return to.toString();
	}

	/**
	 * Le o disposition da mensagem
	 * 
	 * @param message
	 * @return String com o disposition
	 */
	public String obterDisposition(Message message) {
		String disposition = null;
		try {
			disposition = message.getDisposition();
			log.debug("Disposition: " + disposition);
		} catch (final Exception e) {
			// This failure is logged at debug level only, unlike the other readers.
			log.debug("Nao foi possivel determinar 'disposition' da mensagem");
		}
		return disposition;
	}

	/**
	 * Obtem o conteudo da mensagem.
	 * 
	 * @param message
	 * @return Object Conteudo da mensagem
	 * @throws IOException
	 * @throws MessagingException
	 * @throws DecodingException
	 */
	public Object obterConteudo(Message message) throws IOException, MessagingException, DecodingException {
		// Only DecodingException propagates, rebuilt from its cause's message, or its own when it has no cause. Unsupported
		// encodings and other failures return null.
		Object content = null;
		try {
			log.debug("Obtendo o conteudo da mensagem");
			content = message.getContent();
		} catch (UnsupportedEncodingException e1) {
			log.warn(e1.getMessage(), e1);
		} catch (DecodingException e2) {
			log.error("Falha de decodificacao de email: ", e2);
			throw new DecodingException(e2.getCause() != null ? e2.getCause().getMessage() : e2.getMessage());
		} catch (Exception e3) {
			log.error("Falha ao obter o conteudo da mensagem: ", e3);
		}
		return content;
	}

	/**
	 * Le o content type da mensagem
	 * 
	 * @param message
	 * @return String Content-Type
	 */
	public String obterContentType(Message message) {
		String contentType = null;
		try {
			contentType = message.getContentType();
			log.debug("Content-Type: " + contentType);
		} catch (final Exception e) {
			log.error("Nao foi possivel obter o Content Type da mensagem.", e);
		}
		return contentType;
	}

	/**
	 * Obtem a data de envio da mensagem. Em caso de falha, retorna a data atual.
	 * 
	 * @param message
	 * @return Date
	 */
	public Date obterDataEnvio(Message message) {
		Date sentDate = null;
		try {
			// getSentDate may return null without throwing when no date is present. Only an
			// exception leads to the current-time fallback.
			sentDate = message.getSentDate();
			log.debug("Data de envio: " + sentDate);
		} catch (final Exception e) {
			log.warn("Nao foi possivel obter a data de envio da mensagem. Retornarei a data atual.", e);
			sentDate = new Date();
		}
		return sentDate;
	}

}
