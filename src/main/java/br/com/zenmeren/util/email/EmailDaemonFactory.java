/*
 * Picks the daemon for a send mode: the JMS-queue daemon or the in-memory one. Any other mode,
 * null included, raises NotImplementedException.
 */
package br.com.zenmeren.util.email;

import br.com.zenmeren.util.enuns.ModoEnvioEmail;

import org.apache.commons.lang3.NotImplementedException;

final class EmailDaemonFactory {

	private EmailDaemonFactory() {
	}

	static IEmailDaemon getDaemon(ModoEnvioEmail modo, SimpleMail sm, boolean enviarSimpleMailPadraoSeFalhar) {
		IEmailDaemon daemon;
		if (modo == ModoEnvioEmail.ASSINCRONO_FILA) {
			daemon = new FilaEmailDaemon(sm);
		} else if (modo == ModoEnvioEmail.ASSINCRONO_MEMORIA) {
			daemon = new EmailDaemon(sm);
		} else {
			throw new NotImplementedException("Modo nao reconhecido: " + modo);
		}
		// Runs after either branch, so both daemon kinds get the same fallback flag.
		daemon.setEnviarSimpleMailPadraoSeFalhar(enviarSimpleMailPadraoSeFalhar);
		return daemon;
	}
}
