/*
 * Formats numbers, CPF, CNPJ, CEP and phone strings and computes check digits, all through static
 * methods. Both CPF and CNPJ validation call digitoCpfCnpj once per check digit, each time
 * starting at a different index of one weight table. Decimal text with a comma or a dot is parsed
 * into BigDecimal, rounded HALF_UP and printed with Brazilian separators.
 */
package br.com.zenmeren.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Formatação de números e documentos, e dígitos verificadores (módulos 10 e 11).
 */
public final class Numero {

    /**
     * Fixed so that grouping is '.' and the decimal mark is ',' whatever the JVM default locale
     * is.
     */
    private static final Locale PT_BR = new Locale("pt", "BR");

    private Numero() {
    }

    public static String formatar(long valor, String mascara) {
        return new DecimalFormat(mascara).format(valor);
    }

    public static String formatarGenerico(long valor, String mascara) {
        return formatar(valor, mascara);
    }

    public static String formatarGenerico(Number valor, String mascara) {
        return new DecimalFormat(mascara).format(valor);
    }

    /**
     * Módulo 10: pesos 2,1,2,1... da direita para a esquerda, somando os dígitos de cada produto.
     */
    public static int modulo10(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int produto = Character.getNumericValue(numero.charAt(i)) * peso;
            // Adds the tens and units of each product, so 9×2=18 counts as 9. For "79" the sum is
            // 9+7=16 and the digit is (10-6)%10=4.
            soma += produto / 10 + produto % 10;
            peso = (peso == 2) ? 1 : 2;
        }
        return (10 - soma % 10) % 10;
    }

    /**
     * Módulo 11 do código de barras: pesos 2 a 9 da direita para a esquerda; 0, 10 e 11 dão 1.
     */
    public static int modulo11(String numero) {
        int soma = 0;
        int peso = 2;
        for (int i = numero.length() - 1; i >= 0; i--) {
            soma += Character.getNumericValue(numero.charAt(i)) * peso;
            // Weights run 2 to 9 and restart at 2 from the ninth digit on the right. For "12" the
            // sum is 2×2+1×3=7 and the digit is 4.
            peso = (peso == 9) ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return (dv == 0 || dv == 10 || dv == 11) ? 1 : dv;
    }

    public static boolean validarCNPJ(String cnpj) {
        if (cnpj == null || !cnpj.matches("\\d{14}")) {
            return false;
        }
        int[] pesos = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};
        // The first digit weighs 12 digits with 5,4,3,2,9,...,2 (from index 1). The second weighs
        // 13 digits, the first check digit included, with 6,5,...,2 (from index 0).
        return digitoCpfCnpj(cnpj, 12, pesos, 1) == cnpj.charAt(12) - '0'
            && digitoCpfCnpj(cnpj, 13, pesos, 0) == cnpj.charAt(13) - '0';
    }

    public static boolean validarCPF(String cpf) {
        if (cpf == null || !cpf.matches("\\d{11}")) {
            return false;
        }
        int[] pesos = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
        // Weights are 10 down to 2 over nine digits, then 11 down to 2 over ten.
        return digitoCpfCnpj(cpf, 9, pesos, 1) == cpf.charAt(9) - '0'
            && digitoCpfCnpj(cpf, 10, pesos, 0) == cpf.charAt(10) - '0';
    }

    /* Dígito sobre os 'tamanho' primeiros dígitos, com os pesos a partir de 'inicioPesos'. */
    private static int digitoCpfCnpj(String numero, int tamanho, int[] pesos, int inicioPesos) {
        int soma = 0;
        for (int i = 0; i < tamanho; i++) {
            soma += (numero.charAt(i) - '0') * pesos[inicioPesos + i];
        }
        int resto = soma % 11;
        // Remainders 0 and 1 give 0. A sum of 105 has remainder 6 and gives 5.
        return (resto < 2) ? 0 : 11 - resto;
    }

    public static String FormatarCNPJ(String cnpj) {
        // Needs at least 14 characters or substring throws. "12345678000195" becomes
        // "12.345.678/0001-95".
        return cnpj.substring(0, 2) + "." + cnpj.substring(2, 5) + "." + cnpj.substring(5, 8) + "/"
            + cnpj.substring(8, 12) + "-" + cnpj.substring(12, 14);
    }

    public static String FormatarCPF(String cpf) {
        return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-"
            + cpf.substring(9, 11);
    }

    public static String removeFormatacao(String valor) {
        return Texto.removerFormatacao(valor);
    }

    public static String FormatarDecimal(String valor, int casas) {
        // Only one decimal mark is accepted. "1234,5" works, but "1.234,5" becomes "1.234.5" and
        // BigDecimal throws NumberFormatException.
        return formatarDecimal(new BigDecimal(valor.trim().replace(',', '.')), casas);
    }

    public static String FormatarDecimal(double valor, int casas) {
        return formatarDecimal(BigDecimal.valueOf(valor), casas);
    }

    private static String formatarDecimal(BigDecimal valor, int casas) {
        DecimalFormat formato = new DecimalFormat("#,##0" + (casas > 0 ? "." + StringUtils.repeat('0', casas) : ""),
            DecimalFormatSymbols.getInstance(PT_BR));
        // Rounding happens on the BigDecimal, so DecimalFormat's HALF_EVEN never applies. 1234.5
        // at two places prints "1.234,50".
        return formato.format(valor.setScale(casas, RoundingMode.HALF_UP));
    }

    public static String formatarCEP(String cep) {
        String digitos = removeFormatacao(cep);
        return digitos.substring(0, 5) + "-" + digitos.substring(5, 8);
    }

    public static String formatarFone(String fone) {
        String digitos = removeFormatacao(fone);
        // Up to nine characters, only the last four are split off, so "32345678" gives
        // "3234-5678". Longer input takes two characters as area code, so "11912345678" gives
        // "(11) 91234-5678".
        if (digitos.length() <= 9) {
            int corte = digitos.length() - 4;
            return digitos.substring(0, corte) + "-" + digitos.substring(corte);
        }
        int corte = digitos.length() - 4;
        return "(" + digitos.substring(0, 2) + ") " + digitos.substring(2, corte) + "-" + digitos.substring(corte);
    }

    /**
     * Campo numérico de tamanho fixo: o valor com 'casas' decimais, sem separadores, completado à esquerda
     * com 'preenchimento' até 'tamanho'.
     *
     * @param arredondar arredonda as decimais excedentes; sem ele, são cortadas.
     */
    public static String formatarSemMilhar(String valor, int tamanho, int casas, boolean arredondar,
        String preenchimento) {
        BigDecimal numero = new BigDecimal(valor.trim().replace(',', '.'))
            .setScale(casas, arredondar ? RoundingMode.HALF_UP : RoundingMode.DOWN);
        // unscaledValue drops the point. "12,345" at 2 places gives 1235 when rounded or 1234 when
        // cut, and padding with "0" to 8 gives "00001235". leftPad never shortens a longer value.
        return StringUtils.leftPad(numero.unscaledValue().toString(), tamanho, preenchimento);
    }
}
