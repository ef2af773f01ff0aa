/*
 * Shared signing settings: the XML signature namespace, keystore and directory settings, an
 * authority-name-to-alias table and an enum of hardware token models. The static block runs once
 * on class load, before any enum constant is built, so SYSTEM32 is ready for their library paths
 * and the table is filled before getAliasCas reads it.
 */
package br.com.zenmeren.util.constantes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ConstantesFCD {

	public static final String	NAMESPACE_URI_SIGNATURE	= "http://www.w3.org/2000/09/xmldsig#";

	private static final File	SYSTEM32;
	private static final Map<String, String> ALIAS_CAS = new HashMap<String, String>();

	/**
	 * These settings are public and non-final, so any caller can reassign them at run time and
	 * every later reader sees the new value.
	 */
	public static String	DIRETORIO_KEY_SIGN					= "/nfe/xml/sign/";
	public static String	DIRETORIO_LCR_TEMP					= "/nfe/lcr/temp";
	public static String	DIRETORIO_LCR						= "/nfe/lcr/";
	public static String	CAMINHO_ARQUIVO_KEYSTORE_CAS		= "ca.ks";
	public static String	SENHA_ARQUIVO_KEYSTORE_CAS			= "123456";

	static {
		// SystemRoot is read first and windir only when it is unset; if both are unset, the null
		// parent makes new File treat "system32" as a relative path.
		String windir = System.getenv("SystemRoot");
		if (windir == null) {
			windir = System.getenv("windir");
		}
		SYSTEM32 = new File(windir, "system32");

		ALIAS_CAS.put("AC CAIXA", "accaixa");
		ALIAS_CAS.put("AC CAIXA PF", "accaixapf");
		ALIAS_CAS.put("AC CAIXA PJ", "accaixapj");
		ALIAS_CAS.put("AC CERTISIGN SRF DE TESTE", "accertteste");
		ALIAS_CAS.put("AUTORIDADE CERTIFICADORA RAIZ BRASILEIRA DE TESTE", "acraiz");
		ALIAS_CAS.put("AC SRF DE TESTE", "acsrfteste");
	}

	public enum A3_MODELOS_HARDWARE {
		/**
		 * For some models the stored library string is the DLL path followed by a newline and a
		 * disabledMechanisms block, so it is configuration text rather than a bare path.
		 */
		IKEY_2032("Token iKey 2032", new File(SYSTEM32, "dkck201.dll").getAbsolutePath()
				+ "\ndisabledMechanisms = {\nCKM_SHA1_RSA_PKCS\n}", 1),
		EPASSNG_2000("Token ePassNG 2000", new File(SYSTEM32, "ngp11v211.dll").getAbsolutePath(), 1),
		SMARTCARD_PERTO("Cartão Safesign + Leitora Perto", new File(SYSTEM32, "aetpkss1.dll").getAbsolutePath(), 52481),
		ETOKEN_ALLADIN("eToken Aladdin", new File(SYSTEM32, "etpkcs11.dll").getAbsolutePath(), 1),
		SAFEWEB_INTELCAV("SafeWeb IntelCav", new File(SYSTEM32, "cmp11.dll").getAbsolutePath()
				+ "\ndisabledMechanisms = {\nCKM_SHA1_RSA_PKCS\n}", 0x00000001);

		private final String	nome;
		private final String	caminhoBiblioteca;
		private final int		slotPadrao;

		private A3_MODELOS_HARDWARE(String nome, String caminhoBiblioteca, int slotPadrao) {
			this.nome = nome;
			this.caminhoBiblioteca = caminhoBiblioteca;
			this.slotPadrao = slotPadrao;
		}

		/**
		 * Uses exact equals against the whole stored string, suffix included, so a bare DLL path
		 * never matches those models; null is returned when nothing matches.
		 */
		public static A3_MODELOS_HARDWARE fromBiblioteca(final String biblioteca) {
			A3_MODELOS_HARDWARE[] values = A3_MODELOS_HARDWARE.values();
			for (A3_MODELOS_HARDWARE value : values) {
				if (value.getBiblioteca().equals(biblioteca)) {
					return value;
				}
			}
			return null;
		}

		public String getBiblioteca() {
			return this.caminhoBiblioteca;
		}

		/**
		 * Matches the display name ignoring case; a null or unknown name returns null.
		 */
		public static A3_MODELOS_HARDWARE fromNome(final String nome) {
			A3_MODELOS_HARDWARE[] values = A3_MODELOS_HARDWARE.values();
			for (A3_MODELOS_HARDWARE value : values) {
				if (value.getNome().equalsIgnoreCase(nome)) {
					return value;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return this.getNome();
		}

		public String getNome() {
			return nome;
		}

		public int getSlotPadrao() {
			return slotPadrao;
		}
	}

	/**
	 * Lookup is exact and case-sensitive; an unknown or null name gives null.
	 */
	public static String getAliasCas(final String nome) {
		return ALIAS_CAS.get(nome);
	}
}
