/*
 * Wraps a CPF, a full CNPJ or an 8-digit CNPJ base as an immutable value. Construction checks that
 * the input, once every non-digit is stripped, has 11, 14 or 8 digits. The constructor keeps the
 * original text, the digit-only form and its numeric value. Length checks, equality, hashing and
 * masking all work from the digit-only form. Static helpers pad numbers back to fixed width, strip
 * masks and delegate validation and formatting to Numero, so the same rules apply to raw strings
 * without building an instance.
 */
package br.com.zenmeren.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreType
public class UCpfCnpj implements Serializable {
	public static final int TIPO_CPF = 11;
	public static final int TIPO_CNPJ = 14;
	
	public static final String REGEX_CNPJ = "[0-9]{14}";
	
	private static final long serialVersionUID = -2393758660944067372L;

	private final String cpfCnpj;
	private final String cpfCnpjNoMask;
	private final long cpfCnpjLong;
	
	/**
	 * Digit count of a CNPJ base, which getCnpjBase cuts as the first 8 digits of a full 14-digit
	 * CNPJ.
	 */
	private static final int TIPO_CNPJ_BASE = 8;

	/**
	 * Blank input throws before stripping. After stripping, "123.456.789-09" becomes 11 digits and
	 * passes, while any other length, including text with no digits, throws
	 * IllegalArgumentException. The stored long drops leading zeros, so "00012345678" gives asLong
	 * 12345678.
	 */
	public UCpfCnpj(String cpfCnpj) {
		if (StringUtils.isBlank(cpfCnpj)) {
			throwNewIllegalArgumentException(cpfCnpj);
		}
		this.cpfCnpjNoMask = retiraMascara(cpfCnpj);
		int length = this.cpfCnpjNoMask.length();
		if (length != TIPO_CPF && length != TIPO_CNPJ && length != TIPO_CNPJ_BASE) {
			throwNewIllegalArgumentException(cpfCnpj);
		}
		this.cpfCnpj = cpfCnpj;
		cpfCnpjLong = Long.parseLong(this.cpfCnpjNoMask);
	}

	private void throwNewIllegalArgumentException(String cpf) {
		throw new IllegalArgumentException("O valor " + cpf + " informado não é um CNPJ ou CPF válido");
	}
	
	/**
	 * Removes every non-digit character; null passes through as null.
	 */
	public static String retiraMascara(String cpfCnpj) {
		return cpfCnpj != null ? cpfCnpj.replaceAll("\\D", "") : null;
	}
	
	public static UCpfCnpj getCnpjInstance(Long cnpj) {
		return new UCpfCnpj(getCnpjString(cnpj));
	}

	/**
	 * Left-pads with zeros to 14 digits, so 191 becomes "00000000000191", restoring the zeros lost
	 * when the value is held as a number.
	 */
	public static String getCnpjString(Long cnpj) {
		return StringUtils.leftPad(String.valueOf(cnpj), TIPO_CNPJ, "0");
	}
	
	public static UCpfCnpj getCpfInstance(Long cpf) {
		return new UCpfCnpj(getCpfString(cpf));
	}

	private static String getCpfString(Long cpf) {
		return StringUtils.leftPad(String.valueOf(cpf), TIPO_CPF, "0");
	}
	
	/**
	 * Takes at most the first 8 characters and left-pads them to 8, so "123" becomes "00000123";
	 * the mask is not stripped first.
	 */
	public static String getCnpjBaseString(String cnpjBase) {
		return StringUtils.leftPad( StringUtils.substring(cnpjBase, 0, TIPO_CNPJ_BASE), TIPO_CNPJ_BASE, "0");
	}
	
	public static boolean isCnpjBase(String cnpj) {
		if (cnpj != null) {
			cnpj = retiraMascara(cnpj);
			return cnpj.length() == TIPO_CNPJ_BASE;
		}
		return false;
	}

	/**
	 * Unlike the constructor, blank input yields null instead of an exception; non-blank input of
	 * a wrong length still throws.
	 */
	public static UCpfCnpj parse(String value) {
		return StringUtils.isNotBlank(value) ? new UCpfCnpj(value) : null;
	}
	
	/**
	 * Only 14-digit values can pass, so an 8-digit base is never reported as a valid CNPJ here.
	 */
	public boolean isValidCnpj() {
		return isCnpjCompleto() && isValidCNPJ(cpfCnpjNoMask);
	}
	
	public boolean isCnpjCompleto() {
		return cpfCnpjNoMask.length() == TIPO_CNPJ;
	}
	
	public static boolean isValidCNPJ(String cnpj) {
		return StringUtils.isNotBlank(cnpj) && Numero.validarCNPJ(UCpfCnpj.retiraMascara(cnpj));
	}
	
	public boolean isValidCpf() {
		return isCpf() && isValidCpf(cpfCnpjNoMask);
	}
	
	public boolean isCpf() {
		return cpfCnpjNoMask.length() == TIPO_CPF;
	}
	
	public static boolean isValidCpf(String cpf) {
		return StringUtils.isNotBlank(cpf) && Numero.validarCPF(UCpfCnpj.retiraMascara(cpf));
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}
	
	public String retiraMascara() {
		return retiraMascara(cpfCnpj);
	}
		
	public long asLong(){
		return cpfCnpjLong;
	}
	
	public String getNoMask() {
		return cpfCnpjNoMask;
	}
	
	public int getTipo() {
		return cpfCnpjNoMask.length();
	}
	
	/**
	 * Returns this same instance for a base or a CPF, and a new 8-digit instance built from the
	 * first 8 digits for a full CNPJ.
	 */
	public UCpfCnpj getCnpjBase() {
		if (isCnpjBase() || isCpf()) {
			return this;
		} else if (isCnpjCompleto()) {
			return new UCpfCnpj(cpfCnpjNoMask.substring(0, TIPO_CNPJ_BASE));
		}
		return null;
	}
	
	@JsonIgnore
	public boolean isCnpjBase() {
		return cpfCnpjNoMask.length() == TIPO_CNPJ_BASE;
	}
	
	@Override
	public int hashCode() {
		return cpfCnpjNoMask.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj instanceof UCpfCnpj && cpfCnpjNoMask.equals(((UCpfCnpj) obj).cpfCnpjNoMask);
	}
	
	@Override
	public String toString() {
		return getWithMask();
	}
	
	public String getWithMask() {
		return getWithMask(cpfCnpjNoMask);
	}

	/**
	 * Chooses the mask by digit count. An 8-digit base gets six zeros appended to form a full
	 * CNPJ, is formatted, and is then cut to its first 10 characters, leaving only the masked
	 * base. Any other length throws RuntimeException.
	 */
	public static String getWithMask(String cpfCnpj) {
		if (cpfCnpj.length() == TIPO_CNPJ) {
			return Numero.FormatarCNPJ(cpfCnpj);
		} else if (cpfCnpj.length() == TIPO_CNPJ_BASE) {
			return Numero.FormatarCNPJ(cpfCnpj + "000000").substring(0, 10);
		} else if (cpfCnpj.length() == TIPO_CPF) {
			return Numero.FormatarCPF(cpfCnpj);
		} else {
			throw new RuntimeException("Não é possível adicionar máscara.");
		}
	}
	
	/**
	 * Null or text that fails both checks comes back exactly as given instead of throwing.
	 */
	public static String getWithMaskQuietly(String cpfCnpj) {
		return isValidCNPJ(cpfCnpj) || isValidCpf(cpfCnpj) ? getWithMask(retiraMascara(cpfCnpj)) : cpfCnpj;
	}
}
