/*
 * Checks bank slip building in Boleto: the 44-digit barcode, its typed line, check-digit
 * recalculation and the due date factor, including the date on which the factor restarts at 1000.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BoletoTest {

	private static final String CAMPO_LIVRE = "1234567890123456789012345";

	@Test
	void codigoDeBarrasELinhaDigitavel() {
		// The expected code reads as bank 237, then 9, check digit 7 in the fifth position, factor
		// 8190, the amount 100.0 as ten digits of cents, then the 25-digit free field.
		String codigo = Boleto.montaCodBarras("237", null, "10032020", 100.0, CAMPO_LIVRE);
		assertEquals("23797819000000100001234567890123456789012345", codigo);
		assertEquals("23791.23454 67890.123457 67890.123457 7 81900000010000", Boleto.montaRepresentacaoNumerica(codigo));
		// Zeroing the fifth character and recalculating must give back the same code.
		assertEquals(codigo, Boleto.recalcularDAC(codigo.substring(0, 4) + "0" + codigo.substring(5)));
	}

	@Test
	void fatorRecomecaEm1000Em22022025() {
		// 21/02/2025 is the last day with factor 9999; the next day restarts at 1000, and the
		// check digit becomes 3.
		assertEquals("9999", Boleto.calculaFatorVencimento("21/02/2025"));
		assertEquals("1000", Boleto.calculaFatorVencimento("22/02/2025"));
		String codigo = Boleto.montaCodBarras("237", null, "22022025", 100.0, CAMPO_LIVRE);
		assertEquals("23793100000000100001234567890123456789012345", codigo);
	}
}
