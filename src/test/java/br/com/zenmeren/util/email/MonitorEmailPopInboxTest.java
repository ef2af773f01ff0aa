/*
 * Sends three messages through GreenMail's SMTP into one mailbox, two of them with an XML
 * attachment. It then runs MonitorEmailPopInbox once over POP3S in the test thread. The
 * ProcessEmail callback must receive exactly the two attachments, in sending order, with their
 * file names and contents. The default SSL context set by ServidorEmailTeste lets the POP3S
 * connection succeed against GreenMail's certificate.
 */
package br.com.zenmeren.util.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Part;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class MonitorEmailPopInboxTest {

	@Test
	void cadaAnexoDeCadaEmailChegaAoProcess() throws Exception {
		GreenMail greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_POP3S);
		try {
			greenMail.setUser("caixa@teste.example", "caixa", "senha");
			ServerSetup smtp = greenMail.getSmtp().getServerSetup();
			GreenMailUtil.sendAttachmentEmail("caixa@teste.example", "a@teste.example", "nota 1", "segue",
					"<nfe>1</nfe>".getBytes("UTF-8"), "text/xml", "nota1.xml", "nota", smtp);
			// This message has no attachment, and the expected list shows it produces no callback.
			GreenMailUtil.sendTextEmail("caixa@teste.example", "a@teste.example", "sem anexo", "nada", smtp);
			GreenMailUtil.sendAttachmentEmail("caixa@teste.example", "a@teste.example", "nota 2", "segue",
					"<nfe>2</nfe>".getBytes("UTF-8"), "text/xml", "nota2.xml", "nota", smtp);

			List<String> processados = new ArrayList<>();
			ProcessEmail processEmail = (Part parte) -> processados
					.add(parte.getFileName() + "=" + IOUtils.toString(parte.getInputStream(), "UTF-8"));
			new MonitorEmailPopInbox(processEmail, "127.0.0.1", greenMail.getPop3s().getPort(), "caixa", "senha").run();

			assertEquals(Arrays.asList("nota1.xml=<nfe>1</nfe>", "nota2.xml=<nfe>2</nfe>"), processados);
		} finally {
			greenMail.stop();
		}
	}
}
