/*
 * Runs AgenteBuscaAC end to end against local fakes. An HTTP server acting as the configured proxy
 * serves a listing page, the root certificate and two CA certificates. A GreenMail SMTP server
 * captures the notification. The current key store holds one CA that is not on the list, and an
 * extra certificate comes from a file. The e-mail body is split at the word acrescidos into
 * removed and added parts, and each side is checked.
 */
package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

class AgenteBuscaACTest {

	/**
	 * One link uses an absolute path and the other a relative path, so both forms must resolve
	 * against the site. Each row names its CA in the link text.
	 */
	static final String PAGINA = "<html><body><p>ACs</p><table>"
			+ "<tr><td>Certificado</td><td>Emissor</td></tr>"
			+ "<tr><td><a href=\"/repositorio/acum.crt\">(Certificado \"AC UM\" emitido em 02/09/2009)</a></td><td>raiz</td></tr>"
			+ "<tr><td><a href=\"repositorio/acvencida.crt\">(Certificado \"AC VENCIDA\" emitido em 01/03/2001)</a></td><td>raiz</td></tr>"
			+ "</table></body></html>";

	@Test
	void buscaAcsENotificaMudancas(@TempDir Path dir) throws Exception {
		KeyPair kpRaiz = CertificadosTeste.parChaves();
		X509Certificate raiz = CertificadosTeste.ac(kpRaiz, null);
		X509Certificate acUm = CertificadosTeste.usuario("AC UM", CertificadosTeste.parChaves(), kpRaiz.getPrivate(), null);
		// Valid from 900 days ago until 30 days ago, so it has expired and must not appear
		// anywhere in the message.
		X509Certificate acVencida = CertificadosTeste.usuario("AC VENCIDA", CertificadosTeste.parChaves(), kpRaiz.getPrivate(),
				BigInteger.TEN, CertificadosTeste.dias(-900), CertificadosTeste.dias(-30), null, null, KeyUsage.keyCertSign);
		X509Certificate adicional = CertificadosTeste.usuario("AC ADICIONAL", CertificadosTeste.parChaves(),
				kpRaiz.getPrivate(), null);
		X509Certificate antiga = CertificadosTeste.usuario("AC ANTIGA", CertificadosTeste.parChaves(), kpRaiz.getPrivate(), null);

		// cacerts atual: uma AC que saiu da lista
		CertificadosTeste.keystoreDasAcs(dir, "acantiga", antiga);
		// The extra certificate is written in the DER form that getEncoded returns.
		Path arquivoAdicional = dir.resolve("adicional.cer");
		Files.write(arquivoAdicional, adicional.getEncoded());

		// o site das ACs, alcancado pelo proxy configurado
		Map<String, byte[]> site = new HashMap<String, byte[]>();
		site.put("/entidadescredenciadas.htm", PAGINA.getBytes(StandardCharsets.ISO_8859_1));
		site.put("/CertificadoACRaiz.crt", raiz.getEncoded());
		site.put("/repositorio/acum.crt", acUm.getEncoded());
		site.put("/repositorio/acvencida.crt", acVencida.getEncoded());
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", troca -> {
			// Requests sent through a proxy carry an absolute URI, so the host is checked as well
			// as the path. Any other host or path gets a 404 with no body.
			byte[] corpo = "acraiz.icpbrasil.gov.br".equals(troca.getRequestURI().getHost())
					? site.get(troca.getRequestURI().getPath()) : null;
			// A length of -1 tells HttpServer that no body follows.
			troca.sendResponseHeaders(corpo == null ? 404 : 200, corpo == null ? -1 : corpo.length);
			if (corpo != null) {
				try (OutputStream os = troca.getResponseBody()) {
					os.write(corpo);
				}
			}
		});
		proxy.start();
		// Port 0 picks a free SMTP port, which is handed to the agent below as host:port.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			// The agent reads these keys from the agente_ac configuration, so they must be set
			// before main runs.
			Config config = ConfigPool.getConfig("agente_ac");
			config.setProperty("proxySet", "true");
			config.setProperty("proxyHost", "127.0.0.1");
			config.setProperty("proxyPort", String.valueOf(proxy.getAddress().getPort()));
			config.setProperty("mail.smtp.host", "127.0.0.1:" + greenMail.getSmtp().getPort());
			config.setProperty("notificacao.para", "suporte@teste.example");
			config.setProperty("certificados-adicionais", arquivoAdicional.toString());

			AgenteBuscaAC.main(new String[0]);

			// Waits up to 20 seconds for the single expected message.
			assertTrue(greenMail.waitForIncomingEmail(20000, 1));
			MimeMessage aviso = greenMail.getReceivedMessages()[0];
			assertEquals("suporte@teste.example", aviso.getAllRecipients()[0].toString());
			String texto = GreenMailUtil.getBody(aviso);
			// Removed aliases are expected before the word acrescidos and added ones after it.
			// canonicalizarAlias produces the alias form used in the message.
			String retirados = texto.substring(0, texto.indexOf("acrescidos"));
			String acrescidos = texto.substring(texto.indexOf("acrescidos"));
			assertTrue(retirados.contains("acantiga"), texto);
			assertTrue(acrescidos.contains(Certificado.canonicalizarAlias(raiz)), texto);
			assertTrue(acrescidos.contains(Certificado.canonicalizarAlias(acUm)), texto);
			assertTrue(acrescidos.contains(Certificado.canonicalizarAlias(adicional)), texto);
			assertTrue(!texto.contains(Certificado.canonicalizarAlias(acVencida)), texto);
		} finally {
			greenMail.stop();
			proxy.stop(0);
		}
	}
}
