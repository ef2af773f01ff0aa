/*
 * Writes a minimal report design with a title bound to the parameter titulo and a detail line
 * bound to the field nome, and compiles it to a .jasper file. It then fills the report through
 * RRelatorioJasper from a list of Item beans and also renders it as a PDF.
 */
package br.com.zenmeren.relatorio;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RRelatorioJasperTest {

	@Test
	void preencheListaEGeraPdf(@TempDir File dir) throws Exception {
		File jrxml = new File(dir, "itens.jrxml");
		// A 200 by 200 page with zero margins and 20-high bands has room for the title and several
		// detail rows, so everything lands on one page.
		Arquivo.salvarArquivo(jrxml, "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"itens\""
				+ " pageWidth=\"200\" pageHeight=\"200\" columnWidth=\"200\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
				+ "<parameter name=\"titulo\" class=\"java.lang.String\"/><field name=\"nome\" class=\"java.lang.String\"/>"
				+ "<title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
				+ "<textFieldExpression><![CDATA[$P{titulo}]]></textFieldExpression></textField></band></title>"
				+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"200\" height=\"20\"/>"
				+ "<textFieldExpression><![CDATA[$F{nome}]]></textFieldExpression></textField></band></detail></jasperReport>");
		File jasper = new File(dir, "itens.jasper");
		JasperCompileManager.compileReportToFile(jrxml.getAbsolutePath(), jasper.getAbsolutePath());

		// The parameter map is a mutable HashMap copy rather than the immutable Map.of result, so
		// the filling code can add entries to it.
		JasperPrint print = RRelatorioJasper.gerarJasperPrint(jasper, new HashMap<>(Map.of("titulo", "Itens")),
				Arrays.asList(new Item("caneta"), new Item("papel")));
		assertEquals(1, print.getPages().size());
		// Three elements: the title text plus one detail text for each of the two items.
		assertEquals(3, print.getPages().get(0).getElements().size());

		byte[] pdf = RRelatorioJasper.geraRelatorioPDF(jasper, new HashMap<>(Map.of("titulo", "Itens")),
				Arrays.asList(new Item("caneta")));
		// The PDF is checked only by its first four bytes, which every PDF file starts with.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
	}

	/**
	 * The field nome in the design pairs with getNome, which is how each item's value reaches the
	 * detail band.
	 */
	public static class Item {
		private final String nome;

		Item(String nome) {
			this.nome = nome;
		}

		public String getNome() {
			return nome;
		}
	}
}
