/*
 * Reads values split by a separator from files and strings through ArquivoCSV, and writes lines
 * through UtilRelatorioCSV from a source that works like an iterator.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.csv.RelatorioCSVInterface;
import br.com.zenmeren.util.csv.UtilRelatorioCSV;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArquivoCSVTest {

	@Test
	void lerEGerarCsv(@TempDir File dir) throws Exception {
		File csv = new File(dir, "a.csv");
		// The spaces around values are trimmed and the empty field after the last semicolon is
		// dropped, which leaves three values.
		Arquivo.salvarArquivo(csv, "a ; b;c;");
		assertEquals(Arrays.asList("a", "b", "c"), ArquivoCSV.getConteudoDoArquivoComoArray(csv));
		Arquivo.salvarArquivo(csv, "10;20;30");
		assertEquals(Arrays.asList("10", "20", "30"), ArquivoCSV.getConteudoDoArquivoComoArray(csv));
		assertEquals(Arrays.asList("a", "b"), ArquivoCSV.getConteudoComoArray("a , b", ","));
		// The pipe is taken literally as the separator, so it still yields two values.
		assertEquals(Arrays.asList("a", "b"), ArquivoCSV.getConteudoComoArray("a | b", "|"));

		Iterator<String> linhas = Arrays.asList("x;1", "y;2").iterator();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UtilRelatorioCSV.gerar(new RelatorioCSVInterface() {
			public boolean hasNext() {
				return linhas.hasNext();
			}

			public String nextLinha() {
				return linhas.next();
			}
		}, out, "ISO-8859-1");
		// Each line from nextLinha is followed by \n, the last one included.
		assertEquals("x;1\ny;2\n", out.toString("ISO-8859-1"));
	}
}
