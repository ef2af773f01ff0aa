/*
 * Checks AESEncrypter Base64 round trips and its decryption of text that the openssl command
 * encrypted with a password, including a non-ASCII password.
 */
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
		String saida = cifrarComOpenssl("pass:segredo", "texto do openssl".getBytes(StandardCharsets.US_ASCII));
		assertEquals("texto do openssl", AESEncrypter.decrypt(saida, "segredo"));
	}

	@Test
	void decifraAcentosDoOpenssl() throws Exception {
		// With -pass stdin, openssl reads the password from the first line, so only the text after
		// the newline is encrypted. Both are UTF-8.
		String saida = cifrarComOpenssl("stdin", "senhaçã\nconteúdo".getBytes(StandardCharsets.UTF_8));
		assertEquals("conteúdo", AESEncrypter.decrypt(saida, "senhaçã"));
	}

	/** Encrypts entrada with the openssl command (its -pass argument given), in Base64. */
	private static String cifrarComOpenssl(String pass, byte[] entrada) throws Exception {
		// AES-256-CBC with the key derived from the password through MD5, and Base64 output on one
		// line (-a -A). The test needs openssl on the PATH.
		Process p = new ProcessBuilder("openssl", "enc", "-aes-256-cbc", "-md", "md5", "-a", "-A", "-pass", pass).start();
		p.getOutputStream().write(entrada);
		// Closing the input lets openssl see the end of the data and finish.
		p.getOutputStream().close();
		String saida = IOUtils.toString(p.getInputStream(), StandardCharsets.US_ASCII).trim();
		assertEquals(0, p.waitFor());
		return saida;
	}
}
