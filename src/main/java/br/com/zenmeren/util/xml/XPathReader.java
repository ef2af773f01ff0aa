/*
 * Evaluates XPath expressions against a W3C DOM node, which is either parsed from an XML string or
 * supplied by the caller. Each lookup key is used directly as the XPath, or, when a Config is
 * present, is first turned into an XPath through that Config. getValor compiles and evaluates the
 * expression on every call. It returns null for a blank path or for a compile or evaluation error,
 * and the typed getters narrow its raw result.
 */
package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.config.Config;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XPathReader {
	
	private static Logger LOGGER = Logger.getLogger(XPathReader.class);
	
    /**
     * Context node for every evaluation; when built from a string, it is the parsed Document.
     */
    private Node node;
    /**
     * Null unless a Config constructor is used; it decides whether keys are config names or raw
     * XPath strings.
     */
    private Config config;
    private XPath xpath;

    public XPathReader(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // nao resolve entidades nem DTDs externos
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder documentBuilder =  documentBuilderFactory.newDocumentBuilder();

        // The parsed Document itself becomes the context node, so relative paths start at the
        // document node.
        node = documentBuilder.parse(new InputSource(new StringReader(xml)));
        
        XPathFactory xpathFactory = XPathFactory.newInstance();
        xpath = xpathFactory.newXPath();
    }

    public XPathReader(Node node, Config config) {
    	// Chains to the Node constructor, which creates xpath, and only then stores the config.
    	this(node);
    	this.config = config;
    }

    public XPathReader(Node node) {
    	this.node = node;
    	
        XPathFactory xpathFactory = XPathFactory.newInstance();
        xpath = xpathFactory.newXPath();
	}

    public XPathReader(Document document, Config config) {
        // A Document is a Node, so this chains to the Node constructor.
        this(document);
    	this.config = config;
    }

    public String getValorString(String key) {
		Object valor = getValor(key, XPathConstants.STRING);
		// STRING evaluation gives the string value of the first match, or an empty string when
		// nothing matches, so null only comes from a blank path or an error.
		return valor != null ? StringUtils.trim(valor.toString()) : null;
    }
    
	public Object getValor(String key, QName qName) {
		String xpathString;
		if(config != null) {
            xpathString = config.getProperty(key, false);
		} else {
			xpathString = key;
		}
		
        LOGGER.trace("XPATH: " + xpathString);
        
        // Blank paths return null without compiling anything.
        if(StringUtils.isNotBlank(xpathString)) {
            try {
				
            	XPathExpression xpathExpression = xpath.compile(xpathString);
            	Object result = xpathExpression.evaluate(node, qName);
            	
            	LOGGER.trace(String.format("key|valor = %s|%s", key, result));
            	return result;
            	
    		} catch (XPathExpressionException e) {
    			// Compile and evaluation errors are printed and reported as null, the same result
    			// as a blank path.
    			e.printStackTrace();
    			return null;
    		}
    	}
		return null;
	}
    
	public Boolean getValorBoolean(String key) {
		Object valor = getValor(key, XPathConstants.BOOLEAN);
		// BOOLEAN evaluation already yields a Boolean, so the toString/valueOf round trip keeps
		// its value; for example, 'count(//item) > 0' gives true when any item exists.
		return valor != null ? Boolean.valueOf(valor.toString()) : null;
	}

	public Node getNode(String key) {
		Object valor = getValor(key, XPathConstants.NODE);
		// NODE evaluation gives the first match in document order, or null when nothing matches.
		return valor != null ? (Node) valor : null;
	}
	
	public NodeList getNodeList(String key) {
		Object valor = getValor(key, XPathConstants.NODESET);
		return  valor != null ? (NodeList) valor : null;
	}
}
