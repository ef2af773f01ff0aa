package br.com.zenmeren.util.crypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class AESEncrypterTest {

	@Test
	void base64IdaEVolta() throws Exception {
		String cifrado = AESEncrypter.criptografarBase64String("conteúdo secreto");
		assertNotEquals("conteúdo secreto", cifrado);
		assertEquals("conteúdo secreto", AESEncrypter.descriptografarBase64String(cifrado));
	}

	@Test
	void decifraSaidaDoOpenssl() throws Exception {
		Process p = new ProcessBuilder("openssl", "enc", "-aes-256-cbc", "-md", "md5", "-a", "-A", "-pass", "pass:segredo").start();
		p.getOutputStream().write("texto do openssl".getBytes(StandardCharsets.US_ASCII));
		p.getOutputStream().close();
		String saida = IOUtils.toString(p.getInputStream(), StandardCharsets.US_ASCII).trim();
		assertEquals(0, p.waitFor());
		assertEquals("texto do openssl", AESEncrypter.decrypt(saida, "segredo"));
	}

	@Test
	void decifraAcentosDoOpenssl() throws Exception {
		Process p = new ProcessBuilder("openssl", "enc", "-aes-256-cbc", "-md", "md5", "-a", "-A", "-pass", "stdin").start();
		p.getOutputStream().write("senhaçã\nconteúdo".getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String saida = IOUtils.toString(p.getInputStream(), StandardCharsets.US_ASCII).trim();
		assertEquals(0, p.waitFor());
		assertEquals("conteúdo", AESEncrypter.decrypt(saida, "senhaçã"));
	}
}
