/*
 * Builds an A1 certificate configuration from an in-memory PKCS#12 file and an AES-encrypted
 * password. It then checks that the password is decrypted back and that the certificate can be
 * read from the result.
 */
package br.com.zenmeren.util.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.crypt.AESEncrypter;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import oobj.nfe.util.exception.CertificadoCriptografiaException;

import org.junit.jupiter.api.Test;

class DadosCertClienteBuilderTest {

	@Test
	void montaA1ComSenhaCriptografada() throws Exception {
		KeyPair kp = CertificadosTeste.parChaves();
		// The issuer key is a fresh, unrelated key. Only the subject key pair has to match the
		// private key stored in the PKCS#12.
		X509Certificate cert = CertificadosTeste.usuario("EMPRESA", kp, CertificadosTeste.parChaves().getPrivate(), null);

		DadosCertCliente dc = new DadosCertClienteBuilder().arquivo(CertificadosTeste.pkcs12(kp.getPrivate(), "senha", cert))
				.a1().emptyAlias().senhaCriptografada(AESEncrypter.criptografarBase64String("senha")).build();

		assertEquals("senha", dc.getKeystorePass());
		assertEquals(cert, AssinaturaXML.getX509Certificate(dc));
		// A password that is not AES output makes senhaCriptografada throw at once, before build
		// is ever called.
		assertThrows(CertificadoCriptografiaException.class, () -> new DadosCertClienteBuilder().senhaCriptografada("naoAES"));
	}
}
