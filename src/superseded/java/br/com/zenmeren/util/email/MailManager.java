package br.com.zenmeren.util.email;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.general.TemplateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.mail.EmailException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * Classe para gerenciamento de envio de email
 * 
 * 
 */
public class MailManager {

	private TemplateUtil	tp;

	private SimpleMail	simpleMail;

	private boolean		assincrono;

	/**
	 * Created on first asynchronous use and never stopped; all asynchronous sends share its one
	 * thread.
	 */
	private EmailDaemon	daemon	= null;

	/**
	 * @return the assincrono
	 */
	public boolean isAssincrono() {
		return assincrono;
	}

	/**
	 * @param assincrono the assincrono to set
	 */
	public void setAssincrono(boolean assincrono) {
		// Setting false does not stop the daemon; emails already queued are still sent.
		if (assincrono && daemon == null) {
			daemon = new EmailDaemon(simpleMail);
			daemon.start();
		}
		this.assincrono = assincrono;
	}

	/**
	 * 
	 * Construtor do Gerenciador de Emails
	 * 
	 * ATENÇÃO: Envia emails sem autenticação do usuário, caso precise desta informação usar construtor com usuário e senha
	 * 
	 * @param caminhoTemplates
	 * @param hostName
	 * @param from
	 */
	public MailManager(File caminhoTemplates, String hostName, String from) {
		simpleMail = new SimpleMail(hostName, from);
		tp = new TemplateUtil(caminhoTemplates);
	}

	/**
	 * 
	 * Construtor do Gerenciador de Emails
	 * 
	 * ATENÇÃO: Envia emails sem autenticação do usuário, caso precise desta informação usar construtor com usuário e senha
	 * 
	 * @param caminhoRelativoTemplates
	 * 
	 * @param hostName
	 * @param from
	 */
	public MailManager(String caminhoRelativoTemplates, String hostName, String from) {
		simpleMail = new SimpleMail(hostName, from);
		tp = new TemplateUtil(caminhoRelativoTemplates);
	}

	/**
	 * 
	 * Construtor do Gerenciador de Emails, com autenticação
	 * 
	 * @param caminhoTemplates
	 * @param hostName
	 * @param from
	 * @param username
	 * @param password
	 */
	public MailManager(File caminhoTemplates, String hostName, String from, String username, String password) {
		simpleMail = new SimpleMail(hostName, from, username, password);
		tp = new TemplateUtil(caminhoTemplates);
	}

	/**
	 * 
	 * Construtor do Gerenciador de Emails, com autenticação
	 * 
	 * @param caminhoRelativoTemplates
	 * @param hostName
	 * @param from
	 * @param username
	 * @param password
	 */
	public MailManager(String caminhoRelativoTemplates, String hostName, String from, String username, String password) {
		simpleMail = new SimpleMail(hostName, from, username, password);
		tp = new TemplateUtil(caminhoRelativoTemplates);
	}

	/**
	 * Método de construção para poder fornecer o controle da instância para o SimpleMail.
	 * 
	 * @param caminhoTemplates
	 * @param simpleMail
	 */
	public MailManager(File caminhoTemplates, SimpleMail simpleMail) {
		// The SimpleMail is used as given, and the daemon shares it with synchronous sends.
		this.simpleMail = simpleMail;
		tp = new TemplateUtil(caminhoTemplates);
	}

	/**
	 * Método de construção para poder fornecer o controle da instância para o SimpleMail.
	 * 
	 * @param caminhoRelativoTemplates
	 * @param simpleMail
	 */
	public MailManager(String caminhoRelativoTemplates, SimpleMail simpleMail) {
		this.simpleMail = simpleMail;
		tp = new TemplateUtil(caminhoRelativoTemplates);
	}

	/**
	 * Envia email usando template HTML, passado por parametro
	 * 
	 * @param destinatarios
	 * @param titulo
	 * @param nomeTemplate
	 * @param entidade
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmailHTML(final String[] destinatarios, final String titulo, final String nomeTemplate, final Object entidade)
			throws ResourceNotFoundException, EmailException {
		final IEmailAdapter iemail = new IEmailAdapter();
		iemail.setTo(destinatarios);
		iemail.setAssunto(titulo);
		// The template is rendered before queueing, so template errors reach the caller even in
		// asynchronous mode.
		iemail.setEmailHtml(_aplicarTemplate(nomeTemplate, entidade));
		iemail.setTipo(IEmail.TIPO_EMAIL.HTML);
		_enviar(iemail, assincrono);
	}

	/**
	 * Carrega o template com o nome fornecido e aplica os dados da Entidade que o Template espera.
	 * 
	 * @param nomeTemplate
	 * @param entidade
	 * @return email pronto para ser disparado 
	 * @throws ResourceNotFoundException 
	 */
	private String _aplicarTemplate(final String nomeTemplate, final Object entidade) throws ResourceNotFoundException {
		return _aplicarTemplate(nomeTemplate, entidade, null);
	}

	/**
	 * Carrega o template com o nome fornecido e aplica os dados da Entidade que o Template espera e mais os outros itens do mapa.
	 * 
	 * @param nomeTemplate
	 * @param entidade
	 * @param map
	 * @return email pronto para ser disparado
	 * @throws ResourceNotFoundException 
	 */
	private String _aplicarTemplate(final String nomeTemplate, final Object entidade, Map<String, Object> map) throws ResourceNotFoundException {
		// A map passed by the caller is changed in place: "entidade" is added to it.
		if (map == null) {
			map = new HashMap<String, Object>(1);
		}
		// A null entidade leaves any "entidade" already in the map; a non-null one replaces it.
		if (entidade != null) {
			map.put("entidade", entidade);
		}
		return tp.aplicarTemplate(map, nomeTemplate);
	}

	/**
	 * Envia email usando template de texto, passado por parametro
	 * 
	 * @param destinatarios
	 * @param titulo
	 * @param nomeTemplate
	 * @param entidade
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmailTexto(final String[] destinatarios, final String titulo, final String nomeTemplate, final Object entidade)
			throws ResourceNotFoundException, EmailException {
		final IEmailAdapter iemail = new IEmailAdapter();
		iemail.setTo(destinatarios);
		iemail.setAssunto(titulo);
		iemail.setEmailTxt(_aplicarTemplate(nomeTemplate, entidade));
		iemail.setTipo(IEmail.TIPO_EMAIL.TXT);
		_enviar(iemail, assincrono);
	}

	/**
	 * The daemon is also created here because a per-call flag can ask for asynchronous sending
	 * while the manager itself is synchronous.
	 */
	private void _enviar(IEmail iemail, boolean assincrono) throws EmailException {
		if (assincrono) {
			if (daemon == null) {
				daemon = new EmailDaemon(simpleMail);
				daemon.start();
			}
			// In asynchronous mode EmailException never reaches the caller; the daemon logs it and
			// retries.
			daemon.adicionarEmail(iemail);
		} else {
			// Synchronous mode waits for SimpleMail and passes its EmailException to the caller.
			simpleMail.enviarEmail(iemail);
		}
	}

	/**
	 * 
	 * @param iemail
	 * @param nomeTemplate
	 * @param entidade
	 * @param pAssincrono
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmail(final IEmail iemail, final String nomeTemplate, final Object entidade, final boolean pAssincrono)
			throws ResourceNotFoundException, EmailException {
		enviarEmail(iemail, nomeTemplate, entidade, pAssincrono, null);
	}

	/**
	 * 
	 * @param iemail
	 * @param nomeTemplate
	 * @param entidade
	 * @param pAssincrono
	 * @param map
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmail(final IEmail iemail, final String nomeTemplate, final Object entidade, final boolean pAssincrono,
			final Map<String, Object> map) throws ResourceNotFoundException, EmailException {
		// The given IEmail is modified: its body is overwritten with the rendered template.
		final String msg = _aplicarTemplate(nomeTemplate, entidade, map);
		// Any type other than HTML, including null, gets the text body.
		if (iemail.getTipo() == IEmail.TIPO_EMAIL.HTML) {
			iemail.setEmailHtml(msg);
		} else {
			iemail.setEmailTxt(msg);
		}
		_enviar(iemail, pAssincrono);
	}

	/**
	 * Envia um email a partir do IEmail e template, utilizando a configuração do MailManager
	 * 
	 * @param iemail
	 * @param nomeTemplate
	 * @param entidade
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmail(final IEmail iemail, final String nomeTemplate, final Object entidade) throws ResourceNotFoundException,
			EmailException {
		enviarEmail(iemail, nomeTemplate, entidade, this.assincrono);
	}

	/**
	 * Envia um email a partir do IEmail e template, utilizando a configuração do MailManager
	 * 
	 * @param iemail
	 * @param nomeTemplate
	 * @param entidade
	 * @param map
	 * @throws ResourceNotFoundException
	 * @throws EmailException
	 */
	public void enviarEmail(final IEmail iemail, final String nomeTemplate, final Object entidade, final Map<String, Object> map)
			throws ResourceNotFoundException, EmailException {
		enviarEmail(iemail, nomeTemplate, entidade, this.assincrono, map);
	}

	public static void main(String[] args) throws ResourceNotFoundException, EmailException, FileNotFoundException, IOException {
		SimpleMail sm = new SimpleMail("mail.servidor.example", "remetente@servidor.example", "usuario", "<SENHA>");
		MailManager mm = new MailManager("/teste/email", sm);
		IEmailAdapter iemail = new IEmailAdapter();
		iemail.setAssunto("Teste de envio");
		iemail.setTipo(IEmail.TIPO_EMAIL.TXT);
		iemail.setTo(new String[] { "destinatario1@servidor.example", "destinatario2@servidor.example" });
		Map<String, byte[]> map = new HashMap<>();
		map.put("lote-341601.XML", Arquivo.toByteArray(new File("C:\\Temp\\xml-teste\\SR\\lote-341601.XML")));
		List<Map<String, byte[]>> anexos = new ArrayList<Map<String, byte[]>>();
		anexos.add(map);
		iemail.setAttachments(anexos);
		// Sends synchronously, so main returns only after the send below has finished.
		mm.setAssincrono(false);
		mm.enviarEmail(iemail, "emailTeste.vm", null);
		System.out.println("oi");
	}
}
