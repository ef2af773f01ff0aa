/*
 * Signs an event's infEvento element with SignatureImpl, using keys recovered by
 * PrivateKeyRecoverImpl. The first test takes the key from a PKCS12 held in memory, and the second
 * reads the same PKCS12 from a file through the ND provider. Each signature must validate, and an
 * edit to the signed text must make validation fail. The certificate and PKCS12 built once in
 * certificados are shared by both tests.
 */
package br.com.zenmeren.xml.sign.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.xml.DOMUtil;
import br.com.zenmeren.xml.sign.support.SignatureInvalidException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import nd.ProvedorND;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class SignatureImplTest {

	static final String XML = "<enviEvento><evento><infEvento Id=\"ID1101113508059999909091027055001000000001518005127301\">"
			+ "<tpEvento>110111</tpEvento></infEvento></evento></enviEvento>";

	static byte[] p12;
	static X509Certificate cert;

	@BeforeAll
	static void certificados() throws Exception {
		KeyPair kpAc = CertificadosTeste.parChaves();
		KeyPair kp = CertificadosTeste.parChaves();
		// The user certificate is signed with the CA's private key, and the CA certificate built
		// from the same pair goes into the PKCS12 after it.
		cert = CertificadosTeste.usuario("EMPRESA TESTE", kp, kpAc.getPrivate(), null);
		p12 = CertificadosTeste.pkcs12(kp.getPrivate(), "senha", cert, CertificadosTeste.ac(kpAc, null));
	}

	@Test
	void assinaComPkcs12EValida() throws Exception {
		KeyStore.PrivateKeyEntry chave = new PrivateKeyRecoverImpl(new KeyStoreRecoverImpl())
				.load(new KeyStoreData("empresa", "senha", p12));
		SignatureImpl signature = new SignatureImpl();
		// The signed DOM is serialized and parsed again, so validation runs on the text as it
		// would be stored.
		String assinado = CertificadosTeste.xml(signature.sign(chave, DOMUtil.parse(XML), "infEvento"));

		// Both forms, with and without the tag name, must accept the untouched document.
		signature.signatureIsValid(DOMUtil.parse(assinado));
		signature.signatureIsValid(DOMUtil.parse(assinado), "infEvento");

		// replace changes every occurrence of the code in the signed text, so the content no
		// longer matches its digest.
		String alterado = assinado.replace("110111", "110110");
		assertThrows(SignatureInvalidException.class, () -> signature.signatureIsValid(DOMUtil.parse(alterado)));
		assertThrows(SignatureInvalidException.class, () -> signature.signatureIsValid(DOMUtil.parse(alterado), "infEvento"));
	}

	@Test
	void assinaComHsmPeloProviderND(@TempDir Path dir) throws Exception {
		Path arquivo = dir.resolve("hsm.p12");
		Files.write(arquivo, p12);
		// The provider and the nd.pkcs12 property are set for the whole JVM and stay in place
		// after this test.
		Security.addProvider(new ProvedorND());
		System.setProperty("nd.pkcs12", arquivo.toString());

		KeyStore.PrivateKeyEntry chave = new PrivateKeyRecoverImpl(new KeyStoreRecoverImpl())
				.load(new KeyStoreData("ND", "127.0.0.1", 5000, "operador", "senha", "chave", "chave"));
		SignatureImpl signature = new SignatureImpl();
		Document doc = signature.sign(chave, DOMUtil.parse(XML), "infEvento");

		// The certificate read through the provider must equal the one built in certificados.
		assertEquals(cert, chave.getCertificate());
		signature.signatureIsValid(DOMUtil.parse(CertificadosTeste.xml(doc)));
	}
}
