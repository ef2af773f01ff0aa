/*
 * Builds the certificate material shared by the tests in this package: RSA key pairs, a
 * self-signed CA, end-entity certificates and CRLs signed with the CA key, and PKCS12 bytes.
 * Certificates start from gerador, get their extensions, are signed with the key passed in and go
 * through reler. keystoreDasAcs, servir and recursosDe change shared state instead: a static
 * directory in ConstantesFCD, a listening server and the thread's context class loader.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.constantes.ConstantesFCD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

/**
 * Test data: a CA, ICP-Brasil style end-entity certificates, CRLs and PKCS12 files, made with
 * BouncyCastle and re-read by the JDK's own factory (the code casts to the SUN classes); the CA key
 * store, a local HTTP server and resources ahead of the classpath.
 */
@SuppressWarnings("deprecation")
public final class CertificadosTeste {

	/**
	 * Subject and issuer of the CA, and issuer of every certificate and CRL made here, so all of
	 * them chain to the certificate from ac.
	 */
	public static final String DN_AC = "CN=AC SRF DE TESTE,O=ICP-Brasil,C=BR";
	/** alias that ConstantesFCD.getAliasCas gives for the CA above */
	public static final String ALIAS_AC = "acsrfteste";
	public static final String CNPJ = "11222333000181";
	/** 2.16.76.1.3.4: birth date, CPF, NIS, RG, issuer and UF */
	public static final String DADOS_TITULAR = "01021980" + "12345678909" + "12345678901" + "000000012345678" + "SSPSP";

	/**
	 * 86,400,000 ms. Being long makes n * DIA in dias a long product, so 3650 days
	 * (315,360,000,000 ms) does not overflow int.
	 */
	private static final long DIA = 24L * 3600 * 1000;

	private CertificadosTeste() {
	}

	public static KeyPair parChaves() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/**
	 * Negative n gives the past: dias(-10) is now minus 864,000,000 ms. Each call reads the clock
	 * again.
	 */
	public static Date dias(int n) {
		return new Date(System.currentTimeMillis() + n * DIA);
	}

	/**
	 * Serial 1, valid from ten days ago to 3650 days ahead and signed with its own key; a null
	 * urlLcr leaves out the distribution point.
	 */
	public static X509Certificate ac(KeyPair kp, String urlLcr) throws Exception {
		X509V3CertificateGenerator g = gerador(DN_AC, DN_AC, BigInteger.ONE, kp, dias(-10), dias(3650), urlLcr);
		g.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		// Both extensions are critical: a CA flag with no path length, and key usage limited to
		// signing certificates and CRLs.
		g.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		return reler(g.generate(kp.getPrivate()));
	}

	/**
	 * End-entity certificate for a company (e-CNPJ): SAN otherNames 2.16.76.1.3.2/.3/.4, CRL point
	 * and a CPS URL.
	 */
	public static X509Certificate usuario(String cn, KeyPair kp, PrivateKey chaveAc, BigInteger serie, Date inicio,
			Date fim, String urlLcr, String urlDpc, int keyUsage) throws Exception {
		return usuario(cn, CNPJ, kp, chaveAc, serie, inicio, fim, urlLcr, urlDpc, keyUsage);
	}

	/** A company certificate for another CNPJ (one per token in the PKCS#11 tests). */
	public static X509Certificate usuario(String cn, String cnpj, KeyPair kp, PrivateKey chaveAc) throws Exception {
		// Serial 1000, valid from one day ago to 365 days ahead, with no CRL point and no policy.
		return usuario(cn, cnpj, kp, chaveAc, BigInteger.valueOf(1000), dias(-1), dias(365), null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
	}

	/**
	 * The issuer is DN_AC and chaveAc signs, so the certificate verifies only against the CA that
	 * key belongs to.
	 */
	private static X509Certificate usuario(String cn, String cnpj, KeyPair kp, PrivateKey chaveAc, BigInteger serie,
			Date inicio, Date fim, String urlLcr, String urlDpc, int keyUsage) throws Exception {
		X509V3CertificateGenerator g = gerador("CN=" + cn + ",O=ICP-Brasil,C=BR", DN_AC, serie, kp, inicio, fim, urlLcr);
		g.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		// Non-critical SAN with three otherNames (a fixed holder name, cnpj and DADOS_TITULAR) and
		// one e-mail address.
		g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				outroNome("2.16.76.1.3.2", "FULANO DE TAL"), outroNome("2.16.76.1.3.3", cnpj),
				outroNome("2.16.76.1.3.4", DADOS_TITULAR), new GeneralName(GeneralName.rfc822Name, "fulano@teste.example") }));
		// Added only when a CPS URL is given; that URL becomes the sole qualifier of a fixed
		// policy OID.
		if (urlDpc != null) {
			g.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
					new ASN1ObjectIdentifier("2.16.76.1.2.3.1"), new DERSequence(new PolicyQualifierInfo(urlDpc)))));
		}
		return reler(g.generate(chaveAc));
	}

	public static X509Certificate usuario(String cn, KeyPair kp, PrivateKey chaveAc, String urlLcr) throws Exception {
		return usuario(cn, kp, chaveAc, BigInteger.valueOf(1000), dias(-1), dias(365), urlLcr, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);
	}

	/**
	 * A SEQUENCE of the OID and an explicit [0] tag around an OCTET STRING holding the value's
	 * bytes in the platform default charset.
	 */
	private static GeneralName outroNome(String oid, String valor) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier(oid),
				new DERTaggedObject(true, 0, new DEROctetString(valor.getBytes())) }));
	}

	/**
	 * The public key set here is the subject's; callers add extensions and sign. A non-null urlLcr
	 * adds one non-critical distribution point whose full name is that single URI, with no reasons
	 * and no CRL issuer.
	 */
	private static X509V3CertificateGenerator gerador(String dn, String emissor, BigInteger serie, KeyPair kp, Date inicio,
			Date fim, String urlLcr) {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(serie);
		g.setIssuerDN(new X500Principal(emissor));
		g.setSubjectDN(new X500Principal(dn));
		g.setNotBefore(inicio);
		g.setNotAfter(fim);
		g.setPublicKey(kp.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		if (urlLcr != null) {
			g.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(
							GeneralName.uniformResourceIdentifier, urlLcr))), null, null) }));
		}
		return g;
	}

	/**
	 * Valid from one day ago to proxima. Each serial becomes an entry revoked one day ago for key
	 * compromise, and no serials give an empty CRL. A key other than the CA's yields a CRL that
	 * names the CA but fails verification.
	 */
	public static X509CRL lcr(PrivateKey chaveAc, Date proxima, BigInteger... revogados) throws Exception {
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(new X500Principal(DN_AC));
		g.setThisUpdate(dias(-1));
		g.setNextUpdate(proxima);
		g.setSignatureAlgorithm("SHA256withRSA");
		for (BigInteger serie : revogados) {
			g.addCRLEntry(serie, dias(-1), CRLReason.keyCompromise);
		}
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
				new ByteArrayInputStream(g.generate(chaveAc).getEncoded()));
	}

	/**
	 * One private-key entry with alias "chave", and senha protects both the entry and the file.
	 * cadeia must start with the key's own certificate, because KeyStore refuses a private key
	 * without a chain.
	 */
	public static byte[] pkcs12(PrivateKey chave, String senha, X509Certificate... cadeia) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("chave", chave, senha.toCharArray(), cadeia);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, senha.toCharArray());
		return out.toByteArray();
	}

	/** Writes the CA key store that ConstantesFCD names into dir (before Certificado loads it). */
	public static void keystoreDasAcs(Path dir, String alias, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry(alias, cert);
		try (FileOutputStream out = new FileOutputStream(dir.resolve(ConstantesFCD.CAMINHO_ARQUIVO_KEYSTORE_CAS).toFile())) {
			ks.store(out, ConstantesFCD.SENHA_ARQUIVO_KEYSTORE_CAS.toCharArray());
		}
		// Set only after the file exists. The field is static, so it stays set for later tests in
		// the same JVM.
		ConstantesFCD.DIRETORIO_KEY_SIGN = dir.toString();
	}

	/** A server on 127.0.0.1 answering GET caminho with the given bytes. */
	public static HttpServer servir(String caminho, Supplier<byte[]> corpo) throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress().getPort(); corpo
		// is asked again on every request.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext(caminho, troca -> {
			byte[] bytes = corpo.get();
			troca.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = troca.getResponseBody()) {
				os.write(bytes);
			}
		});
		servidor.start();
		return servidor;
	}

	/** Puts dir ahead of the classpath for the resources read through the context class loader. */
	public static void recursosDe(Path dir) throws Exception {
		ClassLoader pai = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, pai) {
			@Override
			public URL getResource(String nome) {
				// findResource looks only in dir. A plain URLClassLoader would ask the parent
				// first, and a classpath copy with the same name would hide the one in dir.
				URL url = findResource(nome);
				return url != null ? url : super.getResource(nome);
			}
		});
	}

	/**
	 * Identity transform to text, so signatures are checked on reparsed text rather than on the
	 * DOM that was signed.
	 */
	public static String xml(Document doc) throws Exception {
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}

	/**
	 * Round-trips the DER encoding through the X.509 CertificateFactory, so every certificate
	 * returned comes from the JDK parser.
	 */
	private static X509Certificate reler(X509Certificate cert) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(cert.getEncoded()));
	}
}
