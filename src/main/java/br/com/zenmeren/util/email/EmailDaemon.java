package br.com.zenmeren.util.email;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Este daemon envia os emails de maneira assíncrona através de uma fila em memória.<br/>
 * <br/>
 * Em caso de erro, o daemon aguarda o intervalo de retentativas e é finalizado.<br/>
 * <br/>
 */
public class EmailDaemon implements Runnable, IEmailDaemon {

	private static final Logger LOGGER = Logger.getLogger(EmailDaemon.class);
	/**
	 * 1 * 60 * 1000 = 60000 ms, one minute.
	 */
	private static final long INTERVALO_RETENTATIVAS = 1 * 60 * 1000;

	private final SimpleMail smPadrao;
	private Set<IEmail> emails = new HashSet<IEmail>();
	private Set<IEmail> emailsCopia = new HashSet<IEmail>(emails.size());
	private Thread thread;
	private boolean enviarSimpleMailPadraoSeFalhar = false;

	/**
	 * Inicializa uma fila para envio de emails.
	 */
	EmailDaemon(SimpleMail sm) {
		smPadrao = sm;
		thread = new Thread(this, "EmailDaemon");
		thread.setDaemon(true);
	}

	/** {@inheritDoc} */
	@Override
	public void start() {
		thread.start();
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void adicionarEmail(IEmail email) {
		emails.add(email);
		// Wakes run() if it is blocked in wait().
		notifyAll();
	}

	/** {@inheritDoc} */
	@Override
	public ModoEnvioEmail getModo() {
		return ModoEnvioEmail.ASSINCRONO_MEMORIA;
	}

	/** {@inheritDoc} */
	@Override
	public void run() {
		// Only the thread created in the constructor may run the loop, so emailsCopia is only ever
		// iterated by that thread.
		if (Thread.currentThread() != thread) {
			throw new IllegalStateException("Somente a thread interna do EmailDaemon pode chamar este metodo");
		}
		while (true) {
			if (CollectionUtils.isNotEmpty(emailsCopia)) {
				if (enviarEmails()) {
					return;
				}
			}
			while (!emails.isEmpty()) {
				synchronized (this) {
					// The pending set is moved under the lock so adicionarEmail can keep adding
					// while the copy is sent outside it.
					emailsCopia.addAll(emails);
					emails.clear();
				}
				if (enviarEmails()) {
					return;
				}
			}
			try {
				synchronized (this) {
					// Rechecked under the lock, so an email added after the copy loop is not missed.
					if (emails.isEmpty()) {
						this.wait();
					}
				}
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return true se o daemon deve ser finalizado
	 */
	private boolean enviarEmails() {
		try {
			enviarEmailsCopia();
			return false;
		} catch (FalhaEmailException e) {
			LOGGER.error(e.getMessage(), e);
			try {
				Thread.sleep(INTERVALO_RETENTATIVAS);
			} catch (InterruptedException ie) {
				LOGGER.error(ie.getMessage(), ie);
				Thread.currentThread().interrupt();
			}
			// After a failure the thread sleeps one minute and then run() ends. From then on
			// nothing sends what is left in emails or emailsCopia.
			return true;
		}
	}

	private void enviarEmailsCopia() throws FalhaEmailException {
		for (Iterator<IEmail> iter = emailsCopia.iterator(); iter.hasNext();) {
			IEmail iemail = iter.next();
			boolean especificouSimpleMail = false;
			try {
				SimpleMail sm = iemail.getSimpleMail() != null ? iemail.getSimpleMail() : iemail.getSimpleMailConta();
				if (sm == null) {
					sm = smPadrao;
				} else {
					especificouSimpleMail = true;
				}
				sm.enviarEmail(iemail);
				// An email is removed from the copy only once it has been sent, so failed ones
				// stay in it.
				iter.remove();
			} catch (FalhaEmailException e) {
				enviarEmailComSmtpPadrao(especificouSimpleMail, iter, iemail, e);
				// A failure the fallback could not handle is thrown and stops the pass. The remaining
				// emails are not attempted in it.
			}
		}
	}

	private void enviarEmailComSmtpPadrao(boolean especificouSimpleMail, Iterator<IEmail> iter, IEmail iemail, FalhaEmailException e)
			throws FalhaEmailException {
		// The fallback applies only when the email carried its own SimpleMail. It uses the account
		// SMTP if the account allows it, or the default only when there is no account and the flag
		// is set. An account without SMTP permission rethrows the original error.
		if (especificouSimpleMail) {
			try {
				if (iemail.getSimpleMailConta() != null && iemail.getSimpleMailConta().isUtilizarSmtpConta()) {
					LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail da conta: " + e.getMessage());
					iemail.getSimpleMailConta().enviarEmail(iemail);
					iter.remove();
					return;
				} else if (iemail.getSimpleMailConta() == null && enviarSimpleMailPadraoSeFalhar) {
					LOGGER.warn("Falha de envio com SimpleMail especificado, tentarei envio com SimpleMail padrao: " + e.getMessage());
					smPadrao.enviarEmail(iemail);
					iter.remove();
					return;
				}
			} catch (FalhaEmailException e1) {
				// A fallback failure replaces the original exception.
				e = e1;
			}
		}
		throw e;
	}

	@Override
	public void setEnviarSimpleMailPadraoSeFalhar(boolean enviarSimpleMailPadraoSeFalhar) {
		this.enviarSimpleMailPadraoSeFalhar = enviarSimpleMailPadraoSeFalhar;
	}
}
