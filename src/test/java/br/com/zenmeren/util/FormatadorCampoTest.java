/*
 * Checks FormatadorCampo's masks for Brazilian document numbers, postal codes, phones and the
 * 44-digit access key, decimal output with Brazilian separators, and minimizarDecimais, which
 * trims zeros and rounds to a given number of decimals.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FormatadorCampoTest {

	@Test
	void formataCamposParaExibicao() {
		assertEquals("11.222.333/0001-81", FormatadorCampo.formatarCNPJ("11222333000181"));
		assertEquals("11.222.333", FormatadorCampo.formatarCNPJBase("11.222.333/0001-81"));
		assertEquals("529.982.247-25", FormatadorCampo.formatarCPF("52998224725"));
		assertEquals("01310-100", FormatadorCampo.formatarCEP("01310100"));
		assertEquals("(11) 3234-5678", FormatadorCampo.formatarFone("1132345678"));
		// The 44 digits split as 2, 4, the 14-digit CNPJ in its mask, 2, 3, two dotted nine-digit
		// groups, and the last digit.
		assertEquals("35-2001-11.222.333/0001-81-55-001-000.000.123-100.000.123-4",
			FormatadorCampo.formatarChaveAcesso("35200111222333000181550010000001231000001234"));
		assertEquals("1.234,50", FormatadorCampo.formatarDecimal("1234.5", 2));
		// 1234.567 rounds up to 1.234,57, with a dot for thousands and a comma for decimals.
		assertEquals("1.234,57", FormatadorCampo.formatarDecimal(1234.567, 2));
		// A CPF of the wrong length comes back unchanged.
		assertEquals("123", FormatadorCampo.formatarCPF("123"));
	}

	@Test
	void minimizarDecimaisMantemZerosDaFracao() {
		// Leading and trailing zeros go, the comma becomes a dot, and zeros inside the fraction
		// stay.
		assertEquals("30.0042", FormatadorCampo.minimizarDecimais("030,004200", 6));
		assertEquals("30", FormatadorCampo.minimizarDecimais("30,000", 3));
	}

	@Test
	void minimizarDecimaisArredondaOValorTodo() {
		// Rounding to 2 decimals carries into the integer part: 1,999 becomes 2.00 and prints as
		// "2", and 0,996 likewise prints as "1".
		assertEquals("2", FormatadorCampo.minimizarDecimais("1,999", 2));
		assertEquals("1", FormatadorCampo.minimizarDecimais("0,996", 2));
		assertEquals("-0.5", FormatadorCampo.minimizarDecimais("-0,5", 2));
	}
}
