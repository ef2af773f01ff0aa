/*
 * Validates DOM documents against an inline schema with XmlValidatorUtils. A valid document passes
 * without an exception. Failures surface as SAXParseException with Portuguese messages naming the
 * pattern's type or the incomplete tag.
 */
package br.com.zenmeren.xml.sign;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.xml.DOMUtil;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class XmlValidatorUtilsTest {

	/**
	 * numero and serie are both required and must be digits, through the named type TNum, which
	 * the pattern message quotes.
	 */
	static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:simpleType name=\"TNum\"><xs:restriction base=\"xs:string\"><xs:pattern value=\"[0-9]+\"/></xs:restriction></xs:simpleType>"
			+ "<xs:element name=\"nota\"><xs:complexType><xs:sequence><xs:element name=\"numero\" type=\"TNum\"/>"
			+ "<xs:element name=\"serie\" type=\"TNum\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	@Test
	void validaContraXsdETraduzFalhas() throws Exception {
		XmlValidatorUtils validador = new XmlValidatorUtils();
		Source xsd = new StreamSource(new StringReader(XSD));

		validador.validate(DOMUtil.parse("<nota><numero>12</numero><serie>1</serie></nota>"), xsd);

		SAXParseException padrao = assertThrows(SAXParseException.class,
				() -> validador.validate(DOMUtil.parse("<nota><numero>12a</numero><serie>1</serie></nota>"), xsd));
		// "12a" breaks the digits-only pattern of TNum.
		assertTrue(padrao.getMessage().startsWith("O valor '12a' nao segue o padrao do tipo 'TNum': '[0-9]+'"), padrao.getMessage());

		SAXParseException incompleto = assertThrows(SAXParseException.class,
				() -> validador.validate(DOMUtil.parse("<nota><numero>12</numero></nota>"), xsd));
		// Leaving out serie leaves nota incomplete.
		assertTrue(incompleto.getMessage().startsWith("O conteúdo da tag/atributo 'nota' não está completo"), incompleto.getMessage());
	}
}
