/*
 * Checks that JAXPCompleteValidate gathers every schema failure instead of stopping at the first.
 * A valid order gives an empty string. An order with a two-digit number and a state outside the
 * list gives four failures, in the parser's untranslated wording.
 */
package br.com.zenmeren.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class JAXPCompleteValidateTest {

	@Test
	void juntaTodasAsFalhas() throws Exception {
		// The prefixes asserted below are the parser's English messages, so the locale is fixed
		// before validating.
		Locale.setDefault(Locale.US);
		String valido = JAXPValidateTest.pedido("123", "<uf>SP</uf>");
		assertEquals("", JAXPCompleteValidate.validateSchema("xml/pedido.xsd", valido, false));

		List<?> falhas = JAXPCompleteValidate.validateSchemaLista(JAXPValidateTest.XSD.toURI().toURL(),
				JAXPValidateTest.pedido("12", "<uf>MG</uf>"), false);
		assertEquals(4, falhas.size(), falhas.toString());
		assertTrue(falhas.get(0).toString().startsWith("Error: cvc-pattern-valid: Value '12'"), falhas.toString());
		assertTrue(falhas.get(2).toString().startsWith("Error: cvc-enumeration-valid: Value 'MG'"), falhas.toString());
	}
}
