/*
 * Checks XMLParseUtil's detectors: well-formedness of strings, XML bytes in a given charset, and
 * XML held inside zip, rar and 7z archives. It also checks an HTML parser that repairs markup the
 * way a browser does. The rar and 7z builders from ArquivoCompressTest store the same bytes under
 * a .xml or a .txt name, so only the entry name separates the true and false cases.
 */
package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ArquivoCompressTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class XMLParseUtilTest {

	/**
	 * The bytes start with a declaration and contain line breaks, so detection must accept a
	 * prolog and whitespace.
	 */
	static final byte[] XML = "<?xml version=\"1.0\"?>\n<nota>\n<numero>1</numero></nota>".getBytes(StandardCharsets.UTF_8);

	@Test
	void reconheceXml() {
		assertTrue(XMLParseUtil.isWellFormedXml("<nota xmlns=\"urn:nota\"><numero>1</numero></nota>", true));
		assertFalse(XMLParseUtil.isWellFormedXml("<nota><numero>1</nota>", false));
		// Markup that is well formed but has an html root still gives false.
		assertFalse(XMLParseUtil.isWellFormedXml("<html><body>x</body></html>", true));
		assertTrue(XMLParseUtil.isXml(XML, "UTF-8", true));
	}

	@Test
	void reconheceXmlDentroDeZipRarE7z() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The zip stream must be closed before toByteArray, because closing writes the archive's
		// central directory.
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("nota.xml"));
			zos.write(XML);
		}
		assertTrue(XMLParseUtil.isZipComXml(zip.toByteArray(), "UTF-8", true));
		assertTrue(XMLParseUtil.isRarComXml(ArquivoCompressTest.rar("nota.xml", XML), "UTF-8", true));
		assertFalse(XMLParseUtil.isRarComXml(ArquivoCompressTest.rar("nota.txt", XML), "UTF-8", true));
		assertTrue(XMLParseUtil.is7ZipComXml(ArquivoCompressTest.seteZip("nota.xml", XML), "UTF-8", true));
		assertFalse(XMLParseUtil.is7ZipComXml(ArquivoCompressTest.seteZip("nota.txt", XML), "UTF-8", true));
	}

	@Test
	void leHtmlComoNavegador() throws Exception {
		Document doc = XMLParseUtil.dom4jParseHtml(new ByteArrayInputStream(
				"<html><body><p>Lista<table><tr><td><a href=\"ac.crl\">AC</a></table><br></body></html>".getBytes(StandardCharsets.UTF_8)));
		// The parser upper-cases element names, closes the open cell and table, and inserts TBODY,
		// so the path uses those names. The attribute name stays lower case.
		assertEquals("ac.crl", doc.selectSingleNode("//TABLE/TBODY/TR/TD/A/@href").getText());
	}
}
