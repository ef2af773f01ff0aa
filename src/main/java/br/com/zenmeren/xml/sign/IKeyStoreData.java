/*
 * Describes how to open a signing keystore: type, alias, password, raw bytes, token slot and
 * library, remote host connection data, object names and the certificate's expiry date. It is
 * Serializable, so whole instances can be stored or sent.
 */
package br.com.zenmeren.xml.sign;

import java.io.Serializable;
import java.util.Date;

public interface IKeyStoreData extends Serializable {
	String getAlias();

	KeyStoreType getType();

	String getPassword();

	byte[] getBytes();

	Integer getSlot();

	String getLibrary();

	String getProvider();

	String getHost();

	Integer getPort();

	String getUser();

	String getObjetoPrivateKey();

	String getObjetoCertificate();

	Date getDataDeValidadeCertificado();

	enum KeyStoreType {
		PKCS12("PKCS12"), PKCS11("PKCS11"), HSM("HSM"), JKS("JKS");

		private final String value;

		private KeyStoreType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public boolean isPKCS11() {
			return this == PKCS11;
		}

		/**
		 * isA3 and isA1 only alias isPKCS11 and isPKCS12, so HSM and JKS report false to both.
		 */
		public boolean isA3() {
			return isPKCS11();
		}

		public boolean isPKCS12() {
			return this == PKCS12;
		}

		public boolean isA1() {
			return isPKCS12();
		}

		public boolean isJKS() {
			return this == JKS;
		}

		public boolean isHSM() {
			return this == HSM;
		}
	}
}
