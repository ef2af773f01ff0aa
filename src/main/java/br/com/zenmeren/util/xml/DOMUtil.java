/*
 * Each parse call gets its own DocumentBuilder from novoDocumentBuilder, set to refuse external
 * entities and external DTDs, and parses a string, file or stream into a Document.
 * getValueElementsByTagNameNS then reads one element's text from the parsed nodes.
 */
package br.com.zenmeren.util.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML into W3C DOM documents: namespace aware, with external entities off.
 */
public final class DOMUtil {
	private static final Logger LOG = Logger.getLogger(DOMUtil.class);

	private DOMUtil() {
	}

	private static DocumentBuilder novoDocumentBuilder() {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setExpandEntityReferences(false);
			// If the implementation does not support one of these features, it throws
			// ParserConfigurationException, which ends up as IllegalStateException.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			LOG.error("Falha ao criar o DocumentBuilder", e);
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(String xml) throws SAXException {
		try {
			return novoDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (IOException e) {
			// Wrapping the IOException lets callers of the String overload handle SAXException
			// alone.
			throw new SAXException(e);
		}
	}

	/**
	 * Parses the XML with the line breaks and tabs between tags removed, as in its one-line form.
	 */
	public static Document parseSingleLine(String xml) throws SAXException {
		// Only whitespace runs that hold at least one CR, LF or tab are removed: "<a>\n  <b/>"
		// becomes "<a><b/>", but "<a> <b/>" keeps its space.
		return parse(xml.replaceAll(">\\s*[\\r\\n\\t]\\s*<", "><").trim());
	}

	public static Document parse(File arquivo) throws SAXException, IOException {
		return novoDocumentBuilder().parse(arquivo);
	}

	public static Document parse(InputStream is) throws SAXException, IOException {
		return novoDocumentBuilder().parse(is);
	}

	/**
	 * Text of the first element named ns:localName under the given nodes, or null.
	 */
	public static String getValueElementsByTagNameNS(NodeList nodes, String ns, String localName) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element) {
				// Searches the descendants of each element, not the element itself. The first
				// element in nodes that has a match wins, and an ns of "*" matches any namespace.
				NodeList encontrados = ((Element) nodes.item(i)).getElementsByTagNameNS(ns, localName);
				if (encontrados.getLength() > 0) {
					return encontrados.item(0).getTextContent();
				}
			}
		}
		return null;
	}
}
