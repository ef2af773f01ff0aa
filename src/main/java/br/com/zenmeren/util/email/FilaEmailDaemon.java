/*
 * Sends emails asynchronously through a JMS queue. adicionarEmail serializes each IEmail to XML
 * with XStream and enqueues it, while start launches a daemon thread whose ConsumidorNotificante
 * reads the same queue and calls novaMensagem. novaMensagem rebuilds the email and sends it with
 * its own SimpleMail, or smPadrao if it has none. When a send fails it tries the account or
 * default SimpleMail, then a refreshed SimpleMail. If that still fails, it either discards the
 * message for a bad address or oversized mail, or throws ReenfileirarException.
 */
package br.com.zenmeren.util.email;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.email.exception.EnfileiramentoRuntimeException;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;
import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import com.thoughtworks.xstream.XStream;

import java.text.MessageFormat;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Este daemon envia os emails de maneira assíncrona através de uma fila JMS (Java Message Service).<br/>
 * <br/>
 * Em caso de erro, uma exceção é lançada, que será interpretada pelo consumidor de mensagens JMS para reenvio em uma
 * nova tentativa.<br/>
 * <br/>
 */
public class FilaEmailDaemon implements ConsumidorListener, IEmailDaemon {

	private static final Logger LOGGER = Logger.getLogger(FilaEmailDaemon.class);
	/**
	 * Shared by the producer in adicionarEmail and the consumer built in start, so both use one
	 * queue.
	 */
	private static final String FILA_EMAIL = "gen_fila_envio_email";

	private final EnfileiradorInsistente enfileirador;
	private final SimpleMail smPadrao;

	/**
	 * This initializer runs before either constructor body, and the two-argument constructor then
	 * replaces it with the caller's XStream.
	 */
	private XStream xstream = criarXStream();

	private boolean started;
	private boolean enviarSimpleMailPadraoSeFalhar = false;

	/**
	 * Inicializa uma fila para envio de emails.
	 */
	FilaEmailDaemon(final SimpleMail sm, final XStream xStream) {
		smPadrao = sm;
		this.xstream = xStream;
		enfileirador = new EnfileiradorInsistente(FILA_EMAIL);
	}

	private static XStream criarXStream() {
		XStream xs = new XStream();
		XStream.setupDefaultSecurity(xs);
		// After setupDefaultSecurity, only types under br.com.zenmeren may be read back by fromXML.
		xs.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
		return xs;
	}

	/**
	 * Inicializa uma fila para envio de emails usando stream XML convencional.
	 */
	FilaEmailDaemon(final SimpleMail sm) {
		smPadrao = sm;
		enfileirador = new EnfileiradorInsistente(FILA_EMAIL);
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		// The flag is checked again under the lock, so calls after the first see started set and
		// do nothing.
		if (!this.started) {
			synchronized (this) {
				if (!this.started) {
					ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(FILA_EMAIL, null, this)
						.withAutoCommit(false).build();
					Thread t = new Thread(consumidor, FilaEmailDaemon.class.getSimpleName());
					t.setDaemon(true);
					t.start();
					this.started = true;
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void adicionarEmail(IEmail email) {
		try {
			String emailXml = xstream.toXML(email);

			LOGGER.info("Removendo tag <acionamentoContingencia> do objeto IEmail serializado (tarefa #11486)");
			// This wraps the acionamentoContingencia element in an XML comment, so fromXML on the
			// consumer side skips it and that field is not read back.
			emailXml = emailXml
				.replace("<acionamentoContingencia>", "<!--<acionamentoContingencia>")
				.replace("</acionamentoContingencia>", "</acionamentoContingencia>-->");

			LOGGER.info(MessageFormat.format("Enfileirando envio de email para ''{0}'', assunto ''{1}''", ArrayUtils.toString(email.getTo()), email.getAssunto()));
			enfileirador.enfileirar(emailXml);
			LOGGER.info("Enfileirado envio de email para " + ArrayUtils.toString(email.getTo()));
		} catch (EnfileiramentoException e) {
			throw new EnfileiramentoRuntimeException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ModoEnvioEmail getModo() {
		return ModoEnvioEmail.ASSINCRONO_FILA;
	}

	/** {@inheritDoc} */
	@Override
	public boolean novaMensagem(final String fila, final Message obj) throws ReenfileirarException {
		// Declared before the try so the failure branches can reach the email and know whether it
		// named its own SimpleMail.
		IEmail iemail = null;
		boolean especificouSimpleMail = false;
		try {
			iemail = (IEmail) xstream.fromXML(((TextMessage) obj).getText());

			LOGGER.info("Iniciando consumidor da fila " + fila + ", irei enviar email para " + ArrayUtils.toString(iemail.getTo()) + " Assunto: " + iemail.getAssunto());
			SimpleMail sm = getSm(iemail);
			if (sm == null) {
				sm = smPadrao;
			} else {
				especificouSimpleMail = true;
			}
			LOGGER.info("Enviando...");
			sm.enviarEmail(iemail);
		} catch (JMSException e) {
			LOGGER.error("Falha na fila do envio de email: " + e.getMessage(), e);
			Tempo.esperar(2000);
			return false;
		} catch (FalhaEmailException e1) {
			try {
				// The fallbacks run in order: account or default SimpleMail first, then a
				// refreshed one. A throw from either replaces e1, so the checks below see the
				// latest error.
				if (enviarEmailComSmtpPadrao(iemail, especificouSimpleMail, e1)) {
					return true;
				}
				if (enviarEmailComSimpleMailAtualizado(iemail)) {
					LOGGER.info("SUCESSO! O email foi enviado com novos dados!");
					return true;
				}
			} catch (FalhaEmailException e2) {
				e1 = e2;
			}

			// Control only gets here after a fallback threw, because
			// enviarEmailComSimpleMailAtualizado returns true or throws and never returns false.
			Throwable ex = e1;

			// A discarded message returns true like a sent one. Any other failure waits one second
			// and is thrown as ReenfileirarException.
			if (tratarDescarteMensagens(iemail, e1, ex)) {
				return true;
			}

			LOGGER.warn("Falha no envio de email: " + e1.getMessage(), e1);
			Tempo.esperar(1000);
			throw new ReenfileirarException(e1);
		}
		return true;
	}

	/**
	 * Walks the cause chain starting at ex itself, and e only supplies the logged text. For
	 * example, a FalhaEmailException caused by an AddressException is discarded, while one
	 * wrapping a SendFailedException with some other message returns false.
	 */
	private boolean tratarDescarteMensagens(IEmail iemail, FalhaEmailException e, Throwable ex) {
		while (ex != null) {
			if (ex instanceof AddressException) {
				LOGGER.warn("Falha no envio. Endereco de email invalido, mensagem sera descartada da fila: " + e.getMessage());

				return true;
			} else if (isFalhaMensagemMuitoGrande(ex)) {
				LOGGER.warn(String.format("Falha no envio. Email: %s. Mensagem muito grande, mensagem sera descartada da fila: %s", iemail, e.getMessage()));

				return true;
			} else {
				ex = ex.getCause();
			}
		}

		return false;
	}

	/**
	 * Matches on the message text, so a SendFailedException counts only if its message contains
	 * that phrase somewhere.
	 */
	private boolean isFalhaMensagemMuitoGrande(Throwable ex) {
		return ex instanceof SendFailedException && StringUtils.contains(ex.getMessage(), "message file too big");
	}

 	/**
 	 * Applies only when the email named its own SimpleMail. With an account SimpleMail that allows
 	 * its SMTP, it resends through that one. With no account SimpleMail and the flag set, it
 	 * resends through smPadrao. Otherwise it returns false, and a failed resend propagates to
 	 * novaMensagem.
 	 */
 	private boolean enviarEmailComSmtpPadrao(IEmail iemail, boolean especificouSimpleMail, FalhaEmailException e) throws FalhaEmailException {
		if (especificouSimpleMail) {
			if (iemail.getSimpleMailConta() != null && iemail.getSimpleMailConta().isUtilizarSmtpConta()) {
				LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail da conta: " + e.getMessage());
				iemail.getSimpleMailConta().enviarEmail(iemail);
				return true;
			} else if (iemail.getSimpleMailConta() == null && enviarSimpleMailPadraoSeFalhar) {
				LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail padrao: " + e.getMessage());
				smPadrao.enviarEmail(iemail);
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void setEnviarSimpleMailPadraoSeFalhar(boolean enviarSimpleMailPadraoSeFalhar) {
		this.enviarSimpleMailPadraoSeFalhar = enviarSimpleMailPadraoSeFalhar;
	}

 	/**
	 * Reenvia o email com o SimpleMail atualizado ou, se nao houver, com o SimpleMail padrao.
	 **/
	protected boolean enviarEmailComSimpleMailAtualizado(IEmail iemail) throws FalhaEmailException {
		LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei atualizar os dados do email realizando uma  nova consulta nos parametros da empresa.");
		// Null comes back when the email has no SimpleMail of its own or its account's, or when
		// that one gives no refreshed copy. In either case smPadrao is used.
		SimpleMail simpleMailAtualizado = getSimpleMailAtualizado(iemail);
		if (simpleMailAtualizado == null) {
			LOGGER.warn("Não há mais Email cadastrado na empresa, nem na conta! Vou tentar enviar com o padrão!");
			smPadrao.enviarEmail(iemail);
			LOGGER.info("Email foi enviado com os dados da conta padrão!");
			return true;
		}
		LOGGER.info("Iniciando tentativa de reenviar email com os dados mais recentes...");
		simpleMailAtualizado.enviarEmail(iemail);
		return true;
	}

	/**
	 * Starts from the SimpleMail novaMensagem picked first, the email's own or else the account's,
	 * and asks it for a refreshed copy.
	 */
	protected SimpleMail getSimpleMailAtualizado(IEmail iemail) {
		SimpleMail sm = getSm(iemail);
		return sm != null ? sm.getSimpleMailAtualizado(iemail) : null;
	}

	private SimpleMail getSm(IEmail iemail) {
		return iemail.getSimpleMail() != null ? iemail.getSimpleMail() : iemail.getSimpleMailConta();
	}
}
