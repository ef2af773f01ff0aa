package br.com.zenmeren.util.email;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * GreenMail on 127.0.0.1 free ports for the e-mail tests. Its SMTP refuses (550) every recipient
 * whose address starts with "recusado". The JVM's default SSL context trusts GreenMail's own
 * certificate, so SMTPS and POP3S connect as the code does against a real server.
 */
public final class ServidorEmailTeste {

	private ServidorEmailTeste() {
	}

	public static GreenMail iniciar(String... protocolos) throws Exception {
		confiarCertificadoGreenMail();
		ServerSetup[] setups = new ServerSetup[protocolos.length];
		for (int i = 0; i < protocolos.length; i++) {
			setups[i] = new ServerSetup(0, "127.0.0.1", protocolos[i]).dynamicPort();
		}
		GreenMail greenMail = new GreenMail(setups) {
			@Override
			protected Map<String, AbstractServer> createServices(ServerSetup[] config, Managers managers) {
				SmtpManager recusador = new SmtpManager(managers.getImapHostManager(), managers.getUserManager()) {
					@Override
					public String checkRecipient(SmtpState state, MailAddress rcpt) {
						return rcpt.getEmail().startsWith("recusado") ? "550 Destinatario recusado" : null;
					}
				};
				Managers substituto = new Managers() {
					@Override
					public SmtpManager getSmtpManager() {
						return recusador;
					}

					@Override
					public UserManager getUserManager() {
						return managers.getUserManager();
					}

					@Override
					public ImapHostManager getImapHostManager() {
						return managers.getImapHostManager();
					}
				};
				// Kept as GreenMail's own managers too, so waitForIncomingEmail counts what it delivers.
				this.managers = substituto;
				return super.createServices(config, substituto);
			}
		};
		greenMail.start();
		return greenMail;
	}

	private static synchronized void confiarCertificadoGreenMail() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
			ks.load(is, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, tmf.getTrustManagers(), null);
		SSLContext.setDefault(ctx);
	}
}
