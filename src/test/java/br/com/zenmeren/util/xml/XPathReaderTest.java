/*
 * Evaluates XPath expressions with XPathReader over a parsed string. String results are trimmed
 * and node lists and booleans come back as such. A malformed expression gives null instead of an
 * exception.
 */
package br.com.zenmeren.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class XPathReaderTest {

	@Test
	void avaliaExpressoes() throws Exception {
		XPathReader leitor = new XPathReader("<nota><item> a </item><item>b</item></nota>");
		assertEquals("a", leitor.getValorString("/nota/item[1]"));
		assertEquals(2, leitor.getNodeList("//item").getLength());
		assertEquals(Boolean.TRUE, leitor.getValorBoolean("count(//item) = 2"));
		assertNull(leitor.getValorString("/nota/["));
	}
}
