/*
 * Parses XML and HTML into dom4j trees and reads or writes single values in them by XPath. A file
 * is read into a string and given to SAXReader, a W3C DOM is converted with DOMReader, and HTML
 * goes through the NekoHTML DOMParser before that same DOMReader step. The Element overloads parse
 * with DOMUtil and return the root. The lookup helpers build local-name() expressions and route
 * the single-value reads through buscarValorString, which returns null for a null XPath or no
 * match.
 */
package br.com.zenmeren.util.xmltransform;

import br.com.zenmeren.util.xml.DOMUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.cyberneko.html.parsers.DOMParser;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.Text;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLParseUtil {
	
	private static final Logger log = Logger.getLogger(XMLParseUtil.class);
	
	public static Document dom4jParseDocument(File f) throws FileNotFoundException, IOException, DocumentException {
		
		return dom4jParseDocument(readFile(f));
	}
	public static Document dom4jParseDocument(org.w3c.dom.Document doc) {
		
		return new DOMReader().read(doc);
	}
	
	public static org.w3c.dom.Document converterW3C(Document doc) throws ParserConfigurationException, SAXException, IOException{
		// Serializes the dom4j tree to text with asXML and hands that text to DOMUtil.parse to
		// obtain a W3C Document.
		String string = doc.asXML();		
        return DOMUtil.parse(string);        
	}
	
	public static Document dom4jParseHtml(InputStream input)
	throws SAXException, IOException {
		DOMParser parser = new DOMParser();
		InputSource src = new InputSource(input);
		parser.parse(src);

		return dom4jParseDocument(parser.getDocument());
	}
	
	public static Document dom4jParseHtml(String html)
	throws SAXException, IOException {
		DOMParser parser = new DOMParser();
		parser.parse(html);
		
		return dom4jParseDocument(parser.getDocument());
	}
	
	private static String readFile(File f) throws FileNotFoundException, IOException {
		
		// The buffer is sized from the file length cast to int, and the bytes are decoded with the
		// platform default charset before any XML parser sees them.
		byte[] b = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(b);
		fis.close();
		
		return new String(b);
	}

	public static Element dom4jParseElement(File f) throws ParserConfigurationException, SAXException, IOException {
		
		return new DOMReader().read(DOMUtil.parse(f)).getRootElement();
	}

	public static Element dom4jParseElement(String elementContent) {
		try {
			// Every exception is printed and swallowed, so callers get null instead of a parse
			// error.
			return new DOMReader().read(DOMUtil.parse(elementContent)).getRootElement();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static Document dom4jParseDocument(String docContent) throws DocumentException {
		
		SAXReader reader = new SAXReader();
		// Answers every external entity or DTD reference with an empty input, so the parser reads
		// nothing beyond the given string.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		
		return reader.read(new StringReader(docContent));
	}
	
	/**
	 * Retorna um String que representa tudo que está "embaixo" deste node,
	 * incluindo outros nodes. Usa descendant::text().
	 */
	@SuppressWarnings("unchecked")
	public static String getAllText(Node node) {
		
		List<Text> lista = node.selectNodes("descendant::text()");
		
		// A node without text descendants yields an empty string, not null.
		if(lista == null || lista.size() == 0) return "";
		
		StringBuffer sb = new StringBuffer(256);
		
		// Poe o primeiro sem espaço pra facilitar...
		sb.append(lista.get(0).getText());
		
		// Poe [1..n] com espaço...
		for(int i = 1; i < lista.size(); i++) {
			// Each later text node is preceded by one space: <a>x<b>y</b>z</a> gives "x y z".
			sb.append(" ").append(lista.get(i).getText());
		}
		
		return sb.toString();
	}
	
	public static String buscarValorString(Branch baseNode, String xpath, boolean trim) {
		
		if(xpath == null) {
			return null;
		}
		
		// Takes the first match in document order; when nothing matches, a warning is logged and
		// null is returned.
		Node node = baseNode.selectSingleNode(xpath);
		if(node == null) {
			log.warn("Caminho xpath '" + xpath + "' trouxe noh nulo.");
			return null;
		}
		
		String text = node.getText();
		
		// Trims only when asked; null text stays null.
		return text != null && trim ? text.trim() : text;
	}
	
	public static long buscarValorLong(Branch baseNode, String xpath) {
		
		// A missing node reaches parseLong as null and the parse throws, as it does for text that
		// is not a number.
		return Long.parseLong(buscarValorString(baseNode, xpath, true));
	}
	
	public static double buscarValorDouble(Branch baseNode, String xpath) {
		
		return Double.parseDouble(buscarValorString(baseNode, xpath, true));
	}
	public static String getStringValue(Branch doc, String tagName, boolean trim) {
		return buscarValorString(doc, "//*[local-name()='" + tagName + "']", trim);
	}
	
	@SuppressWarnings("unchecked")
	public static String getStringValue(Branch doc, String tagName, int index) {
		// index counts matches from 0 in document order; an index past the last match throws
		// IndexOutOfBoundsException instead of returning null.
		return ((Element) doc.selectNodes("//*[local-name()='" + tagName + "']").get(index)).getText();
	}
	
	@SuppressWarnings("unchecked")
	public static int getIntValue(Branch doc, String tagName, int index) {
		return Integer.parseInt(((Element) doc.selectNodes("//*[local-name()='" + tagName + "']").get(index)).getText().trim());
	}
	
	@SuppressWarnings("unchecked")
	public static long getLongValue(Branch doc, String tagName, int index) {
		return Long.parseLong(((Element) doc.selectNodes("//*[local-name()='" + tagName + "']").get(index)).getText().trim());
	}
	
	public static int getIntValue(Branch doc, String tagName) {
		return Integer.parseInt(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
	}
	
	public static long getLongValue(Branch doc, String tagName) {
		return Long.parseLong(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
	}
	
	public static void setTagValue(Branch doc, String tagName, String value) {
		Element elto = (Element) doc.selectSingleNode("//*[local-name()='" + tagName + "']");
		// Replaces the content of the first matching element; with no match elto is null and
		// setText throws NullPointerException.
		elto.setText(value);
	}
}
