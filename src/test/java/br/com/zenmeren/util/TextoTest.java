/*
 * Covers Texto's string helpers: search positions with a case flag, stripping document masks,
 * word-aware line wrapping, merging with duplicates removed, e-mail checks, accent removal and
 * Windows file-name escaping.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TextoTest {

	@Test
	void trataTextos() {
		// With false, CD is found at 1-based position 3 of abcde. With true the case must match,
		// and 0 means not found.
		assertEquals(3, Texto.posicaoString("abcde", "CD", 1, false));
		assertEquals(0, Texto.posicaoString("abcde", "CD", 1, true));
		assertEquals("12345678000190", Texto.removerFormatacao("12.345.678/0001-90"));
		assertEquals(Arrays.asList("abc", "defgh"), Texto.quebrarLinhasSemQuebrarPalavras("abc defgh", 6));
		assertEquals("a;b", Texto.merge(new String[] {"a", "b", "a", ""}, ";", true));
		assertTrue(Texto.validarEmail("ana@exemplo.com.br"));
		assertFalse(Texto.validarEmail("ana@"));
		assertEquals("Acao", Texto.removeAcentuacaoAscii("Ação"));
	}

	@Test
	void quebraLinhaQueComecaComEspaco() {
		// With width 5, the ten letters after the leading space are expected to split as 4, 5 and
		// 1 characters.
		assertEquals(Arrays.asList("abcd", "efghi", "j"), Texto.quebrarLinhasSemQuebrarPalavras(" abcdefghij", 5));
	}

	@Test
	void nomeQueSoComecaComPalavraReservadaFicaComoEsta() {
		assertEquals("CONTRATO.txt", Texto.escapeWindowsFileName("CONTRATO.txt"));
	}
}
