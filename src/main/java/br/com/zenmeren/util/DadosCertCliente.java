/*
 * Holds the settings used to locate and open a client keystore: in-memory bytes or a file path,
 * the keystore type, key alias, password, slot and library path, plus connection details and
 * object names for an HSM. Every field is a plain mutable property with no validation, so any
 * combination can be stored, including all nulls. Callers decide which fields matter for the
 * chosen type. toString reports only a subset of the fields.
 */
package br.com.zenmeren.util;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class DadosCertCliente {

	/**
	 * Keystore content held in memory. The getter and setter pass the same array reference
	 * through, so a caller that changes the array also changes what this object holds.
	 */
	private byte[] keystoreByteArray;
	private String keystorePath;
	private String keystoreType;
	private String keyAlias;
	private String keystorePass;
	/**
	 * Boxed so that an unset slot stays null instead of defaulting to zero.
	 */
	private Integer keySlot;
	private String keystoreDll;


	/**
	 * These HSM fields are set independently of keystoreType, and nothing in this class ties them
	 * to a particular type.
	 */
	private String keystoreHsmFornecedor;
	private String keystoreHsmHost;
	/**
	 * Boxed Integer, which stays null when no port is given.
	 */
	private Integer keystoreHsmPorta;
	private String keystoreHsmUsuario;
	private String keystoreHsmSenha;
	private String keystoreHsmObjetoPrivateKey;
	private String keystoreHsmObjetoCertificate;

	public byte[] getKeystoreByteArray() {
		return keystoreByteArray;
	}
	public void setKeystoreByteArray(final byte[] keystoreByteArray) {
		this.keystoreByteArray = keystoreByteArray;
	}
	public String getKeystorePath() {
		return keystorePath;
	}
	public void setKeystorePath(final String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(final String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getKeyAlias() {
		return keyAlias;
	}
	/**
	 *
	 * @param keyAlias
	 *            the keyAlias to set
	 */
	public void setKeyAlias(final String keyAlias) {
		this.keyAlias = keyAlias;
	}
	public String getKeystorePass() {
		return keystorePass;
	}
	/**
	 * Stores the value exactly as given. DadosCertClienteBuilder.senhaCriptografada decrypts the
	 * password before calling this, so the field then holds the decrypted password.
	 */
	public void setKeystorePass(final String keystorePass) {
		this.keystorePass = keystorePass;
	}
	public Integer getKeySlot() {
		return this.keySlot;
	}
	public void setKeySlot(final Integer keySlot) {
		this.keySlot = keySlot;
	}

	public String getKeystoreDll() {
		return keystoreDll;
	}

	public void setKeystoreDll(final String keystoreDll) {
		this.keystoreDll = keystoreDll;
	}

	public String getKeystoreHsmFornecedor() {
		return keystoreHsmFornecedor;
	}

	public void setKeystoreHsmFornecedor(final String keystoreHsmFornecedor) {
		this.keystoreHsmFornecedor = keystoreHsmFornecedor;
	}

	public String getKeystoreHsmHost() {
		return keystoreHsmHost;
	}

	public void setKeystoreHsmHost(final String keystoreHsmHost) {
		this.keystoreHsmHost = keystoreHsmHost;
	}

	public Integer getKeystoreHsmPorta() {
		return keystoreHsmPorta;
	}

	public void setKeystoreHsmPorta(final Integer keystoreHsmPorta) {
		this.keystoreHsmPorta = keystoreHsmPorta;
	}

	public String getKeystoreHsmUsuario() {
		return keystoreHsmUsuario;
	}

	public void setKeystoreHsmUsuario(final String keystoreHsmUsuario) {
		this.keystoreHsmUsuario = keystoreHsmUsuario;
	}

	public String getKeystoreHsmSenha() {
		return keystoreHsmSenha;
	}

	public void setKeystoreHsmSenha(final String keystoreHsmSenha) {
		this.keystoreHsmSenha = keystoreHsmSenha;
	}

	/**
	 * @return the keystoreHsmObjetoPrivateKey
	 */
	public String getKeystoreHsmObjetoPrivateKey() {
		return this.keystoreHsmObjetoPrivateKey;
	}

	/**
	 * @param keystoreHsmObjetoPrivateKey the keystoreHsmObjetoPrivateKey to set
	 */
	public void setKeystoreHsmObjetoPrivateKey(final String keystoreHsmObjetoPrivateKey) {
		this.keystoreHsmObjetoPrivateKey = keystoreHsmObjetoPrivateKey;
	}

	/**
	 * @return the keystoreHsmObjetoCertificate
	 */
	public String getKeystoreHsmObjetoCertificate() {
		return this.keystoreHsmObjetoCertificate;
	}

	/**
	 * @param keystoreHsmObjetoCertificate the keystoreHsmObjetoCertificate to set
	 */
	public void setKeystoreHsmObjetoCertificate(final String keystoreHsmObjetoCertificate) {
		this.keystoreHsmObjetoCertificate = keystoreHsmObjetoCertificate;
	}

	@Override
	public String toString() {
		// The text includes only the path, type, alias, slot and library. The byte array, both
		// passwords and every HSM field are left out, so adding a field here changes what appears
		// wherever this text is used.
		final ToStringBuilder tostring = new ToStringBuilder(this);
		tostring.append("keystorePath", this.keystorePath).append("keystoreType", this.keystoreType).append("keyAlias", this.keyAlias)
		.append("keySlot", this.keySlot).append("keystoreDll", this.keystoreDll);
		return tostring.toString();
	}
}
