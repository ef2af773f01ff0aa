/*
 * Exercises PKCS#11 access to two SoftHSM2 tokens, each holding one company key and certificate.
 * The managers must open the right token by provider name, by full CNPJ, or by slot, PIN and
 * library, and AssinaturaXML must sign with the key that the CNPJ or the client data selects. The
 * tokens are created first; then pkcs11-providers.xml naming them is written to a temp folder
 * placed ahead of the classpath. Each signature is checked on a reparsed copy of the serialized
 * document, including the certificate it carries.
 */
package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.xml.DOMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.apache.xml.security.utils.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Two SoftHSM2 tokens (A3) named by CNPJ base in pkcs11-providers.xml. */
class PKCS11ManagerTest {

	/**
	 * The smallest NFe the tests sign: the signature covers the infNFe element, whose Id is NFe1.
	 */
	static final String XML = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe Id=\"NFe1\"><ide/></infNFe></NFe>";

	@TempDir
	static Path dir;
	static SoftHsm.DoisTokens tokens;

	@BeforeAll
	static void tokensNoProvidersXml() throws Exception {
		tokens = new SoftHsm.DoisTokens();
		// Provider names are the first eight digits of each token's CNPJ, and each entry carries
		// the slot, PIN and library path.
		Files.write(dir.resolve("pkcs11-providers.xml"), ("<providers>"
				+ provider("11222333", tokens.slotA, "1111") + provider("44555666", tokens.slotB, "2222")
				+ "</providers>").getBytes(StandardCharsets.UTF_8));
		// Puts dir ahead of the classpath so the managers read this providers file.
		CertificadosTeste.recursosDe(dir);
	}

	static String provider(String nome, int slot, String pin) {
		return "<provider><name>" + nome + "</name><slot>" + slot + "</slot><pin>" + pin + "</pin><library>"
				+ SoftHsm.BIBLIOTECA + "</library></provider>";
	}

	/**
	 * Each token holds a single key entry, so the first alias is that company's certificate.
	 */
	static X509Certificate primeiro(KeyStore ks) throws Exception {
		return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
	}

	@Test
	void abreOTokenDeCadaNomeEDeCadaCnpj() throws Exception {
		assertEquals(tokens.certB, primeiro(PKCS11Manager.getInstance().getPKCS11KeyStore("44555666")));
		assertEquals(tokens.certA, primeiro(PKCS11Manager.getInstance().getPKCS11KeyStore("11222333")));
		// The full 14-digit CNPJ of company B must lead to the provider named by its first eight
		// digits.
		assertEquals(tokens.certB, primeiro(CNPJPKCS11Manager.getInstance().getKeyStore(new UCpfCnpj("44555666000199"))));
		// Bypasses the providers file: the slot, PIN and library are given directly.
		assertEquals(tokens.certB, primeiro(SimplePKCS11Manager.getInstance().getPKCS11KeyStore(tokens.slotB, "2222", SoftHsm.BIBLIOTECA)));
	}

	@Test
	void assinaComTokenA3() throws Exception {
		// pelo CNPJ (pkcs11-providers.xml)
		Document doc = DOMUtil.parse(XML);
		// Company A's CNPJ selects token A through pkcs11-providers.xml; no path or password is
		// passed.
		new AssinaturaXML(doc, "11222333000181", "PKCS11", null, null).assinar("NFe", "infNFe", true);
		AssinaturaXML verificador = new AssinaturaXML(DOMUtil.parse(CertificadosTeste.xml(doc)));
		assertTrue(verificador.verificar());
		// The signature must carry token A's certificate, which shows which key signed.
		assertEquals(tokens.certA, verificador.getSignatureCertificate(0));

		// pelo slot, PIN e biblioteca informados
		DadosCertCliente dc = new DadosCertCliente();
		dc.setKeystoreType("PKCS11");
		dc.setKeySlot(tokens.slotB);
		dc.setKeystorePass("2222");
		dc.setKeystoreDll(SoftHsm.BIBLIOTECA);
		doc = DOMUtil.parse(XML);
		new AssinaturaXML(doc, dc).assinar("NFe", "infNFe", true);
		verificador = new AssinaturaXML(DOMUtil.parse(CertificadosTeste.xml(doc)));
		assertTrue(verificador.verificar());
		assertEquals(tokens.certB, verificador.getSignatureCertificate(0));

		// pelo CNPJ, sem senha, como XmlConfigLocalizadorCertCliente da para PKCS11
		dc = new DadosCertCliente();
		dc.setKeystoreType("PKCS11");
		// keystorePath holds a CNPJ instead of a file path, and no PIN is set, so the PIN has to
		// come from the providers file.
		dc.setKeystorePath("44555666000199");
		doc = DOMUtil.parse(XML);
		new AssinaturaXML(doc, dc).assinar("NFe", "infNFe", true);
		assertEquals(tokens.certB, new AssinaturaXML(DOMUtil.parse(CertificadosTeste.xml(doc))).getSignatureCertificate(0));

		// em dois passos, com o KeyStore do token
		doc = DOMUtil.parse(XML);
		AssinaturaXML ass = new AssinaturaXML(doc, PKCS11Manager.getInstance().getPKCS11KeyStore("11222333"));
		// The first step returns the SignedInfo bytes and leaves a Signature element in the
		// document with a SignatureValue to fill.
		byte[] signedInfo = ass.getSignedInfoOctet((Element) doc.getElementsByTagName("NFe").item(0), "infNFe", true);
		// The second step signs those bytes with the token key and writes the value in Base64. The
		// document is valid only if SignedInfo stayed the same between the steps.
		doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0)
				.setTextContent(Base64.encode(ass.assinarSignedInfo(signedInfo)));
		assertTrue(AssinaturaXML.isAssinaturaValida(CertificadosTeste.xml(doc)));
	}
}
