/*
 * Builds a MimeMessage in memory, with no server, and checks that MailMessageUtils reads back its
 * subject, sender, sent date, body and recipients. A second message with no addresses must give an
 * empty recipient and a null sender.
 */
package br.com.zenmeren.util.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class MailMessageUtilsTest {

	@Test
	void leCamposEDestinatarios() throws Exception {
		Session sessao = Session.getInstance(new Properties());
		MimeMessage mensagem = new MimeMessage(sessao);
		mensagem.setFrom(new InternetAddress("a@x.com"));
		mensagem.setRecipients(Message.RecipientType.TO, "b@x.com, c@x.com");
		mensagem.setRecipients(Message.RecipientType.CC, "d@x.com");
		mensagem.setSubject("Assunto");
		// 1000000000000 ms is exactly 1000000000 s, so the Date header, which keeps whole seconds,
		// gives back an equal Date.
		mensagem.setSentDate(new Date(1000000000000L));
		mensagem.setText("corpo");
		mensagem.saveChanges();

		MailMessageUtils utils = MailMessageUtils.getInstance();
		assertEquals("Assunto", utils.obterAssunto(mensagem));
		assertEquals("a@x.com", utils.obterEmailOrigem(mensagem));
		assertEquals(new Date(1000000000000L), utils.obterDataEnvio(mensagem));
		assertEquals("corpo", utils.obterConteudo(mensagem));
		assertEquals("b@x.com", utils.obterEmailDestinatario(mensagem));
		// The TO part keeps the header text as it was set, with its space after the comma, and the
		// CC address follows after a bare comma.
		assertEquals("b@x.com, c@x.com,d@x.com", utils.obterEmailsDestinatario(mensagem, true));

		MimeMessage semDestinatario = new MimeMessage(sessao);
		assertEquals("", utils.obterEmailDestinatario(semDestinatario));
		assertNull(utils.obterEmailOrigem(semDestinatario));
	}
}
