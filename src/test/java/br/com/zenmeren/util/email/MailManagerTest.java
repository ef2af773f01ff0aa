package br.com.zenmeren.util.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailManagerTest {

	/**
	 * One recipient, UTF-8, and the given subject and type; the checks use the subject to find
	 * each message.
	 */
	private static IEmailAdapter email(String para, String assunto, IEmail.TipoEmail tipo) {
		IEmailAdapter email = new IEmailAdapter();
		email.setTo(new String[] { para });
		email.setAssunto(assunto);
		email.setTipo(tipo);
		email.setCharset("UTF-8");
		return email;
	}

	/** A local port with nothing listening on it. */
	private static int portaLivre() throws Exception {
		// Binds and then releases a port, so a SimpleMail pointed at it gets a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Returns the body of the first received message with that subject, or null when none has it.
	 */
	private static String corpo(GreenMail greenMail, String assunto) throws Exception {
		for (MimeMessage m : greenMail.getReceivedMessages()) {
			if (assunto.equals(m.getSubject())) {
				return texto(m);
			}
		}
		return null;
	}

	/** The first text part, decoded. */
	private static String texto(Part parte) throws Exception {
		Object conteudo = parte.getContent();
		// Descends into the first part of each multipart until it reaches a single part, whose
		// content is cast to String.
		return conteudo instanceof Multipart ? texto(((Multipart) conteudo).getBodyPart(0)) : (String) conteudo;
	}

	/** Sends by classpath template, by templateBD and by a ready StringTemplate body. */
	private static void enviarPorTemplates(MailManager mm) throws Exception {
		Map<String, Object> props = new HashMap<>();
		props.put("fila", "notas");
		props.put("idAmbiente", "homologacao");
		// 12 is above the limit of 10; the template must render the queue name and the 12.
		props.put("quantidadeAtual", 12);
		props.put("quantidadeMax", 10);
		mm.enviarEmail(email("a@teste.example", "classpath", IEmail.TipoEmail.HTML),
				"notificacaoMensagemAcumuladaFila.html", null, props);

		// The template text is passed directly with the entity map; th:text on nome must render
		// Maria inside the b element.
		mm.enviarEmail(email("a@teste.example", "bd", IEmail.TipoEmail.HTML), null,
				Collections.singletonMap("nome", "Maria"), null, "<p>Cliente <b th:text=\"${entidade.nome}\"></b></p>");

		IEmailAdapter pronto = email("a@teste.example", "pronto", IEmail.TipoEmail.TXT);
		// The $name$ placeholders are filled from the params: nome Joao and numero 42 give "Ola
		// Joao, nota 42".
		pronto.setTemplatePronto("Ola $nome$, nota $numero$");
		pronto.addParam("nome", "Joao");
		pronto.addParam("numero", 42);
		mm.enviarEmail(pronto, null, null);
	}

	private static void verificarTemplates(GreenMail greenMail) throws Exception {
		// Waits up to 30 s for all three, since the asynchronous mode returns before sending.
		assertTrue(greenMail.waitForIncomingEmail(30000, 3));
		String classpath = corpo(greenMail, "classpath");
		assertTrue(classpath.contains("<b>notas</b>") && classpath.contains("<span>12</span>"), classpath);
		assertTrue(corpo(greenMail, "bd").contains("Cliente <b>Maria</b>"));
		assertEquals("Ola Joao, nota 42", corpo(greenMail, "pronto").trim());
	}

	@Test
	void enviaPorTemplateEmModoSincronoEAssincronoMemoria() throws Exception {
		for (ModoEnvioEmail modo : new ModoEnvioEmail[] { ModoEnvioEmail.SINCRONO, ModoEnvioEmail.ASSINCRONO_MEMORIA }) {
			// A new server for each mode, so each round counts only its own three messages.
			GreenMail greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP);
			try {
				MailManager mm = new MailManager(
						new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, greenMail.getSmtp().getPort()));
				mm.setModoEnvioEmail(modo);
				enviarPorTemplates(mm);
				verificarTemplates(greenMail);
			} finally {
				greenMail.stop();
			}
		}
	}

	/**
	 * No mode set: the queue daemon over the in-memory queue that the "fila" config names, read
	 * (as ConfigPool reads every config) from the classpath root, here a folder of this test.
	 */
	@Test
	void semModoEnviaPelaFilaQuandoSmtpVolta(@TempDir Path pasta) throws Exception {
		// The fila config names the in-memory queue factory, which is used when no send mode is
		// set.
		Files.write(pasta.resolve("fila.properties"),
				"fila.classe=br.com.zenmeren.util.fila.memoria.FilaMemoriaLocalFactory\n".getBytes("UTF-8"));
		// Resolves names to files in pasta first and otherwise asks the test's own loader.
		Thread.currentThread().setContextClassLoader(new ClassLoader(getClass().getClassLoader()) {
			@Override
			public URL getResource(String nome) {
				File arquivo = new File(pasta.toFile(), nome);
				try {
					return arquivo.isFile() ? arquivo.toURI().toURL() : super.getResource(nome);
				} catch (MalformedURLException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		int porta = portaLivre();
		MailManager mm = new MailManager(new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, porta));
		enviarPorTemplates(mm);

		// The server starts on that port only after this pause, so the messages can arrive only if
		// they are kept and sent again once SMTP answers.
		Thread.sleep(1500);
		GreenMail greenMail = new GreenMail(new ServerSetup(porta, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			verificarTemplates(greenMail);
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void dynamicThreadLocalSobrescreveSoNoEnvioSeguinte() throws Exception {
		GreenMail greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP);
		try {
			MailManager mm = new DynamicThreadLocalMailManager(
					new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, greenMail.getSmtp().getPort()));
			mm.setModoEnvioEmail(ModoEnvioEmail.SINCRONO);

			IEmailAdapter dinamico = new IEmailAdapter();
			dinamico.setTo(new String[] { "x@teste.example", "y@teste.example" });
			dinamico.setAssunto("Assunto da conta");
			dinamico.setTemplatePronto("<p>Prezado $nome$</p>");
			// Set before the first send; the test expects it to replace the recipients, subject
			// and body of that send only.
			DynamicThreadLocalMailManager.setDynamicTemplate(dinamico);

			IEmailAdapter original = email("a@teste.example", "Assunto padrao", IEmail.TipoEmail.TXT);
			original.addParam("nome", "Ana");
			// The dynamic body takes nome from this e-mail, giving "<p>Prezado Ana</p>", and goes
			// out as HTML although this e-mail is TXT.
			mm.enviarEmail(original, null, null, null, "texto padrao");
			mm.enviarEmail(email("a@teste.example", "Segundo", IEmail.TipoEmail.TXT), null, null, null, "segundo");

			// Three arrivals: one copy for each of the two dynamic recipients, plus the second
			// send.
			assertTrue(greenMail.waitForIncomingEmail(5000, 3));
			MimeMessage[] recebidas = greenMail.getReceivedMessages();
			assertEquals(3, recebidas.length);
			TreeSet<String> paraDinamico = new TreeSet<>();
			for (MimeMessage m : recebidas) {
				if ("Assunto da conta".equals(m.getSubject())) {
					paraDinamico.add(m.getAllRecipients()[0].toString() + "," + m.getAllRecipients()[1]);
					assertEquals("<p>Prezado Ana</p>", texto(m));
					assertTrue(GreenMailUtil.getWholeMessage(m).contains("Content-Type: text/html"));
				}
			}
			// Both copies list x and y together, so the set holds one string.
			assertEquals(Collections.singleton("x@teste.example,y@teste.example"), paraDinamico);
			assertEquals("segundo", corpo(greenMail, "Segundo").trim());
			// The caller's e-mail keeps its own recipients, type and subject after the override.
			assertArrayEquals(new String[] { "a@teste.example" }, original.getTo());
			assertEquals(Arrays.asList(IEmail.TipoEmail.TXT, "Assunto padrao"),
					Arrays.asList(original.getTipo(), original.getAssunto()));
		} finally {
			greenMail.stop();
		}
	}

	@Test
	void falhaDoSimpleMailDoEmailSemContaChegaAoChamador() throws Exception {
		// Both the manager's SimpleMail and the e-mail's own point at a port with nothing
		// listening.
		int porta = portaLivre();
		MailManager mm = new MailManager(new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, porta));
		mm.setModoEnvioEmail(ModoEnvioEmail.SINCRONO);
		IEmailAdapter proprio = email("a@teste.example", "proprio", IEmail.TipoEmail.TXT);
		proprio.setSimpleMail(new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, porta));
		// In synchronous mode, the failure must reach the caller as FalhaEmailException.
		assertThrows(FalhaEmailException.class, () -> mm.enviarEmail(proprio, null, null, null, "corpo"));
	}

	@Test
	void daemonEnviaOsDemaisDepoisDeUmEnvioPeloSmtpPadrao() throws Exception {
		int porta = portaLivre();
		GreenMail greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP);
		try {
			EmailDaemon daemon = new EmailDaemon(
					new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, greenMail.getSmtp().getPort()));
			// Each e-mail's own SimpleMail points at a dead port. With this flag, the daemon falls
			// back to the default one on the GreenMail server.
			daemon.setEnviarSimpleMailPadraoSeFalhar(true);
			for (String assunto : new String[] { "um", "dois" }) {
				IEmailAdapter proprio = email("a@teste.example", assunto, IEmail.TipoEmail.TXT);
				proprio.setEmailTxt("corpo");
				proprio.setSimpleMail(
						new SimpleMail("127.0.0.1", "remetente@teste.example", null, null, porta));
				daemon.adicionarEmail(proprio);
			}
			daemon.start();
			// Both must arrive within 10 s, so the daemon keeps sending after the first fallback.
			assertTrue(greenMail.waitForIncomingEmail(10000, 2));
		} finally {
			greenMail.stop();
		}
	}
}
