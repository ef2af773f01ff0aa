/*
 * Exercises Certificado over certificates made by CertificadosTeste: reading one from a DER file,
 * extracting the holder's ICP-Brasil data, validating chains against a CA key store, and writing
 * JKS key stores. One CA key pair and certificate are created once for the class and stored in the
 * key store file that ConstantesFCD names. Every case shares that CA and the temporary folder.
 */
package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.entidade.fcd.ECertificado;
import br.com.zenmeren.entidade.fcd.EDadosCertificado;
import br.com.zenmeren.util.constantes.ConstantesFCD;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificadoTest {

	@TempDir
	static Path dir;
	static KeyPair kpAc;
	static X509Certificate ac;

	/** The CA key store that ConstantesFCD names, in a temporary folder, before Certificado loads it. */
	@BeforeAll
	static void keystoreDasAcs() throws Exception {
		kpAc = CertificadosTeste.parChaves();
		ac = CertificadosTeste.ac(kpAc, null);
		CertificadosTeste.keystoreDasAcs(dir, CertificadosTeste.ALIAS_AC, ac);
	}

	@Test
	void leCertificadoDeArquivo() throws Exception {
		KeyPair kp = CertificadosTeste.parChaves();
		// 2^40 + 5 = 1099511627781, which exceeds an int, so the decimal serial string is checked
		// beyond 32 bits.
		BigInteger serie = BigInteger.ONE.shiftLeft(40).add(BigInteger.valueOf(5));
		X509Certificate x509 = CertificadosTeste.usuario("EMPRESA TESTE LTDA", kp, kpAc.getPrivate(), serie,
				CertificadosTeste.dias(-1), CertificadosTeste.dias(365), null, "http://127.0.0.1/dpc/ac.pdf",
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);
		File arquivo = dir.resolve("empresa.cer").toFile();
		Files.write(arquivo.toPath(), x509.getEncoded());

		Certificado cert = new Certificado(arquivo);

		assertEquals("EMPRESA TESTE LTDA", cert.getCommonName());
		assertEquals("AC SRF DE TESTE", cert.getCommonNameAC());
		assertEquals("1099511627781", cert.getNumeroSerie());
		// The alias is the common name lower-cased with spaces removed, then an underscore and the
		// serial's BigInteger hashCode.
		assertEquals("empresatesteltda_" + serie.hashCode(), cert.getAlias());
		// Digital signature together with non-repudiation marks a signing certificate. The later
		// one with only data encipherment is not one, and neither is the CA itself.
		assertTrue(cert.isCertificadoAssinatura());
		assertEquals(Collections.singleton("http://127.0.0.1/dpc/ac.pdf"), cert.getUrlsDeclaracoesPraticasCertificacao());
		assertTrue(Certificado.validarEstruturaCertificadoAssinatura(x509));

		X509Certificate cifragem = CertificadosTeste.usuario("CIFRAGEM", kp, kpAc.getPrivate(), BigInteger.TEN,
				CertificadosTeste.dias(-1), CertificadosTeste.dias(365), null, null, KeyUsage.dataEncipherment);
		assertFalse(new Certificado(cifragem).isCertificadoAssinatura());
		assertFalse(Certificado.validarEstruturaCertificadoAssinatura(ac));
	}

	@Test
	void extraiDadosIcpBrasil() throws Exception {
		X509Certificate x509 = CertificadosTeste.usuario("EMPRESA TESTE LTDA", CertificadosTeste.parChaves(),
				kpAc.getPrivate(), null);

		EDadosCertificado dados = new Certificado(x509).getEDadosCertificado();

		// These are the values CertificadosTeste.usuario embeds. The RG number is expected
		// zero-padded to 15 digits.
		assertEquals(CertificadosTeste.CNPJ, dados.getCnpj());
		assertEquals("FULANO DE TAL", dados.getNomeResp());
		assertEquals("01/02/1980", new SimpleDateFormat("dd/MM/yyyy").format(dados.getDataNascimento()));
		assertEquals("12345678909", dados.getCpf());
		assertEquals("12345678901", dados.getPisPasep());
		assertEquals("000000012345678", dados.getNumeroRg());
		assertEquals("SSPSP", dados.getOrgaoExpUfRg());
		assertEquals("CN=EMPRESA TESTE LTDA,O=ICP-Brasil,C=BR", dados.getCn());
	}

	@Test
	void validaCadeiaContraKeystoreDasAcs() throws Exception {
		X509Certificate x509 = CertificadosTeste.usuario("EMPRESA", CertificadosTeste.parChaves(), kpAc.getPrivate(), null);

		// The CA loaded by alias must equal the one written during setup, which shows the key
		// store file was the one read.
		assertEquals(ac, Certificado.getCertificado(CertificadosTeste.ALIAS_AC));
		new Certificado(x509).validarCadeiaCertificado();
		// o emissor e procurado pelo subject, nao pelo alias do proprio certificado
		new Certificado(x509).verificaValidadeCadeiaCA();
		// The path holds only the end certificate, without the CA.
		assertEquals(Collections.singletonList(x509), Certificado.getCertPath(x509).getCertificates());

		// emitido por outra AC, com o mesmo nome mas outra chave
		X509Certificate estranho = CertificadosTeste.usuario("EMPRESA", CertificadosTeste.parChaves(),
				CertificadosTeste.parChaves().getPrivate(), null);
		// The names are the same but the issuing key is different, so no path to the stored CA can
		// be built.
		assertThrows(CertPathBuilderException.class, () -> Certificado.validarCadeiaCertificado(estranho));
	}

	@Test
	void verificaValidadeCadeiaCaRecusaEmissorComOutraChave() throws Exception {
		X509Certificate estranho = CertificadosTeste.usuario("EMPRESA", CertificadosTeste.parChaves(),
				CertificadosTeste.parChaves().getPrivate(), null);

		// The issuer is found by subject name, but its key does not verify the signature, which
		// must raise CertificateException.
		assertThrows(CertificateException.class, () -> new Certificado(estranho).verificaValidadeCadeiaCA());
	}

	@Test
	void gerarKeystoreJksGuardaOAnterior() throws Exception {
		File destino = dir.resolve("cacerts/novo.jks").toFile();
		ECertificado eac = new ECertificado(CertificadosTeste.ALIAS_AC, ac);

		// The second call writes over the destination. The folder then has two entries, the new
		// store and the previous one, and the new store holds both certificates.
		Certificado.gerarKeystoreJKS(Collections.singleton(eac), destino, "changeit");
		Certificado.gerarKeystoreJKS(Arrays.asList(eac, new ECertificado("outra", CertificadosTeste.ac(
				CertificadosTeste.parChaves(), null))), destino, "changeit");

		assertEquals(2, Certificado.getCertificados(destino, "changeit").size());
		assertEquals(2, destino.getParentFile().list().length);
	}
}
