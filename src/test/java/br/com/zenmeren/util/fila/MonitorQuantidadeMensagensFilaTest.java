/*
 * Checks that the queue-count monitor sends a warning mail when a JMS queue on the embedded
 * ActiveMQ holds more messages than its limit, and that checking the queue does not consume them.
 * Two messages go onto "acumulada", a GreenMail SMTP server starts, and one monitor is configured
 * and created with the "producao" environment. The test then waits for the mail and checks its
 * subject and body. The queue count is checked after the SMTP server has stopped.
 */
package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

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

import org.junit.jupiter.api.Test;

class MonitorQuantidadeMensagensFilaTest {

	@Test
	void avisaPorEmailQuandoPassaDoMaximo() throws Exception {
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", ActiveMQEmbeddedJmsAdminAdapter.class.getName());
		Enfileirador enf = FilaFactory.getInstance().getEnfileirador("acumulada");
		enf.enfileirar("1");
		enf.enfileirar("2");

		GreenMail smtp = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP);
		try {
			MailManager mm = new MailManager(new SimpleMail("127.0.0.1", "monitor@teste.example", null, null, smtp.getSmtp().getPort()));
			mm.setModoEnvioEmail(ModoEnvioEmail.SINCRONO);
			Config config = ConfigPool.getConfig("monitor-fila-quantidade");
			config.setProperty("ativo", "true");
			// The value follows the key's pattern: queue "acumulada", at most 1 accumulated
			// message, a check every 60 minutes. Two queued messages exceed the limit of 1, so a
			// warning is due.
			config.setProperty("lista.monitores.fila.quantidadeMaximaAcumulada.intervaloVerificacaoMinutos", "acumulada.1.60");
			MonitorQuantidadeMensagensFila.criarMonitores(mm, "producao");

			// With an hour between checks, a mail within 20 s can only come from a check made when
			// the monitors are created.
			assertTrue(smtp.waitForIncomingEmail(20000, 1));
			MimeMessage aviso = smtp.getReceivedMessages()[0];
			assertEquals("Mensagens acumuladas na fila 'acumulada' do ambiente producao", aviso.getSubject());
			String corpo = GreenMailUtil.getBody(aviso);
			// The body must name the queue and its count of 2.
			assertTrue(corpo.contains("acumulada") && corpo.contains("2"), corpo);
		} finally {
			smtp.stop();
		}
		// The monitor only counts messages, so both are still queued.
		assertEquals(2, enf.contarMensagens());
	}
}
