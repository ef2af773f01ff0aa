/*
 * Writes a PKCS12 file and a dadosCert.xml into a temporary folder. The dadosCert.xml lists one
 * PKCS12 entry under a full CNPJ and one PKCS11 entry under a CNPJ base. The tests check that
 * XmlConfigLocalizadorCertCliente finds each entry from a CNPJ and that VencimentoCertificadoUtil
 * reports the certificate's expiry. Both tests read the same folder, filled once in dadosCert.
 */
package oobj.nfe.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.EmpresaEvent;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.VencimentoCertificadoUtil;
import br.com.zenmeren.util.ca.CertificadosTeste;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** dadosCert.xml from a temporary folder put ahead of the one that ships. */
class XmlConfigLocalizadorCertClienteTest {

	@TempDir
	static Path dir;
	static X509Certificate cert;

	@BeforeAll
	static void dadosCert() throws Exception {
		KeyPair kpAc = CertificadosTeste.parChaves();
		KeyPair kp = CertificadosTeste.parChaves();
		// The certificate is valid from 100 days back to 30 days ahead, so the remaining days come
		// out as 29 or 30, depending on when the test runs.
		cert = CertificadosTeste.usuario("EMPRESA", kp, kpAc.getPrivate(), BigInteger.ONE, CertificadosTeste.dias(-100),
				CertificadosTeste.dias(30), null, null, KeyUsage.digitalSignature);
		// The file is named after the CNPJ of the first entry, and its password contains a comma
		// that must come through intact from the XML.
		Files.write(dir.resolve("11222333000181.p12"), CertificadosTeste.pkcs12(kp.getPrivate(), "sen,ha", cert));
		// The PKCS11 entry gives no password and is named by an eight-digit base only.
		Files.write(dir.resolve("dadosCert.xml"), ("<keystores>"
				+ "<keystore><name>11222333000181</name><type>PKCS12</type><password>sen,ha</password></keystore>"
				+ "<keystore><name>44555666</name><type>PKCS11</type></keystore>"
				+ "</keystores>").getBytes(StandardCharsets.UTF_8));
		CertificadosTeste.recursosDe(dir);
	}

	@Test
	void localizaPorCnpjOuCnpjBase() throws Exception {
		XmlConfigLocalizadorCertCliente localizador = new XmlConfigLocalizadorCertCliente(dir.toFile());

		DadosCertCliente a1 = localizador.localizarDadosCert(new UCpfCnpj("11222333000181"));
		assertEquals("PKCS12", a1.getKeystoreType());
		assertEquals(cert, AssinaturaXML.getX509Certificate(a1));

		// 44555666000199 has no entry of its own and is found through its first eight digits.
		DadosCertCliente a3 = localizador.localizarDadosCert(new UCpfCnpj("44555666000199"));
		assertEquals("PKCS11", a3.getKeystoreType());
		// For the PKCS11 entry the keystore path is the entry's name itself.
		assertEquals("44555666", a3.getKeystorePath());
		assertNull(a3.getKeystorePass());

		// A CNPJ that matches neither a full number nor a base throws instead of returning null.
		assertThrows(CertificadoNaoLocalizadoException.class, () -> localizador.localizarDadosCert(new UCpfCnpj("99888777000166")));
	}

	@Test
	void informaVencimentoDoCertificadoDaEmpresa() throws Exception {
		Map<String, Object> params = Collections.singletonMap("empresa", "Empresa Teste");
		// The CNPJ is formatted with dots, slash and dash, and must still reach the unformatted
		// file entry.
		EmpresaEvent evento = new EmpresaEvent("11.222.333/0001-81", params);
		VencimentoCertificadoUtil vencimento = new VencimentoCertificadoUtil(evento,
				new XmlConfigLocalizadorCertCliente(dir.toFile()));

		assertEquals(cert.getNotAfter(), vencimento.getDataVencimentoCertificado());
		int dias = vencimento.validadeCertificado();
		// The count depends on the clock, so both 29 and 30 are accepted.
		assertEquals(true, dias == 29 || dias == 30, String.valueOf(dias));
		Map<String, Object> parametros = vencimento.montarParametrosVencimentoCertificado(evento);
		// The expected date is formatted with the default time zone, as dd/MM/yyyy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(cert.getNotAfter()), parametros.get("dataVencimento"));
		assertEquals(dias, parametros.get("diasRestantes"));
		assertEquals("Empresa Teste", parametros.get("empresa"));
	}
}
