/*
 * Renders an IEmail's body and sends it, either directly in the caller's thread or through a
 * background IEmailDaemon. enviarEmail fills the body from a ready-made StringTemplate text or a
 * Thymeleaf template, then calls enviar. In SINCRONO mode, enviar picks a SimpleMail and applies
 * retry rules on failure. In every other mode it queues the email on a daemon that is created once
 * and never replaced.
 */
package br.com.zenmeren.util.email;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;
import br.com.zenmeren.util.general.TemplateThymeleafUtil;

import java.util.HashMap;
import java.util.Map;

import org.antlr.stringtemplate.StringTemplate;
import org.antlr.stringtemplate.language.DefaultTemplateLexer;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MailManager {

	private static final Logger LOGGER = Logger.getLogger(MailManager.class);

	// Dados de propriedades
	private SimpleMail simpleMail;
    /**
     * Null means the asynchronous queue mode; the daemon is then created on the first send.
     */
    private ModoEnvioEmail modoEnvioEmail;

	// Dados de controle
	private IEmailDaemon daemon = null;
	/**
	 * Copied into the daemon when the daemon is created, and forwarded to it by the setter
	 * afterwards.
	 */
	private boolean enviarSimpleMailPadraoSeFalhar = false;

	public MailManager(SimpleMail simpleMail) {
		this.simpleMail = simpleMail;
	}

	/**
	 * Identity hook applied to the subject before every send; subclasses can override it to change
	 * titles.
	 */
	protected String getTitulo(String titulo) {
		return titulo;
	}

	protected void enviar(IEmail iemail) throws FalhaEmailException {

		LOGGER.debug("Modo de envio de email selecionado: "
				+ (modoEnvioEmail == null ? ModoEnvioEmail.ASSINCRONO_FILA : modoEnvioEmail.toString()));

		iemail.setAssunto(getTitulo(iemail.getAssunto()));

		// Any mode other than SINCRONO, null included, goes to the daemon. With no mode set, the
		// ASSINCRONO_FILA daemon is created on the first send.
		if (modoEnvioEmail != ModoEnvioEmail.SINCRONO) {
			if (daemon == null) {
				setModoEnvioEmail(ModoEnvioEmail.ASSINCRONO_FILA);
			}
			daemon.adicionarEmail(iemail);
		} else {
			boolean especificouSm = false;
			// Precedence: the email's own SimpleMail, then its account SimpleMail, then this
			// manager's default; especificouSm records whether either of the first two was found.
			SimpleMail sm = iemail.getSimpleMail() != null ? iemail.getSimpleMail() : iemail.getSimpleMailConta();
			if (sm == null) {
				sm = simpleMail;
			} else {
				especificouSm = true;
			}
			try {
				sm.enviarEmail(iemail);
				LOGGER.debug("E-mail enviado para " + ArrayUtils.toString(iemail.getTo()));
			} catch (FalhaEmailException e) {
				enviarEmailComSmtpPadrao(iemail, especificouSm, e);
			}
		}
	}

	/**
	 * If the email named its own SimpleMail, the send is retried through the account SimpleMail
	 * when it exists and allows account SMTP. If there is no account SimpleMail and the flag is
	 * on, it is retried through the default. Otherwise the error is rethrown. A failure of the
	 * default itself is always rethrown after a pause.
	 */
	private void enviarEmailComSmtpPadrao(IEmail iemail, boolean especificouSm, FalhaEmailException e)
			throws FalhaEmailException {
		if (especificouSm) {
			if (iemail.getSimpleMailConta() != null && iemail.getSimpleMailConta().isUtilizarSmtpConta()) {
				LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail da conta: "
						+ e.getMessage());
				iemail.getSimpleMailConta().enviarEmail(iemail);
			} else if (iemail.getSimpleMailConta() == null && enviarSimpleMailPadraoSeFalhar) {
				LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail padrao: "
						+ e.getMessage());
				simpleMail.enviarEmail(iemail);
			} else {
				throw e;
			}
		} else {
			try {
				LOGGER.warn("Falha ao enviar e-mail", e);
				// Waits 5000 ms before rethrowing; if interrupted, the thread's interrupt flag is
				// set again so callers can still see it.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				LOGGER.error("Erro inesperado (ignoravel): " + e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
			throw e;
		}
	}

	/**
	 * The entity is stored under the key "entidade" in the given map itself, so the email's own
	 * params may be changed.
	 */
	private String aplicarTemplate(String templatePronto, String nomeTemplatePadrao, Object entidade,
			Map<String, Object> map, String templateBD) {
		if (map == null) {
			map = new HashMap<String, Object>(1);
		}
		if (entidade != null) {
			map.put("entidade", entidade);
		}
		return aplicarTemplate(templatePronto, nomeTemplatePadrao, map, templateBD);
	}

	private String aplicarTemplate(String templatePronto, String nomeTemplatePadrao, Map<String, Object> map,
			String templateBD) {
		String aplicado;
		// A non-blank ready-made text wins and is rendered with StringTemplate; otherwise the
		// named Thymeleaf template, or templateBD, is used.
		if (StringUtils.isNotBlank(templatePronto)) {
			aplicado = aplicarTemplatePronto(templatePronto, map);
		} else {
			aplicado = TemplateThymeleafUtil.aplicarTemplate(map, nomeTemplatePadrao, templateBD);
		}
		return aplicado;
	}

	protected String aplicarTemplatePronto(String templatePronto, Map<String, Object> map) {
		StringTemplate template = new StringTemplate(templatePronto, DefaultTemplateLexer.class);
		template.setAttributes(map);
		return template.toString();
	}

	public void enviarEmail(IEmail iemail, String nomeTemplatePadrao, Object entidade) throws FalhaEmailException {
		enviarEmail(iemail, nomeTemplatePadrao, entidade, null, null);
	}

	public void enviarEmail(IEmail iemail, String nomeTemplatePadrao, Object entidade, Map<String, Object> map)
			throws FalhaEmailException {
		enviarEmail(iemail, nomeTemplatePadrao, entidade, map, null);
	}

	public void enviarEmail(IEmail iemail, String nomeTemplatePadrao, Object entidade, Map<String, Object> map,
			String templateBD) throws FalhaEmailException {
		// A null or empty map falls back to the email's params; for example, enviarEmail(email,
		// name, entity) renders with email.getParams() plus "entidade".
		String msg = aplicarTemplate(iemail.getTemplatePronto(), nomeTemplatePadrao, entidade,
				MapUtils.isNotEmpty(map) ? map : iemail.getParams(), templateBD);
		// Only HTML goes to the HTML body; TXT or any other type goes to the text body.
		if (iemail.getTipo() == IEmail.TipoEmail.HTML) {
			iemail.setEmailHtml(msg);
		} else {
			iemail.setEmailTxt(msg);
		}
		enviar(iemail);
	}

	public void setEnviarSimpleMailPadraoSeFalhar(boolean enviarSimpleMailPadraoSeFalhar) {
		this.enviarSimpleMailPadraoSeFalhar = enviarSimpleMailPadraoSeFalhar;
		if (daemon != null) {
			daemon.setEnviarSimpleMailPadraoSeFalhar(enviarSimpleMailPadraoSeFalhar);
		}
	}

	/**
	 * Takes effect only while no daemon exists; after a non-SINCRONO mode creates and starts one,
	 * further calls change neither the mode nor the daemon.
	 */
	public void setModoEnvioEmail(ModoEnvioEmail modo) {
		if (daemon == null) {
			this.modoEnvioEmail = modo;
			if (modo != ModoEnvioEmail.SINCRONO) {
				daemon = EmailDaemonFactory.getDaemon(modo, simpleMail, enviarSimpleMailPadraoSeFalhar);
				daemon.start();
			}
		}
	}

}
