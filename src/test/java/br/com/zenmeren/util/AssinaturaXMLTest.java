/*
 * Signs a minimal NFe XML with XML digital signatures and checks the result through AssinaturaXML,
 * using certificates generated once per class by CertificadosTeste. The key comes from a PKCS12
 * file, from a JKS built from that file, or through the security provider ProvedorND configured as
 * an HSM, and one test signs in two steps by computing SignedInfo and its value separately. Each
 * case ends by validating the serialized document, and changing signed content afterwards must
 * make validation fail.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import nd.ProvedorND;

import org.apache.xml.security.utils.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AssinaturaXMLTest {

	/**
	 * The emitter CNPJ is the same one placed in the signing certificate's subject, which is what
	 * verificarCNPJ is expected to match.
	 */
	static final String XML = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe35080599999090910270550010000000015180051273\""
			+ " versao=\"4.00\"><ide><cUF>35</cUF></ide><emit><CNPJ>" + CertificadosTeste.CNPJ + "</CNPJ></emit></infNFe></NFe>";

	@TempDir
	static Path dir;
	static File p12;
	static X509Certificate cert;

	@BeforeAll
	static void certificados() throws Exception {
		// Two key pairs: the CA's private key signs the user certificate, whose subject holds a
		// company name, a colon and the CNPJ; the PKCS12 bundles the user key with both
		// certificates under password "senha".
		KeyPair kpAc = CertificadosTeste.parChaves();
		KeyPair kp = CertificadosTeste.parChaves();
		X509Certificate ac = CertificadosTeste.ac(kpAc, null);
		cert = CertificadosTeste.usuario("EMPRESA TESTE:" + CertificadosTeste.CNPJ, kp, kpAc.getPrivate(), null);
		p12 = dir.resolve("empresa.p12").toFile();
		Files.write(p12.toPath(), CertificadosTeste.pkcs12(kp.getPrivate(), "senha", cert, ac));
	}

	@Test
	void assinaComPkcs12EVerifica() throws Exception {
		Document doc = DOMUtil.parse(XML);
		new AssinaturaXML(doc, p12.getPath(), "PKCS12", null, "senha").assinar("NFe", "infNFe", true);
		String assinado = CertificadosTeste.xml(doc);

		assertTrue(AssinaturaXML.isAssinaturaValida(assinado));
		AssinaturaXML verificador = new AssinaturaXML(DOMUtil.parse(assinado));
		assertTrue(verificador.verificar());
		assertTrue(verificador.verificarCNPJ(CertificadosTeste.CNPJ));
		// A CNPJ that is not in the certificate must be refused.
		assertFalse(verificador.verificarCNPJ("99888777000166"));
		assertEquals(cert, verificador.getSignatureCertificate(0));
		// The first reference's digest must equal the one DigestValueUtil computes over infNFe of
		// the original unsigned text, so signing must leave the signed element unchanged.
		assertEquals(DigestValueUtil.calcularDigestBase64String(XML, "infNFe"), verificador.getDigestValue(0));

		// conteudo alterado depois da assinatura
		assertFalse(AssinaturaXML.isAssinaturaValida(assinado.replace("<cUF>35</cUF>", "<cUF>33</cUF>")));
	}

	@Test
	void verificarCnpjRecusaDocumentoSemAssinaturaOuAlterado() throws Exception {
		// A document with no signature must fail the CNPJ check.
		assertFalse(new AssinaturaXML(DOMUtil.parse(XML)).verificarCNPJ(CertificadosTeste.CNPJ));

		Document doc = DOMUtil.parse(XML);
		new AssinaturaXML(doc, p12.getPath(), "PKCS12", null, "senha").assinar("NFe", "infNFe", true);
		String alterado = CertificadosTeste.xml(doc).replace("<cUF>35</cUF>", "<cUF>33</cUF>");
		// With the state code changed after signing, the CNPJ check also fails, so it depends on a
		// valid signature and not only on the certificate.
		assertFalse(new AssinaturaXML(DOMUtil.parse(alterado)).verificarCNPJ(CertificadosTeste.CNPJ));
	}

	@Test
	void assinaturaExternaEmDoisPassos() throws Exception {
		Document doc = DOMUtil.parse(XML);
		AssinaturaXML ass = new AssinaturaXML(doc, p12.getPath(), "PKCS12", null, "senha");
		Element nfe = (Element) doc.getElementsByTagName("NFe").item(0);

		// getSignedInfoOctet prepares the signature in the document and returns the SignedInfo
		// bytes; those are signed separately and the result is written as Base64 into
		// SignatureValue, the way an external signer would.
		byte[] signedInfo = ass.getSignedInfoOctet(nfe, "infNFe", true);
		byte[] valor = ass.assinarSignedInfo(signedInfo);
		doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0)
				.setTextContent(Base64.encode(valor));

		assertTrue(AssinaturaXML.isAssinaturaValida(CertificadosTeste.xml(doc)));
	}

	@Test
	void assinaComJks() throws Exception {
		// The PKCS12 keeps the key under alias "chave"; it is copied into a new JKS under alias
		// "assinatura" with the same password, and that alias is then passed to the constructor.
		KeyStore pk = KeyStore.getInstance("PKCS12");
		pk.load(p12.toURI().toURL().openStream(), "senha".toCharArray());
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setKeyEntry("assinatura", pk.getKey("chave", "senha".toCharArray()), "senha".toCharArray(),
				pk.getCertificateChain("chave"));
		File arquivoJks = dir.resolve("empresa.jks").toFile();
		try (FileOutputStream out = new FileOutputStream(arquivoJks)) {
			jks.store(out, "senha".toCharArray());
		}

		Document doc = DOMUtil.parse(XML);
		new AssinaturaXML(doc, arquivoJks.getPath(), "JKS", "assinatura", "senha").assinar("NFe", "infNFe", true);

		assertTrue(AssinaturaXML.isAssinaturaValida(CertificadosTeste.xml(doc)));
	}

	@Test
	void assinaComHsmPeloProviderND() throws Exception {
		// Registering the provider and setting nd.pkcs12 are global to the JVM and remain in
		// effect for tests run afterwards; the property names the same PKCS12 file.
		Security.addProvider(new ProvedorND());
		System.setProperty("nd.pkcs12", p12.getPath());
		// The client data names the key store type, the HSM connection and the objects to use;
		// both object names are "chave", the alias inside the PKCS12.
		DadosCertCliente dc = new DadosCertCliente();
		dc.setKeystoreType("TACCON");
		dc.setKeystoreHsmFornecedor("dinamo");
		dc.setKeystoreHsmUsuario("operador");
		dc.setKeystoreHsmSenha("senha");
		dc.setKeystoreHsmHost("127.0.0.1");
		dc.setKeystoreHsmObjetoPrivateKey("chave");
		dc.setKeystoreHsmObjetoCertificate("chave");

		Document doc = DOMUtil.parse(XML);
		AssinaturaXML ass = new AssinaturaXML(doc, dc);
		ass.assinar("NFe", "infNFe", true);

		// The certificate reached through the provider must be the one generated in @BeforeAll.
		assertEquals(cert, ass.getCertificado());
		assertTrue(AssinaturaXML.isAssinaturaValida(CertificadosTeste.xml(doc)));
	}
}
