/*
 * Marshals a ListaErroSchema holding one error to XML, reads it back, and checks that malformed
 * input is reported as a RuntimeException.
 */
package br.com.zenmeren.util.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.xml.jaxbErrosSchema.ErroSchemaJAXB;
import br.com.zenmeren.util.xml.jaxbErrosSchema.ListaErroSchema;

import org.junit.jupiter.api.Test;

class UtilJAXBTest {

	@Test
	void marshalEUnmarshal() {
		ListaErroSchema lista = new ListaErroSchema();
		ErroSchemaJAXB erro = new ErroSchemaJAXB();
		erro.setTexto("texto");
		erro.setTraducao("tradução");
		lista.getListaErros().add(erro);

		String xml = UtilJAXB.marshal(lista);
		// The expected string fixes the element names and their order, with the non-ASCII text
		// kept as is.
		assertTrue(xml.contains("<listaErroSchema><listaErros><texto>texto</texto><traducao>tradução</traducao></listaErros></listaErroSchema>"), xml);

		ListaErroSchema lida = UtilJAXB.unmarshal(ListaErroSchema.class, xml);
		// The accented value survives the round trip.
		assertEquals("tradução", lida.getListaErros().iterator().next().getTraducao());

		// An unclosed root element cannot be parsed.
		assertThrows(RuntimeException.class, () -> UtilJAXB.unmarshal(ListaErroSchema.class, "<listaErroSchema>"));
	}
}
