/*
 * Validates orders built by pedido against the test schema with JAXPValidate. It checks that each
 * failure comes back as a SAXParseException whose message is translated into Portuguese. It also
 * checks that a DOCTYPE naming a DTD that does not exist does not stop validation. XSD and pedido
 * are shared with JAXPCompleteValidateTest, so both classes test the same schema file.
 */
package br.com.zenmeren.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

class JAXPValidateTest {

	/**
	 * The path is relative to the working directory, so the tests must run from the project root.
	 */
	static final File XSD = new File("src/test/resources/xml/pedido.xsd");

	/**
	 * uf is inserted as raw markup, so an empty string leaves the uf element out entirely.
	 */
	static String pedido(String numero, String uf) {
		return "<pedido xmlns=\"urn:teste:pedido\"><numero>" + numero + "</numero>" + uf + "</pedido>";
	}

	@BeforeAll
	static void mensagensDoParserEmIngles() {
		// the translations work on Xerces' English messages
		Locale.setDefault(Locale.US);
	}

	@Test
	void validaContraOSchemaETraduzAsFalhas() throws Exception {
		JAXPValidate v = JAXPValidate.getInstance();
		// A valid order returns the parsed DOM, and its root has a local name, so it was parsed
		// namespace-aware.
		Document doc = v.validateSchema(XSD, pedido("123", "<uf>SP</uf>"), true);
		assertEquals("pedido", doc.getDocumentElement().getLocalName());

		SAXParseException padrao = assertThrows(SAXParseException.class,
				() -> v.validateSchema(XSD, pedido("12", "<uf>SP</uf>"), true));
		// "12" has two digits, while the pattern asks for exactly three.
		assertEquals("O valor '12' nao segue o padrao do tipo '#AnonType_numeropedido': '[0-9]{3}'", padrao.getMessage());

		SAXParseException lista = assertThrows(SAXParseException.class,
				() -> v.validateSchema(XSD, pedido("123", "<uf>MG</uf>"), true));
		assertEquals("O valor 'MG' não está na lista: [SP, RJ]", lista.getMessage());

		SAXParseException incompleto = assertThrows(SAXParseException.class,
				() -> v.validateSchema(XSD, pedido("123", ""), true));
		// Only the start is compared, because the message carries more text after the expected
		// tag.
		assertTrue(incompleto.getMessage().startsWith("O conteúdo da tag/atributo 'pedido' não está completo. Esperava uma das seguintes tags/atributos: '{\"urn:teste:pedido\":uf}'."),
				incompleto.getMessage());
	}

	@Test
	void naoCarregaODtdExternoDoDocumento() throws Exception {
		// the DTD named in the DOCTYPE does not exist, and is not read
		String xml = "<!DOCTYPE pedido SYSTEM \"pedido-inexistente.dtd\">" + pedido("123", "<uf>SP</uf>");
		Document doc = JAXPValidate.getInstance().validateSchema(XSD, xml, true);
		assertEquals("123", doc.getDocumentElement().getFirstChild().getTextContent());
	}
}
