/*
 * Checks that correcting a list of e-mail addresses drops null, blank, masked and at-less entries,
 * keeps only the first address of a text holding two, removes duplicates and sorts the result.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class EmailUtilsTest {

	@Test
	void corrigeDescartaMascaradosEOrdenaSemRepetir() {
		String[] corrigidos = EmailUtils.corrigirEnderecoDeEmail(new String[] { "b@x.com.br", null, "  ",
				"te**@2***o.com", "contato: joao@x.com.br, outro@x.com", "b@x.com.br", "sem arroba", "a@x.com" });
		assertArrayEquals(new String[] { "a@x.com", "b@x.com.br", "joao@x.com.br" }, corrigidos);
	}
}
