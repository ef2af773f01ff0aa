/*
 * Exercises SimpleMail against GreenMail with SMTP and SMTPS. The cases are an HTML message with
 * two attachments sent over SMTPS with login, a plain text message over SMTP, removal of a
 * recipient the server refuses followed by a resend, and a connection failure. A listener is
 * registered before each test and removed after it, and it records every failure, sent and removal
 * event in order. Each test checks that sequence as well as what GreenMail received.
 */
package br.com.zenmeren.util.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.exception.FalhaEmailException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SimpleMailTest {

	private GreenMail greenMail;
	/**
	 * Listener calls in arrival order, as "kind:detail" strings that the tests compare as whole
	 * lists.
	 */
	private final List<String> eventos = new ArrayList<>();
	private final EmailListener ouvinte = new EmailListener() {
		@Override
		public void emailFalhou(EmailEvent evento, IEmail iEmail, Throwable e) {
			eventos.add("falhou:" + iEmail.getAssunto());
		}

		@Override
		public void emailEnviado(EmailEvent evento, IEmail iEmail) {
			eventos.add("enviado:" + String.join(",", iEmail.getTo()));
		}

		@Override
		public void emailsInvalidosRemovidos(EmailEvent evento, IEmail iEmail, Address[] enderecos) {
			eventos.add("removidos:" + Arrays.toString(enderecos));
		}

		@Override
		public void buscarSimpleMailAtualizado(IEmail iEmail) {
		}
	};

	@BeforeEach
	void iniciar() throws Exception {
		greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_SMTPS);
		greenMail.setUser("remetente@teste.example", "usuario", "senha");
		// Registered on the class, not on an instance, so parar removes it again after each test.
		SimpleMail.addEmailListener(ouvinte);
	}

	@AfterEach
	void parar() {
		SimpleMail.removeEmailListener(ouvinte);
		greenMail.stop();
	}

	@Test
	void enviaHtmlComAnexosPorSmtpsComLoginETextoPorSmtpSemLogin() throws Exception {
		SimpleMail smtps = new SimpleMail("127.0.0.1", "remetente@teste.example", "usuario", "senha",
				greenMail.getSmtps().getPort(), true, false, false);
		IEmailAdapter html = new IEmailAdapter();
		html.setTo(new String[] { "a@teste.example" });
		html.setAssunto("Nota emitida");
		html.setTipo(IEmail.TipoEmail.HTML);
		html.setCharset("UTF-8");
		html.setEmailHtml("<p>Ação concluída</p>");
		Map<String, byte[]> anexos = new LinkedHashMap<>();
		anexos.put("nota.xml", "<nota/>".getBytes("UTF-8"));
		anexos.put("logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// LinkedHashMap keeps nota.xml before logo.png, and the whole map is the single element of
		// the attachment list.
		html.setAttachments(Collections.singletonList(anexos));
		smtps.enviarEmail(html);

		// Here the port travels inside the host string and no login is given.
		SimpleMail smtp = new SimpleMail("127.0.0.1:" + greenMail.getSmtp().getPort(), "remetente@teste.example");
		smtp.textEmail(new String[] { "b@teste.example" }, "Aviso", "Texto simples");

		// Both deliveries are counted because ServidorEmailTeste keeps its substituted managers as
		// GreenMail's own.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage[] recebidas = greenMail.getReceivedMessages();
		MimeMessage recebidaHtml = recebidas[0];
		assertEquals("Nota emitida", recebidaHtml.getSubject());
		assertEquals("remetente@teste.example", recebidaHtml.getFrom()[0].toString());
		String bruto = GreenMailUtil.getWholeMessage(recebidaHtml);
		assertTrue(bruto.contains("charset=UTF-8"), bruto);
		// The body is quoted-printable UTF-8: "ç" is =C3=A7, "ã" is =C3=A3 and "í" is =C3=AD, so
		// the charset set on the adapter reached the body.
		assertTrue(bruto.contains("<p>A=C3=A7=C3=A3o conclu=C3=ADda</p>"), bruto);
		assertTrue(bruto.contains("filename=nota.xml") && bruto.contains("filename=logo.png"), bruto);
		// The PNG attachment is expected to carry its file name as its Content-ID as well.
		assertTrue(bruto.contains("Content-ID: <logo.png>"), bruto);

		MimeMessage recebidaTexto = recebidas[1];
		assertEquals("Aviso", recebidaTexto.getSubject());
		assertEquals("Texto simples", GreenMailUtil.getBody(recebidaTexto).trim());
		// No charset was set for this message, and the test expects ISO-8859-1 in its
		// Content-Type.
		assertTrue(recebidaTexto.getContentType().contains("ISO-8859-1"), recebidaTexto.getContentType());
		assertEquals(Arrays.asList("enviado:a@teste.example", "enviado:b@teste.example"), eventos);
	}

	@Test
	void destinatarioRecusadoERetiradoEEmailReenviado() throws Exception {
		SimpleMail smtp = new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, greenMail.getSmtp().getPort());
		IEmailAdapter email = new IEmailAdapter();
		// GreenMail answers 550 for the middle address, since it starts with "recusado".
		email.setTo(new String[] { "a@teste.example", "recusado@teste.example", "c@teste.example" });
		email.setAssunto("Recusa");
		email.setEmailTxt("corpo");
		smtp.enviarEmail(email);

		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		// enviarEmail is expected to drop the refused address from the adapter itself, leaving the
		// other two in their order.
		assertArrayEquals(new String[] { "a@teste.example", "c@teste.example" }, email.getTo());
		assertEquals(2, greenMail.getReceivedMessages().length);
		// The removal is reported before the successful send, and no failure event appears.
		assertEquals(Arrays.asList("removidos:[recusado@teste.example]", "enviado:a@teste.example,c@teste.example"),
				eventos);

		// com nome: o endereco simples e comparado, nao o texto do Address
		email.setTo(new String[] { "a@teste.example", "João Recusado <recusado3@teste.example>" });
		// Runs in a separate thread with a 20 s limit; the display name must not stop recusado3@
		// from matching the refused address.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> smtp.enviarEmail(email));
		assertArrayEquals(new String[] { "a@teste.example" }, email.getTo());
	}

	@Test
	void falhaDeConexaoAvisaListenerELancaFalhaEmail() throws Exception {
		int portaFechada;
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so the connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			portaFechada = s.getLocalPort();
		}
		SimpleMail smtp = new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, portaFechada);
		IEmailAdapter email = new IEmailAdapter();
		email.setTo(new String[] { "a@teste.example" });
		email.setAssunto("Sem servidor");
		email.setEmailTxt("corpo");
		assertThrows(FalhaEmailException.class, () -> smtp.enviarEmail(email));
		// Exactly one event is expected: the failure, carrying the subject, with no sent event.
		assertEquals(Collections.singletonList("falhou:Sem servidor"), eventos);
	}
}
