/*
 * Checks XmlUtil's string-based readers and editors for fiscal documents. The access key comes
 * from an Id attribute with its document-type prefix removed, and model and version are read from
 * the same text. Edits change only the first matching tag.
 */
package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class XmlUtilTest {

	static final String CHAVE = "35200114200166000187570010000000011000000013";

	@Test
	void leChaveModeloEVersaoDoDocumentoFiscal() {
		String cte = "<cteProc><CTe><infCte Id=\"CTe" + CHAVE + "\" versao=\"3.00\"><ide><serie>1</serie></ide></infCte></CTe></cteProc>";
		assertEquals(CHAVE, XmlUtil.lerChaveAcessoXmlQualquer(cte));
		assertEquals("57", XmlUtil.lerModeloXmlQualquer(cte));
		assertEquals("3.00", XmlUtil.lerVersaoEmInfDFe(cte));
		assertEquals("1", XmlUtil.getConteudoPrimeiraTag(cte, "serie"));

		// a document type name followed by digits in free text is no Id
		assertEquals("", XmlUtil.lerChaveAcessoXmlQualquer("<obs>ver CTe" + CHAVE + "</obs>"));
	}

	@Test
	void leAtributoDeUmCaractere() {
		// Values are read both quoted and unquoted; the unquoted 7 is a single character.
		assertEquals(List.of("1", "2", "7"), XmlUtil.getConteudoAtributoTag("<det nItem=\"1\"/><det nItem=\"2\"/><det nItem=7>", "det", "nItem"));
	}

	@Test
	void alteraSoOConteudoDaTagIndicada() {
		// vNF holds the same text as vProd, so the edit must be located by tag name, not by the
		// old value.
		assertEquals("<total><vProd>10.50</vProd><vNF>11.00</vNF></total>",
				XmlUtil.alterarTagConteudo("<total><vProd>10.50</vProd><vNF>10.50</vNF></total>", "vNF", "11.00"));
	}

	@Test
	void alteraSoAPrimeiraDeTagsRepetidas() {
		assertEquals("<det><vProd>9</vProd></det><det><vProd>2</vProd></det>",
				XmlUtil.alterarTagConteudo("<det><vProd>1</vProd></det><det><vProd>2</vProd></det>", "vProd", "9"));
		// The tag is matched even when it carries attributes, and infNFe, whose name ends in NFe,
		// is not taken for it.
		assertEquals("<infNFe Id=\"NFe1\"><nNF>1</nNF></infNFe>",
				XmlUtil.getConteudoPrimeiraTag("<NFe xmlns=\"x\"><infNFe Id=\"NFe1\"><nNF>1</nNF></infNFe></NFe>", "NFe"));
	}
}
