/*
 * Receives two messages from GreenMail over POP3 and archives the first with
 * XStreamEmailSerializer while the folder is open. It tries the second after closing the folder
 * and store, and checks that exactly one zip exists. That zip is read back with
 * XStreamEmailUnserializer, and its subject, sender and attachment must match what was sent.
 */
package br.com.zenmeren.util.email.serializacao.impl;

import br.com.zenmeren.util.email.ServidorEmailTeste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XStreamEmailSerializerTest {

	@Test
	void arquivaEmailRecebidoPorPop3EmZipELeDeVolta(@TempDir Path pasta) throws Exception {
		GreenMail greenMail = ServidorEmailTeste.iniciar(ServerSetup.PROTOCOL_SMTP, ServerSetup.PROTOCOL_POP3);
		try {
			greenMail.setUser("caixa@teste.example", "caixa", "senha");
			ServerSetup smtp = greenMail.getSmtp().getServerSetup();
			GreenMailUtil.sendAttachmentEmail("caixa@teste.example", "a@teste.example", "Nota fiscal nº 1", "segue",
					"<nfe>1</nfe>".getBytes("UTF-8"), "text/xml", "nota1.xml", "nota", smtp);
			GreenMailUtil.sendTextEmail("caixa@teste.example", "a@teste.example", "segunda", "texto", smtp);

			Store store = Session.getInstance(new Properties()).getStore("pop3");
			store.connect("127.0.0.1", greenMail.getPop3().getPort(), "caixa", "senha");
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			Message[] recebidas = inbox.getMessages();
			// Zips go into a subfolder, named by the first argument, under the temporary folder,
			// as the listFiles call below shows.
			XStreamEmailSerializer serializer = new XStreamEmailSerializer("12345678", pasta.toString());
			serializer.serializarMensagem(recebidas[0]);
			inbox.close(false);
			store.close();
			// With the folder closed the second message cannot be read: nothing is written.
			serializer.serializarMensagem(recebidas[1]);

			File[] zips = new File(pasta.toFile(), "12345678").listFiles();
			assertEquals(1, zips.length);
			// Worked example: the subject "Nota fiscal nº 1" becomes "Nota_fiscal_n_1", with
			// spaces turned into underscores and "º" dropped, and it follows the sender between $
			// signs.
			assertTrue(zips[0].getName().endsWith("$a@teste.example$Nota_fiscal_n_1.zip"), zips[0].getName());

			Message lida = XStreamEmailUnserializer.getInstance().desserializarMensagem(zips[0]);
			assertEquals("Nota fiscal nº 1", lida.getSubject());
			assertEquals("a@teste.example", lida.getFrom()[0].toString());
			// Part 0 is the text "segue"; part 1 is the XML attachment.
			Part anexo = ((Multipart) lida.getContent()).getBodyPart(1);
			assertEquals("nota1.xml", anexo.getFileName());
			assertEquals("<nfe>1</nfe>", IOUtils.toString(anexo.getInputStream(), "UTF-8"));
		} finally {
			greenMail.stop();
		}
	}
}
