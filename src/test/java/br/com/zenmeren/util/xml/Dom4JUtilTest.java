/*
 * Runs Dom4JUtil over one document. Parsing keeps the declared encoding, lookups ignore tag case
 * and trim text, and created elements are appended. An unclosed tag makes parseQuietly return null
 * instead of throwing.
 */
package br.com.zenmeren.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class Dom4JUtilTest {

	@Test
	void leEAlteraDocumentos() throws Exception {
		Document doc = Dom4JUtil.parse("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><nota><emit><Nome> X </Nome></emit></nota>");
		assertEquals("ISO-8859-1", doc.getXMLEncoding());
		assertEquals("X", Dom4JUtil.getElementContent(doc.getRootElement(), "nome"));
		assertEquals("emit", Dom4JUtil.findTag(doc.asXML(), "EMIT").getName());
		Dom4JUtil.createElement(doc.getRootElement(), "total", "10");
		// The compact form has no declaration or whitespace, and the " X " text comes out trimmed.
		assertEquals("<nota><emit><Nome>X</Nome></emit><total>10</total></nota>", Dom4JUtil.asXMLCompactFormat(doc.getRootElement()));
		// The regex strips the XML declaration that replaceTags puts in front of its result.
		assertEquals("<nota><dest>Y</dest></nota>", Dom4JUtil.replaceTags("emit", "<dest>Y</dest>", "<nota><emit>X</emit></nota>").replaceAll("<\\?xml.*?\\?>\\s*", ""));
		assertNull(Dom4JUtil.parseQuietly("<nota>"));
	}
}
