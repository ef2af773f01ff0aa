/*
 * Static helpers for building, searching, editing, parsing and serializing dom4j XML trees.
 * Searches walk all descendants, not just direct children, and match names case-insensitively;
 * removal, first-match lookup and content reads all build on that search. Parsing turns off
 * external entities and external DTD loading, and keeps the encoding from the XML declaration.
 * Most helpers return null or false on null or empty input instead of throwing; a null parent
 * given to the search throws NullElementException.
 */
package br.com.zenmeren.util.xml;

import br.com.zenmeren.annotations.Recursive;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xml.exceptions.NullElementException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Dom4JUtil {
	private static final Logger LOG = Logger.getLogger(Dom4JUtil.class);
	private static final DocumentFactory DOCUMENT_FACTORY = DocumentFactory.getInstance();
	/**
	 * Matches encoding="X" or encoding='X', with optional spaces around '=', and captures X.
	 */
	private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']+)[\"']");
	
	private Dom4JUtil(){}
	
	/**
	 * Returns node even when the add or the text step did nothing.
	 */
	public static Element addElement(Element parent, Element node, String content) {
		addElement(parent, node);
		setText(node, content);
		return node;
	}

	public static Element addElement(Element parent, Element node) {
		if(parent != null && node != null) {
			parent.add(node);
			return node;
		} else {
			return null;
		}
	}

	public static Element setText(Element node, String text) {
		// Empty or null text leaves the node untouched and yields null, so callers cannot tell
		// this case apart from a null node.
		if(node != null && isNotEmpty(text)) {
			node.setText(text);
			return node;
		} else {
			return null;
		}
	}

	private static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	public static boolean removeElement(Element parent, String tagName) {
		// The match may be any descendant in document order, not only a direct child.
		Element elementWillBeRemoved = getElementByName(parent, tagName);

		if(elementWillBeRemoved != null) {
			return parent.remove(elementWillBeRemoved);
		} else {
			return false;
		}
	}

	public static void removeAllElements(Element parent, String tagName) {
		List<Element> elementsWillBeRemoved = getElementsByName(parent, tagName);
		if(elementsWillBeRemoved != null && !elementsWillBeRemoved.isEmpty()) {
			for(Element el : elementsWillBeRemoved) {
				parent.remove(el);
			}
		}
	}

	public static Element createElement(Element parent, String nodeName) {
		return createElement(parent, nodeName, null);
	}

	public static Element createElement(Element parent, String nodeName, String nodeContent) {
		if(parent != null && isNotEmpty(nodeName)) {
			Element node = parent.addElement(nodeName);
			// Null content skips setText; empty content is also skipped, inside setText.
			if(nodeContent != null) {
				setText(node, nodeContent);
			}
			return node;
		} else {
			return null;
		}
	}

	public static Document parseQuietly(String xml) {
		try {
			return parse(xml);
		} catch (DocumentException e) {
			// Logs only the start of the input, cut by Texto.truncar at 100, and returns null so
			// callers must check.
			LOG.error("Falha ao parsear o documento: "+Texto.truncar(xml, 100), e);
			return null;
		}
	}
	
	/**
	 * Efetua parsing do documento 'xml' passado até chegar ao nivel da tagName 'tagName'. 
	 */
	public static Element findTag(String xml, String tagName) throws DocumentException {
		// Returns the first descendant of the root in document order whose name matches, or null;
		// the root itself is never tested.
		List<Element> elementsByName = getElementsByName(Dom4JUtil.parse(xml).getRootElement(), tagName);
		if(!elementsByName.isEmpty()) {
			return elementsByName.get(0);
		}
		
		return null;
	}
	
	public static List<Element> findTags(String xml, String tagName) throws DocumentException {
		return getElementsByName(Dom4JUtil.parse(xml).getRootElement(), tagName);
	}

	@Nullable
	public static Element getElementByName(Element parent, String tagName) {
		List<Element> elementsByName = getElementsByName(parent, tagName, null);
		
		if(elementsByName != null && !elementsByName.isEmpty()) {
			return elementsByName.get(0);
		} else {
			return null;
		}
	}

	public static List<Element> getElementsByName(Element parent, String tagName) {
		return getElementsByName(parent, tagName, null);
	}

	@Recursive
	private static List<Element> getElementsByName(Element parent, String tagName, List<Element> elementList) {
		if(elementList == null) {
			elementList = new ArrayList<Element>();
		}
		
		if(parent == null) {
			throw new NullElementException(String.format("Campo '%s' não encontrado", tagName));
		}
		
		// Pre-order walk: each child is tested, then its subtree is searched, all into the one
		// shared list, so matches keep document order.
		Iterator<Element> i = parent.elementIterator();
		
		while(i.hasNext()) {
			Element current = i.next();
			if(current.getName().equalsIgnoreCase(tagName)) {
				elementList.add(current);
			}
			getElementsByName(current, tagName, elementList);
		}
		
		return elementList;
	}

	public static String replaceTags(String tagToBeReplaced, String newTagContent, String xml) {
		try {
			Document doc = parse(xml);
			Document newTagDoc = parse(newTagContent);
			
			Element root = doc.getRootElement();
			
			// Only a direct child of the root is looked up; a deeper match is ignored and the
			// input is returned unchanged.
			Element oldTag = root.element(tagToBeReplaced);
			if (oldTag == null) {
				return xml;
			}
			
			// The old tag's attributes are carried over to the replacement root element.
			List<Attribute> attributes = oldTag.attributes();
			
			oldTag.detach();
			root.remove(oldTag);
			
			Element newTag = newTagDoc.getRootElement();
			newTag.setAttributes(attributes);
			// The new element is appended as the root's last child, not put where the old one was.
			root.add(newTag);
			
			String result = doc.asXML();
			// Removes empty default namespace declarations from the serialized output.
			result = result.replaceAll(" xmlns=\"\"", "");
			
			return result;
		} catch (DocumentException e) {
			LOG.error("Falha ao realizar algum parse de XML: ", e);
			return xml;
		}
	}

	public static Document parse(String xml) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External general and parameter entities and external DTD loading are disabled before
			// any read.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException("Falha ao configurar o parser de XML", e);
		}
		String encoding = encodingDeclarado(xml);
		InputSource source = new InputSource(new StringReader(xml));
		// The declared encoding is recorded on the source; the text is already decoded characters,
		// so it only serves as the encoding name.
		source.setEncoding(encoding);
		Document result = reader.read(source);
		// If the parsed document carries no encoding, the declared one is set on it, which may
		// still be null.
		if (result.getXMLEncoding() == null) {
			result.setXMLEncoding(encoding);
		}
		return result;
	}

	private static String encodingDeclarado(String xml) {
		// Example: `<?xml version="1.0" encoding="UTF-8"?><a/>` gives "UTF-8". With no
		// declaration, no closing "?>" or no encoding attribute, the result is null.
		String texto = xml.trim();
		if (texto.startsWith("<?xml")) {
			int fim = texto.indexOf("?>");
			if (fim > 0) {
				Matcher m = ENCODING.matcher(texto.substring(0, fim));
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		return null;
	}

	public static Document createDocument(String rootName) throws DocumentException {
		// A null, empty or whitespace-only name is rejected before any document is built.
		if (StringUtils.isBlank(rootName)) {
			throw new DocumentException("O nome da tag raiz nao pode ser nula e nem vazia");
		}

		Document document = DOCUMENT_FACTORY.createDocument();
		Element root = DOCUMENT_FACTORY.createElement(rootName);
		document.setRootElement(root);
		return document;
	}
	
	/**
	 * @param element Elemento do dom4j
	 * @return Trecho do XML do elemento (sem quebras de linhas). 
	 * @throws IOException
	 */
	public static String asXMLCompactFormat(Element element) throws IOException {
        StringWriter stringWriter = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(stringWriter, OutputFormat.createCompactFormat());
        xmlWriter.write(element);
        // Flush so the writer's buffered output reaches the StringWriter before it is read.
        xmlWriter.flush();
        return stringWriter.toString();
	}

	/**
	 * Obtem o valor de um elemento dentro de um elemento principal.
	 * Este metodo e util para facilitar a obtencao de dados de elementos filhos.
	 * 
	 * @param element Elemento principal que contem o elemento a ser localizado pelo nome
	 * @param tagName Nome do elemento (deve ser passado somente o nome do elemento)
	 * @return Texto do elemento encontrado, "" caso nao seja encontrado
	 */
	public static String getElementContent(Element element, String tagName) {
		// Throws NullElementException when element is null; a missing tag gives "" and a found one
		// gives its trimmed text.
		Element elementoExtraido = getElementByName(element, tagName);

		if (elementoExtraido != null) {
			return elementoExtraido.getText().trim();
		}
		return "";
	}
}
