package br.com.zenmeren.util.xmltransform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * Utility class para transformar XML em Map.
 */
public class MapXMLTransform {

    private static final Logger LOGGER = Logger.getLogger(MapXMLTransform.class);

    private MapXMLTransform() {
    }

	/**
	 * Método que transforma o Document XML em um Map, que representa
	 * um structured data
	 * Ocorrencias de atributos em uma tag serão agrupadas em uma chave
	 * do Map representado como "atributos".
	 *
	 * @param doc Document
	 * @param discardNamespace Indica se deve descartar namespaces
	 * @return Map
	 * 
	 */
    public static Map<String, Object> parseDocumentToMap(Document doc, boolean discardNamespace) {
        return parseElementToMap(doc.getRootElement(), discardNamespace);
    }


	/**
	 * Parse XML para Map.
	 *
	 * @param doc Document
	 * @return Map
	 */
    public static Map<String, Object> parseDocumentToMap(Document doc) {
        return parseDocumentToMap(doc, false);
    }

	/**
	 *
	 * @param f File
	 * @param discardNamespace Indica se deve descartar namespaces
	 * @return Map
	 */
    public static Map<String, Object> parseDocumentToMap(File f, boolean discardNamespace) {

        // Returns null when the file cannot be read or parsed; the failure is only logged.
        Map<String, Object> mapaRetorno = null;

        try {
            mapaRetorno = parseDocumentToMap(XMLParseUtil.dom4jParseDocument(f), discardNamespace);
        } catch (IOException | DocumentException ex) {
            LOGGER.error("Falha ao parsear o arquivo", ex);
        }

        return mapaRetorno;
    }

	/**
	 *
	 * @param f File
	 * @return Map
	 */
    public static Map<String, Object> parseDocumentToMap(File f) {
        return parseDocumentToMap(f, false);
    }

	/**
	 *
	 * @param documentContent String
	 * @param discardNamespace Indica se deve descartar namespaces
	 * @return Map
	 */
    public static Map<String, Object> parseDocumentToMap(String documentContent, boolean discardNamespace) {

        // Returns null when the text cannot be parsed; the failure is only logged.
        Map<String, Object> mapaRetorno = null;

        try {
            mapaRetorno =
                    parseDocumentToMap(XMLParseUtil.dom4jParseDocument(documentContent), discardNamespace);
        } catch (DocumentException ex) {
            LOGGER.error("Falha ao parsear o documento", ex);
        }

        return mapaRetorno;
    }

	/**
	 *
	 * @param documentContent String
	 * @return Map
	 */
    public static Map<String, Object> parseDocumentToMap(String documentContent) {
        return parseDocumentToMap(documentContent, false);
    }

	/**
	 *
	 * @param elementContent String
	 * @param discardNamespace	Indica se deve descartar namespaces
	 * @return Map
	 */
    public static Map<String, Object> parseElementToMap(String elementContent, boolean discardNamespace) {
        Element elto = XMLParseUtil.dom4jParseElement(elementContent);

        return parseElementToMap(elto, discardNamespace);
    }

	/**
	 *
	 * @param elementContent String
	 * @return Map
	 */
    public static Map<String, Object> parseElementToMap(String elementContent) {
        return parseElementToMap(elementContent, false);
    }

	/**
	 *
	 * @param f File
	 * @param discardNamespace Indica se deve descartar namespaces
	 * @return Map
	 * @throws SAXException SAXException
	 * @throws IOException IOException
	 */
    public static Map<String, Object> parseElementToMap(File f, boolean discardNamespace) throws SAXException, IOException {
        return parseElementToMap(XMLParseUtil.dom4jParseElement(f), discardNamespace);
    }

    /**
     * Método recursivo que transforma o elemento XML em um Map, que representa
     * um structured data.
     * Ocorrencias de atributos em uma tag serão agrupadas em uma chave
     * do Map representado como "atributos".
     *
     * @param eltoPai Element que representa formalmente uma tag no XML
     * @param discardNamespace Indica se deve descartar namespaces
     * @return Map
     * @see Element
     */
    public static Map<String, Object> parseElementToMap(Element eltoPai, boolean discardNamespace) {
        // Each child name maps to a List of its occurrences in document order: a nested Map for a
        // child that has elements, its text otherwise. Example: <a x="1"><b>1</b><b>2</b></a>
        // gives {b=["1","2"], atributos={x="1"}}.
        Map<String, Object> map = new HashMap<>();

        // itera sobre os filhos do elemento
        Iterator<Element> criancas = eltoPai.elementIterator();

        while (criancas.hasNext()) {
            Element crianca = criancas.next();

            List<Object> valueList = (List<Object>) map.get(crianca.getName());
            if (valueList == null) {
                valueList = new ArrayList<>();
            }

            Object val = null;
            // A child that has child elements becomes a nested map, and any text mixed in beside
            // those elements is not kept.
            if (crianca.elementIterator()
                       .hasNext()) {
                val = parseElementToMap(crianca, discardNamespace);
                valueList.add(val);
            }
            else {
                // se o noh nao possui elementos filhos, considere-o texto
                val = crianca.getText();
                valueList.add(val);
            }

            String key = discardNamespace ? removeNamespace(crianca.getName()) : crianca.getName();
            map.put(key, valueList);
        }

        // trata os atributos do elemento corrente
        Iterator<Attribute> atributos = eltoPai.attributeIterator();
        // novo HashMap para agrupar todos os atributos
        // no nivel da tag corrente
        Map<String, String> attributeMap = new HashMap<>();
        // This entry is put after the children are stored, so a child element named "atributos" is
        // replaced by it. The map keeps the reference, so attributes added below still appear.
        map.put("atributos", attributeMap);

        while (atributos.hasNext()) {
            Attribute att = atributos.next();
            attributeMap.put(att.getName(), att.getValue());
        }

        return map;
    }

	/**
	 *
	 * @param eltoPai Element que representa formalmente uma tag no XML
	 * @return Map
	 */
    public static Map<String, Object> parseElementToMap(Element eltoPai) {
        return parseElementToMap(eltoPai, false);
    }

    /**
     * Keeps only what follows the first colon: "ns:tag" gives "tag", and a name with no colon is
     * returned unchanged.
     */
    private static String removeNamespace(String tag) {
        if (tag == null) {
            return null;
        }

        int index = tag.indexOf(":");
        // possui symbol namespace
        if ((index >= 0) && (tag.length() >= index)) {
            return tag.substring(index + 1);
        }

        return tag;
    }
}
