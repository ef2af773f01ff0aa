/*
 * Puts a message with JMSTimestamp 0 in an ActiveMQ queue and configures
 * MonitorMensagensAntigasFila, through the "monitor-fila" Config, to watch that queue. It expects
 * one warning e-mail over GreenMail's SMTP, whose subject names the queue and environment and
 * whose body lists the queue and the message property. The message must still be in the queue
 * afterwards.
 */
package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.mail.internet.MimeMessage;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.email.ServidorEmailTeste;
import br.com.zenmeren.util.email.SimpleMail;
import br.com.zenmeren.util.enuns.ModoEnvioEmail;
import br.com.zenmeren.util.fila.jms.FilaJMS;
import br.com.zenmeren.util.fila.jms.admin.ActiveMQEmbeddedJmsAdminAdapter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;

class MonitorMensagensAntigasFilaTest {

	@Test
	void avisaPorEmailEDeixaAMensagemNaFila() throws Exception {
		// Configures the "fila" queue layer as FilaJMS with the embedded ActiveMQ admin adapter
		// before any monitor is created.
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQEmbeddedJmsAdminAdapter.class.getName());
		Connection conn = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createConnection();
		conn.start();
		Session s = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer antigo = s.createProducer(s.createQueue("monitorada"));
		antigo.setDisableMessageTimestamp(true); // JMSTimestamp 0: older than any limit
		TextMessage velha = s.createTextMessage("velha");
		velha.setStringProperty("origem", "teste");
		antigo.send(velha);

		GreenMail smtp = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP);
		try {
			MailManager mm = new MailManager(new SimpleMail("127.0.0.1", "monitor@teste.example", null, null, smtp.getSmtp().getPort()));
			mm.setModoEnvioEmail(ModoEnvioEmail.SINCRONO);
			Config config = ConfigPool.getConfig("monitor-fila");
			config.setProperty("ativo", "true");
			// The value fills the fields the key names, in order: queue monitorada, 1 for
			// idadeExpiracaoMinutos and 60 for intervaloVerificacaoMinutos.
			config.setProperty("lista.monitores.fila.idadeExpiracaoMinutos.intervaloVerificacaoMinutos", "monitorada.1.60");
			config.setProperty("lista.emails.destinatarios", "ops@teste.example");
			MonitorMensagensAntigasFila.criarMonitores(config, mm, "homologacao");

			// Allows up to 20 s for the first warning to arrive.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage aviso = smtp.getReceivedMessages()[0];
			assertEquals("Mensagem obsoleta na fila 'monitorada' no ambiente homologacao", aviso.getSubject());
			String corpo = GreenMailUtil.getBody(aviso);
			assertTrue(corpo.contains("monitorada") && corpo.contains("origem"), corpo);
		} finally {
			smtp.stop();
		}
		// Browsing rather than consuming confirms that the monitor left "velha" in place.
		assertEquals("velha", ((TextMessage) s.createBrowser(s.createQueue("monitorada")).getEnumeration().nextElement()).getText());
		conn.close();
	}
}
