/*
 * Checks CRL handling against one CA made per class. The CA certificate goes into the CA key
 * store, a CRL revoking serial 77 is served over local HTTP, and end-entity certificates point at
 * that URL. The tests cover reading distribution point URLs and downloading entries, reading a CRL
 * file and checking its signature, and LCRDir storing the CRL under the CA alias with its next
 * update.
 */
package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.sefaz.persistencia.Transacao;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LCRTest {

	@TempDir
	static Path dir;
	static HttpServer servidor;
	static KeyPair kpAc;
	static X509CRL crl;
	static String urlLcr;

	/**
	 * Runs once before all tests. The key store and the served CRL must exist before any LCR or
	 * LCRDir call, and the server stays up until parar.
	 */
	@BeforeAll
	static void acELcrServida() throws Exception {
		kpAc = CertificadosTeste.parChaves();
		X509Certificate ac = CertificadosTeste.ac(kpAc, null);
		CertificadosTeste.keystoreDasAcs(dir, CertificadosTeste.ALIAS_AC, ac);

		// Next update is one day ahead, and serial 77 is the only entry the tests look for.
		crl = CertificadosTeste.lcr(kpAc.getPrivate(), CertificadosTeste.dias(1), BigInteger.valueOf(77));
		byte[] corpo = crl.getEncoded();
		// The body is encoded once, so every download returns the same bytes.
		servidor = CertificadosTeste.servir("/lcr/ac.crl", () -> corpo);
		urlLcr = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/lcr/ac.crl";
	}

	@AfterAll
	static void parar() {
		servidor.stop(0);
	}

	@Test
	void baixaLcrDoPontoDeDistribuicao() throws Exception {
		X509Certificate cert = CertificadosTeste.usuario("EMPRESA", CertificadosTeste.parChaves(), kpAc.getPrivate(), urlLcr);

		URL[] urls = LCR.obterUrlsLCR(cert);
		assertArrayEquals(new URL[] { new URL(urlLcr) }, urls);

		// Entries come from the certificate's distribution point; the map key here is not the CA
		// alias.
		List<?> entradas = LCR.getCRLEntries(Collections.singletonMap("empresa", cert));
		assertEquals(BigInteger.valueOf(77), ((X509CRLEntry) entradas.get(0)).getSerialNumber());
		// The CA was made without a CRL URL, so it has no points and the array is empty.
		assertEquals(0, LCR.obterUrlsLCR(CertificadosTeste.ac(kpAc, null)).length);
	}

	@Test
	void leArquivoEVerificaAssinatura() throws Exception {
		File arquivo = dir.resolve("ac.crl").toFile();
		Files.write(arquivo.toPath(), crl.getEncoded());

		LCR lcr = new LCR(arquivo);
		assertEquals(Collections.singletonList(BigInteger.valueOf(77)), lcr.getLCR());
		lcr.verificaAssinaturaLCR();

		File falsa = dir.resolve("falsa.crl").toFile();
		// Same issuer name and no entries, but signed by an unrelated key, so the signature check
		// must throw.
		Files.write(falsa.toPath(), CertificadosTeste.lcr(CertificadosTeste.parChaves().getPrivate(),
				CertificadosTeste.dias(1)).getEncoded());
		assertThrows(Exception.class, () -> new LCR(falsa).verificaAssinaturaLCR());
	}

	@Test
	void lcrDirAtualizaEInformaProximaAtualizacao() throws Exception {
		X509Certificate cert = CertificadosTeste.usuario("EMPRESA", CertificadosTeste.parChaves(), kpAc.getPrivate(), urlLcr);
		LCRDir lcrdir = new LCRDir(dir.resolve("lcr").toFile(), new Transacao("FCD"));

		// Keyed by the CA alias; the stored next update must equal that of the served CRL.
		lcrdir.atualizarLCRs(Collections.singletonMap(CertificadosTeste.ALIAS_AC, cert));

		assertEquals(crl.getNextUpdate(), lcrdir.getProximaAtualizacao(CertificadosTeste.ALIAS_AC));
		assertEquals(Collections.singleton(CertificadosTeste.ALIAS_AC), lcrdir.getCRLs().keySet());
		assertEquals(crl.getNextUpdate(), lcrdir.getProximaAtualizacao());
	}
}
