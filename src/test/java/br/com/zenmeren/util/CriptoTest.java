/*
 * Compares Cripto's hashes with those of the system md5sum and sha1sum programs, and round-trips
 * RSA encryption both with keys saved to and loaded from files and with keys given as modulus and
 * exponent strings. The helper soma gets the reference hash by piping the text through the
 * program. The last check expects an input that is too long to fail with an
 * IllegalArgumentException as the cause.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CriptoTest {

	/**
	 * Feeds the text on standard input and closes it so the program sees end of input; the output
	 * is read in full before waiting, and the hash is the text before the first space.
	 */
	static String soma(String programa, String texto) throws Exception {
		Process p = new ProcessBuilder(programa).start();
		p.getOutputStream().write(texto.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		String saida = IOUtils.toString(p.getInputStream(), StandardCharsets.US_ASCII);
		p.waitFor();
		return saida.substring(0, saida.indexOf(' '));
	}

	@Test
	void hashesIguaisAosDoSistema() throws Exception {
		String texto = "usuario:realm:senha";
		assertEquals(soma("md5sum", texto), Hex.encodeHexString(Cripto.gerarHash(texto, Cripto.HASH_ALGORITHM_MD5)));
		assertEquals(soma("sha1sum", texto), Hex.encodeHexString(Cripto.gerarHash(texto, Cripto.HASH_ALGORITHM_SHA1)));
		// The Tomcat hash takes user, password and realm but must equal the hash of
		// "usuario:realm:senha", the text hashed above.
		assertEquals(soma("md5sum", texto), Cripto.gerarHashTomcat("usuario", "senha", "realm"));
	}

	@Test
	void rsaComChavesEmArquivoEComModuloExpoente(@TempDir Path dir) throws Exception {
		KeyPair par = Cripto.gerarParChaves();
		Cripto.savePublicKeyAsFile(dir.toString(), "pub.key", par.getPublic());
		Cripto.savePrivateKeyAsFile(dir.toString(), "priv.key", par.getPrivate());
		PublicKey pub = Cripto.loadPublicKeyFromFile(dir.toString(), "pub.key", "RSA");
		PrivateKey priv = Cripto.loadPrivateKeyFromFile(dir.toString(), "priv.key", "RSA");

		Cripto c = new Cripto();
		// Encrypts with the private key and decrypts with the public one; the accented character
		// checks that the text encoding survives the round trip.
		assertEquals("mensagem é esta", c.decriptar(c.encriptar("mensagem é esta", priv), pub));

		// Modulus and exponents are passed as base-36 strings.
		String modulo = ((RSAPrivateKey) priv).getModulus().toString(36);
		String cifrado = c.encriptar("mensagem", modulo, ((RSAPrivateKey) priv).getPrivateExponent().toString(36));
		assertEquals("mensagem", c.decriptar(cifrado, modulo, ((RSAPublicKey) pub).getPublicExponent().toString(36)));

		// 246 null characters must be refused; the method throws RuntimeException with an
		// IllegalArgumentException as its cause.
		RuntimeException grande = assertThrows(RuntimeException.class, () -> c.encriptar(new String(new char[246]), (RSAPrivateKey) priv));
		assertEquals(IllegalArgumentException.class, grande.getCause().getClass());
	}
}
