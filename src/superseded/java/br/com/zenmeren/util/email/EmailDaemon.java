package br.com.zenmeren.util.email;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.mail.EmailException;
import org.apache.log4j.Logger;

/**
 * Classe para manter um pool de emails para enviar segundo plano, em uma Thread independente do processamento principal da JVM
 * 
 * 
 */
public class EmailDaemon implements Runnable {

	private static final Logger	log								= Logger.getLogger(EmailDaemon.class);

	/**
	 * 60 * 1000 ms = one minute between retries after a send failure.
	 */
	private static final long		INTERVALO_RETENTATIVAS	= 60 * 1000;

	private Set<IEmail>					emails						= new HashSet<IEmail>();
	/**
	 * Only the daemon thread uses this set; "emails" is the set guarded by this object's lock.
	 */
	private Set<IEmail>					emailsCopia				= new HashSet<IEmail>(emails.size());

	private Thread							thread;

	private final SimpleMail			sm;

	public EmailDaemon(SimpleMail sm) {
		this.sm = sm;
		thread = new Thread(this, "EmailDaemon");
		// A daemon thread does not keep the JVM alive; emails still queued when the JVM exits are
		// not sent.
		thread.setDaemon(true);
	}

	public void start() {
		// Thread.start may be called only once; a second call throws IllegalThreadStateException.
		thread.start();
	}

	@Override
	public void run() {
		if (Thread.currentThread() != thread) {
			throw new IllegalStateException("Somente a thread interna do EmailDaemon pode chamar este m\u00e9todo");
		}
		while (true) {
			// Enquanto a fila de envio (emailsCopia) tiver alguém, tentamos esvaziá-la.
			if (emailsCopia.size() > 0) {
				try {
					enviarEmailsCopia();
				} catch (EmailException e) {
					log.error(e.getMessage(), e);
					try {
						Thread.sleep(INTERVALO_RETENTATIVAS); // esperar um tempo antes de tentar novamente
					} catch (InterruptedException ie) {
						log.error(ie.getMessage(), ie);
					}
					continue;
					// Uma vez tendo emails na fila de envio, só saímos dessa fase quando ela for esvaziada.
				}
			}

			// Depois de esvaziar a fila de envio, verificamos se há novos emails
			// na lista principal de emails (emails). Se houver, vamos para o bloco síncrono.
			while (emails.size() > 0) {
				synchronized (this) {
					// todo bloco que acessa a lista 'emails' requer sincronização, pois os emails podem ser adicionados
					// a qualquer momento através do método sincronizado adicionarEmail().
					emailsCopia.addAll(emails); // copiar emails (adiciona a copia tudo que está em 'emails')
					emails.clear(); // limpar a lista principal, que volta a receber novos emails
				}

				try {
					enviarEmailsCopia();
				} catch (EmailException e) {
					log.error(e.getMessage(), e);
					try {
						Thread.sleep(INTERVALO_RETENTATIVAS); // esperar um tempo antes de tentar novamente
					} catch (InterruptedException ie) {
						log.error(ie.getMessage(), ie);
					}
				}
			}

			// Entramos no bloco de espera somente se não temos nem o que enviar nem o que copiar.
			// Essa espera só termina quando adicionarmos um email com adicionarEmail(), que chama notifyAll().
			synchronized (this) {
				try {
					// Rechecked under the lock, so an email added after the copy loop is not
					// missed by waiting.
					if (emails.isEmpty() && emailsCopia.isEmpty()) {
						wait();
					}
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	private void enviarEmailsCopia() throws EmailException {
		Iterator<IEmail> iter = emailsCopia.iterator();
		while (iter.hasNext()) {
			IEmail iemail = iter.next();
			sm.enviarEmail(iemail); // Poderá causar exceção; o reenvio é tratado em run()
			// Removal follows a successful send, so after a failure the failed email and the
			// unsent rest stay for the retry.
			iter.remove(); // se não causou exceção o email foi corretamente despachado para o servidor.
		}
	}

	/**
	 * Método thread-safe; os emails adicionados serão enviados na Thread do daemon.
	 * 
	 * @param email
	 */
	public synchronized void adicionarEmail(IEmail email) {
		emails.add(email);
		notifyAll();
	}
}
