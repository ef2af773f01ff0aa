/*
 * Turns XML into nested maps with MapXMLTransform. Each child tag becomes a key, without its
 * namespace prefix, holding a list of text values or of child maps. Attributes go under the key
 * "atributos".
 */
package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapXMLTransformTest {

	@Test
	@SuppressWarnings("unchecked")
	void transformaXmlEmMapa() {
		Map<String, Object> mapa = MapXMLTransform.parseDocumentToMap(
				"<nota xmlns:n=\"urn:n\" serie=\"1\"><n:item>a</n:item><n:item>b</n:item><emit><nome>X</nome></emit></nota>", true);
		assertEquals(Arrays.asList("a", "b"), mapa.get("item"));
		assertEquals("1", ((Map<String, String>) mapa.get("atributos")).get("serie"));
		Map<String, Object> emit = (Map<String, Object>) ((List<Object>) mapa.get("emit")).get(0);
		// Even a single text child comes back as a one-item list.
		assertEquals(Arrays.asList("X"), emit.get("nome"));
	}
}
