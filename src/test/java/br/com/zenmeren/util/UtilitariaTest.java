/*
 * Covers Utilitaria's password generator pattern, date comparisons, joining of exception messages
 * and boolean parsing.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import org.junit.jupiter.api.Test;

class UtilitariaTest {

	@Test
	void senhasDatasEExcecoes() {
		// The default password is three consonant-vowel pairs followed by two digits.
		// gerarSenha(2, 3) gives two pairs and three digits.
		assertTrue(Utilitaria.gerarSenha().matches("([bcdfgjkmnprstvxz][aeiou]){3}[0-9]{2}"));
		assertTrue(Utilitaria.gerarSenha(2, 3).matches("([bcdfgjkmnprstvxz][aeiou]){2}[0-9]{3}"));

		Date base = new Date(1_600_000_000_000L);
		// Dates 900 ms apart compare as equal here, while isDataMenor and isDataMaior treat a
		// later time as later even at +1 ms.
		assertEquals(0, Utilitaria.comparaDatas(new Date(base.getTime() + 900), base));
		assertTrue(Utilitaria.isDataMenor(base, new Date(base.getTime() + 1000)));
		assertTrue(Utilitaria.isDataMaior(new Date(base.getTime() + 1), base));

		RuntimeException e = new RuntimeException("A", new RuntimeException("B", new RuntimeException("A")));
		// The message A, repeated in the cause chain, appears only once.
		assertEquals("A: B", Utilitaria.consolidarException(e));
		assertNull(Utilitaria.consolidarException(null));
	}

	@Test
	void textoQueNaoEhBooleanoNaoPassa() {
		assertTrue(Utilitaria.isBoolean("TRUE"));
		assertFalse(Utilitaria.isBoolean("sim"));
	}
}
