package br.com.zenmeren.util.ca;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.AuthProvider;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SoftHSM2 tokens for the PKCS#11 tests. The test JVM gets SOFTHSM2_CONF from surefire
 * (target/softhsm/softhsm2.conf); each test class writes it with a fresh token folder before the
 * library is first loaded.
 */
public final class SoftHsm {

	public static final String BIBLIOTECA = "/usr/lib/softhsm/libsofthsm2.so";

	private SoftHsm() {
	}

	public static void novaPasta() throws Exception {
		File conf = new File(System.getenv("SOFTHSM2_CONF"));
		conf.getParentFile().mkdirs();
		File tokens = Files.createTempDirectory(conf.getParentFile().toPath(), "tokens").toFile();
		Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath()
				+ "\nobjectstore.backend = file\nlog.level = ERROR\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Initializes a free token and returns its slot id. All tokens must be made before the first
	 * guardar: the library sees only the tokens there were when it was loaded.
	 */
	public static int token(String label, String pin) throws Exception {
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", pin,
				"--so-pin", "87654321").redirectErrorStream(true).start();
		String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("reassigned to slot (\\d+)").matcher(saida);
		if (p.waitFor() != 0 || !m.find()) {
			throw new IllegalStateException("softhsm2-util: " + saida);
		}
		return Integer.parseInt(m.group(1));
	}

	/** Stores the key and its chain on the token. */
	public static void guardar(int slot, String pin, PrivateKey chave, X509Certificate... cadeia) throws Exception {
		Provider provider = Security.getProvider("SunPKCS11")
				.configure("--name = preparo" + slot + "\nlibrary = " + BIBLIOTECA + "\nslot = " + slot);
		KeyStore ks = KeyStore.getInstance("PKCS11", provider);
		ks.load(null, pin.toCharArray());
		ks.setKeyEntry("assinatura", chave, null, cadeia);
		// the login belongs to the whole application: log out so that the code under test logs in
		((AuthProvider) provider).logout();
	}

	/**
	 * Two tokens in a fresh folder, each holding its company's key and certificate: A (label
	 * "empresaa", PIN 1111, CNPJ 11222333000181) and B ("empresab", PIN 2222, CNPJ 44555666000199).
	 */
	public static final class DoisTokens {
		public final int slotA;
		public final int slotB;
		public final X509Certificate certA;
		public final X509Certificate certB;

		public DoisTokens() throws Exception {
			novaPasta();
			KeyPair kpAc = CertificadosTeste.parChaves();
			KeyPair kpA = CertificadosTeste.parChaves();
			KeyPair kpB = CertificadosTeste.parChaves();
			certA = CertificadosTeste.usuario("EMPRESA A", "11222333000181", kpA, kpAc.getPrivate());
			certB = CertificadosTeste.usuario("EMPRESA B", "44555666000199", kpB, kpAc.getPrivate());
			slotA = token("empresaa", "1111");
			slotB = token("empresab", "2222");
			guardar(slotA, "1111", kpA.getPrivate(), certA);
			guardar(slotB, "2222", kpB.getPrivate(), certB);
		}
	}
}
