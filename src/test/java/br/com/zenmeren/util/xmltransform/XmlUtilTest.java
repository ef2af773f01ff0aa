package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
