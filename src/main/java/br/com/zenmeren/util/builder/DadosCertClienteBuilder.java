/*
 * Fluent builder that fills one DadosCertCliente through its setters. Each method returns this,
 * and build returns that same instance, not a copy. When given an existing object, the builder
 * changes the caller's object in place. Calling setters after build also changes the object that
 * build already returned. The keystore type is written by a1, a3 and keystoreHsm, so whichever of
 * these is called last wins.
 */
package br.com.zenmeren.util.builder;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.crypt.AESEncrypter;

import oobj.nfe.util.exception.CertificadoCriptografiaException;

import org.apache.commons.lang3.StringUtils;

public class DadosCertClienteBuilder {

	private final DadosCertCliente dadosCertCliente;

	public DadosCertClienteBuilder() {
		this.dadosCertCliente = new DadosCertCliente();
	}

	public DadosCertClienteBuilder(final DadosCertCliente dadosCertCliente) {
		this.dadosCertCliente = dadosCertCliente;
	}

	public DadosCertClienteBuilder arquivo(final byte[] arquivo) {
		this.dadosCertCliente.setKeystoreByteArray(arquivo);
		return this;
	}

	public DadosCertClienteBuilder alias(final String alias) {
		this.dadosCertCliente.setKeyAlias(alias);
		return this;
	}

	/**
	 * Stores an empty string instead of leaving the alias null.
	 */
	public DadosCertClienteBuilder emptyAlias() {
		this.dadosCertCliente.setKeyAlias("");
		return this;	
	}

	/**
	 * The argument is Base64 text decrypted with AESEncrypter. Any exception is wrapped in
	 * CertificadoCriptografiaException, and the password already stored is left unchanged.
	 */
	public DadosCertClienteBuilder senhaCriptografada(final String senha) {
		try {
			final String senhaDescriptografada = AESEncrypter.descriptografarBase64String(senha);
			this.dadosCertCliente.setKeystorePass(senhaDescriptografada);
			return this;
		} catch (Exception e) {
			throw new CertificadoCriptografiaException("Falha ao descriptografar senha do certificado!", e);
		}
	}

	public DadosCertClienteBuilder senhaDescriptografada(final String senha) {
		this.dadosCertCliente.setKeystorePass(senha);
		return this;
	}

	public DadosCertClienteBuilder slot(final Integer slot) {
		this.dadosCertCliente.setKeySlot(slot);
		return this;
	}

	public DadosCertClienteBuilder dll(final String dll) {
		// Null, empty or whitespace-only values are ignored and any library path set earlier is
		// kept; for example, dll("  ") leaves the field as it was.
		if (StringUtils.isNotBlank(dll)) {
			this.dadosCertCliente.setKeystoreDll(dll);
		}

		return this;
	}

	public DadosCertClienteBuilder a1() {
		this.dadosCertCliente.setKeystoreType("PKCS12");
		return this;
	}

	public DadosCertClienteBuilder a3() {
		this.dadosCertCliente.setKeystoreType("PKCS11");
		return this;
	}

	public DadosCertClienteBuilder path(final String path) {
		this.dadosCertCliente.setKeystorePath(path);
		return this;
	}

	public DadosCertClienteBuilder fornecedorHsm(final String fornecedor) {
		this.dadosCertCliente.setKeystoreHsmFornecedor(fornecedor);
		return this;
	}

	public DadosCertClienteBuilder hostHsm(final String host) {
		this.dadosCertCliente.setKeystoreHsmHost(host);
		return this;
	}

	public DadosCertClienteBuilder portaHsm(final Integer porta) {
		this.dadosCertCliente.setKeystoreHsmPorta(porta);
		return this;
	}

	public DadosCertClienteBuilder usuarioHsm(final String usuario) {
		this.dadosCertCliente.setKeystoreHsmUsuario(usuario);
		return this;
	}

	/**
	 * Uses the same decryption as senhaCriptografada, but stores the result as the HSM password
	 * and reports failures with an HSM-specific message.
	 */
	public DadosCertClienteBuilder senhaCriptografadaHsm(final String senha) {
		try {
			final String senhaDescriptografada = AESEncrypter.descriptografarBase64String(senha);
			this.dadosCertCliente.setKeystoreHsmSenha(senhaDescriptografada);
			return this;
		} catch (Exception e) {
			throw new CertificadoCriptografiaException("Falha ao descriptografar senha do HSM!", e);
		}
	}

	public DadosCertClienteBuilder objetoPrivateKeyHsm(final String privateKey) {
		this.dadosCertCliente.setKeystoreHsmObjetoPrivateKey(privateKey);
		return this;
	}

	public DadosCertClienteBuilder objetoCertificateHsm(final String certificate) {
		this.dadosCertCliente.setKeystoreHsmObjetoCertificate(certificate);
		return this;
	}

	/**
	 * Sets the keystore type to any given string, overwriting a1 or a3 if called after them.
	 */
	public DadosCertClienteBuilder keystoreHsm(final String keystore) {
		this.dadosCertCliente.setKeystoreType(keystore);
		return this;
	}

	public DadosCertCliente build() {
		return this.dadosCertCliente;
	}

}
