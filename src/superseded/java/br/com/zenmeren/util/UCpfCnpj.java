/*
 * Holds a Brazilian CPF, CNPJ or 8-digit CNPJ base, keeping the input as given, its unmasked
 * digits and their long value. The constructor strips mask characters and checks the length, and
 * the unmasked string then drives masking, type, base extraction and equality; static helpers
 * build instances from numbers by padding to the expected width.
 */
package br.com.zenmeren.util;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class UCpfCnpj implements Serializable {

    /**
     * Each type constant is the digit count of that kind, so getTipo's length compares directly
     * against them.
     */
    public final static int TIPO_CPF = 11;
    public final static int TIPO_CNPJ = 14;
    public final static int TIPO_CNPJ_BASE = 8;

    private String cpfCnpj;
    private String cpfCnpjNoMask;
    private long cpfCnpjLong;

    public UCpfCnpj(String cpf) {
        this.cpfCnpj = cpf;
        this.cpfCnpjNoMask = retiraMascara();
        // Parsing runs before the length check, so any other non-digit character fails with
        // NumberFormatException instead of the IllegalArgumentException below; e.g.
        // "123.456.789-09" becomes "12345678909", length 11, accepted as a CPF.
        this.cpfCnpjLong = Long.parseLong(cpfCnpjNoMask);

        int length = this.cpfCnpjNoMask.length();

        if(length != TIPO_CPF && length != TIPO_CNPJ && length != TIPO_CNPJ_BASE) {
            throw new IllegalArgumentException(
                    "A string informada nao tem tamanho de CPF nem de CNPJ nem de CNPJ base.");
        }
    }

    public static UCpfCnpj getCnpjInstance(Long cnpj) {
        return new UCpfCnpj(getCnpjString(cnpj));
    }

    public static UCpfCnpj getCpfInstance(Long cpf) {
        return new UCpfCnpj(getCpfString(cpf));
    }

    public static String getCnpjString(Long cnpj) {
        // Passes the number's decimal text, width 14 and "0" to Texto.AlinhaD; a null Long becomes
        // the text "null".
        return Texto.AlinhaD("" + cnpj, TIPO_CNPJ, "0");
    }

    public static String getCpfString(Long cpf) {
        return Texto.AlinhaD("" + cpf, TIPO_CPF, "0");
    }

    public static String getCnpjBaseString(Long cnpjBase) {
        return Texto.AlinhaD("" + cnpjBase, TIPO_CNPJ_BASE, "0");
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public String retiraMascara() {
        return retiraMascara(this.cpfCnpj);
    }

    private static String retiraMascara(String cpfCnpj) {
        // Removes dots, hyphens, slashes and spaces only.
        return cpfCnpj.replaceAll("[\\.\\-/ ]", "");
    }

    public long asLong() {
        return this.cpfCnpjLong;
    }

    public String getNoMask() {
        return this.cpfCnpjNoMask;
    }

    public static String getCpfWithMask(Long cpf) {
        return getWithMask(getCpfString(cpf));
    }

    public static String getCnpjWithMask(Long cnpj) {
        return getWithMask(getCnpjString(cnpj));
    }

    public static String getWithMask(String cpfCnpj) {

        if(cpfCnpj.length() == TIPO_CNPJ) {
            return Numero.FormatarCNPJ(cpfCnpj);
        } else if(cpfCnpj.length() == TIPO_CNPJ_BASE) {
            // Pads the base with six zeros to a full 14 digits so the CNPJ formatter applies, then
            // keeps the first 10 characters of the result.
            return Numero.FormatarCNPJ(cpfCnpj + "000000").substring(0, 10);
        } else if(cpfCnpj.length() == TIPO_CPF) {
            return Numero.FormatarCPF(cpfCnpj);
        } else {
            throw new RuntimeException("Não é possível adicionar máscara.");
        }

    }

    public String getWithMask() {
        return getWithMask(this.cpfCnpjNoMask);
    }

    @Override
    public String toString() {
        return getWithMask();
    }

    public int getTipo() {
        return cpfCnpjNoMask.length();
    }

    /**
     * @throws RuntimeException se a instância encapsula um CPF.
     * 
     * @return instância de <code>UCpfCnpj</code> que encapsula o CNPJ base, ou a própria instância se ela já for um
     *         CNPJ base.
     */
    public UCpfCnpj getCnpjBase() {

        if(cpfCnpjNoMask.length() == TIPO_CNPJ_BASE) {
            return this;
        } else if(cpfCnpjNoMask.length() == TIPO_CNPJ) {
            // The base is the first 8 digits; the new instance passes through the same constructor
            // checks.
            return new UCpfCnpj(cpfCnpjNoMask.substring(0, TIPO_CNPJ_BASE));
        }

        throw new RuntimeException("O campo encapsulado é um CPF");

    }

    public static boolean isCnpjMatriz(String cnpj) {
        return new UCpfCnpj(cnpj).isCnpjMatriz();
    }

    public boolean isCnpjMatriz() {
        // Reads digits 9 to 12, so it needs at least 12 characters: 8- and 11-digit values throw
        // StringIndexOutOfBoundsException.
        return "0001".equals(cpfCnpjNoMask.substring(8, 12));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode both use only the unmasked digits, so "12.345.678/0001-90" and
        // "12345678000190" are equal.
        return obj == this || (obj != null && obj instanceof UCpfCnpj && cpfCnpjNoMask
                .equals(((UCpfCnpj) obj).cpfCnpjNoMask));
    }

    @Override
    public int hashCode() {
        return cpfCnpjNoMask.hashCode();
    }

    public static boolean isValidCNPJ(String cnpj) {
        if(StringUtils.isBlank(cnpj)) {
            return false;
        }

        // Blank input is rejected first; masked input is accepted because the mask is stripped
        // before validation.
        return Numero.validarCNPJ(retiraMascara(cnpj));
    }

    public static boolean isValidCpf(String cpf) {
        if(StringUtils.isBlank(cpf)) {
            return false;
        }

        return Numero.validarCPF(retiraMascara(cpf));
    }

}
