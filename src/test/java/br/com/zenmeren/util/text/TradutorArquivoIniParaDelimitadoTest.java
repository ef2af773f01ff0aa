/*
 * Reads an INI text with one emit section and two ITEM sections, then translates it into delimited
 * lines.
 */
package br.com.zenmeren.util.text;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.text.exception.TraducaoNaoMapeadaException;

import org.junit.jupiter.api.Test;

class TradutorArquivoIniParaDelimitadoTest {

	private static final String INI = "[emit]\nnome=Loja\ncnpj=123\n[ITEM]\ncod=1\n[ITEM]\ncod=2\n";

	@Test
	void leSecoesETraduz() throws Exception {
		LeitorArquivoIni leitor = new LeitorArquivoIni(INI);
		// Section names match regardless of case: "item" finds both [ITEM] sections and "EMIT"
		// finds [emit].
		assertEquals(2, leitor.contarOcorrenciasSecao("item"));
		assertEquals("Loja", leitor.getPrimeiraOcorrenciaSecao("EMIT").getProperty("nome"));

		TradutorArquivoIniParaDelimitado tradutor = new TradutorArquivoIniParaDelimitado("|");
		tradutor.putTraducao("emit", "C", "nome|cnpj");
		// A name in brackets is output as literal text, so [X] gives X on each line.
		tradutor.putTraducao("item", "I", "cod|[X]");
		String n = System.lineSeparator();
		// Each line is the prefix followed by every value, each value ending in the delimiter, and
		// closes with the platform line separator.
		assertEquals("C|Loja|123|" + n + "I|1|X|" + n + "I|2|X|" + n, tradutor.traduzir(INI));

		TradutorArquivoIniParaDelimitado parcial = new TradutorArquivoIniParaDelimitado("|");
		parcial.putTraducao("emit", "C", "nome");
		// With no mapping for the ITEM sections, the translation fails.
		assertThrows(TraducaoNaoMapeadaException.class, () -> parcial.traduzir(INI));
	}
}
