/*
 * Turns XML from a dom4j Document, a File, a string or an Element into nested HashMaps. Every
 * overload parses through XMLParseUtil and ends in the recursive Element version, which maps each
 * child name to a list of values and stores the element's attributes under "atributos". The File
 * and String document overloads catch their exceptions, print them and return null, while the File
 * element overload lets them propagate.
 */
package br.com.zenmeren.util.xmltransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class MapXMLTransform {

	private MapXMLTransform() {
	}
	
	public static Map<String, Object> parseDocumentToMap(Document doc,
			boolean discardNamespace) {
		
		// Only the root's children and attributes appear in the result; the root's own name is not
		// a key.
		return parseElementToMap(doc.getRootElement(), discardNamespace);
	}
	
	public static Map<String, Object> parseDocumentToMap(Document doc) {
		
		return parseDocumentToMap(doc, false);
	}
	
	public static Map<String, Object> parseDocumentToMap(File f,
			boolean discardNamespace) {
		
		// Stays null when a caught exception occurs, so callers get null instead of an exception.
		Map<String, Object> mapaRetorno = null;
		try {
			mapaRetorno = parseDocumentToMap(XMLParseUtil
					.dom4jParseDocument(f), discardNamespace);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (DocumentException ex) {
			ex.printStackTrace();
		}
		
		return mapaRetorno;
	}
	
	public static Map<String, Object> parseDocumentToMap(File f) {
		
		return parseDocumentToMap(f, false);
	}
	
	public static Map<String, Object> parseDocumentToMap(String documentContent,
			boolean discardNamespace) {
		
		Map<String, Object> mapaRetorno = null;
		try {
			mapaRetorno = parseDocumentToMap(XMLParseUtil
					.dom4jParseDocument(documentContent), discardNamespace);
		} catch (DocumentException ex) {
			ex.printStackTrace();
		}
		
		return mapaRetorno;
	}
	
	public static Map<String, Object> parseDocumentToMap(String documentContent) {
		
		return parseDocumentToMap(documentContent, false);
	}
	
	public static Map<String, Object> parseElementToMap(String elementContent,
			boolean discardNamespace) {
		
		// On a parse failure dom4jParseElement returns null, and the Element overload then throws
		// NullPointerException when it asks that null for its children.
		Element elto = XMLParseUtil.dom4jParseElement(elementContent);
		
		return parseElementToMap(elto, discardNamespace);
	}
	
	public static Map<String, Object> parseElementToMap(String elementContent) {
		
		return parseElementToMap(elementContent, false);
	}
	
	public static Map<String, Object> parseElementToMap(File f,
			boolean discardNamespace) throws ParserConfigurationException,
			SAXException, IOException {
		
		Map<String, Object> mapaRetorno = parseElementToMap(XMLParseUtil
				.dom4jParseElement(f), discardNamespace);
		
		return mapaRetorno;
	}
	
	/**
	 * Metodo responsavel por parsear o XML e colocar todos os valores em um Map.
	 * 
	 * @param eltoPai Elemento contendo o XML a ser parseado
	 * @return Map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> parseElementToMap(Element eltoPai,
			boolean discardNamespace) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		Iterator<Element> criancas = eltoPai.elementIterator();
		while(criancas.hasNext()) {
			Element crianca = criancas.next();
			// Fetches the list already stored under this child's name, so repeated siblings such
			// as two x elements add to one list in document order.
			List<Object> valueList = (List<Object>) map.get(crianca.getName());
			if(valueList == null) {
				valueList = new ArrayList<Object>();
			}
			// A child with element children becomes a nested map with its own atributos entry; a
			// leaf contributes only its text, so its attributes are not kept. Example: <p
			// a="1"><x>1</x><x>2</x><y><z>3</z></y></p> gives {x=[1, 2], y=[{z=[3],
			// atributos={}}], atributos={a=1}}.
			if(crianca.elementIterator().hasNext()) {
				valueList.add(parseElementToMap(crianca, discardNamespace));
			} else {
				valueList.add(crianca.getText());
			}
			
			String key = discardNamespace ? removeNamespace(crianca.getName()) : crianca.getName();
			
			map.put(key, valueList);
		}
		Iterator<Attribute> atributos = eltoPai.attributeIterator();
		Map<String, String> attributeMap = new HashMap<String, String>();
		// Put after the child loop, so a child element named atributos is replaced by this map; an
		// element without attributes still gets an empty one.
		map.put("atributos", attributeMap);
		while(atributos.hasNext()) {
			Attribute att = atributos.next();
			attributeMap.put(att.getName(), att.getValue());
		}
		
		return map;
	}
	
	public static Map<String, Object> parseElementToMap(Element eltoPai) {
		
		return parseElementToMap(eltoPai, false);
	}
	
	private static String removeNamespace(String tag) {
		
		if(tag == null) return null;
		
		// Cuts at the first colon only: ns:item becomes item, a:b:c becomes b:c, and a name
		// without a colon comes back unchanged.
		int index = tag.indexOf(":");
		
		if(index >= 0 && tag.length() >= index) {
			return tag.substring(index + 1);
		} else {
			return tag;
		}
	}
}
