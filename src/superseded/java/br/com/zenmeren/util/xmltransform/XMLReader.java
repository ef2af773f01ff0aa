/*
 * Reads values from one dom4j branch through XPath expressions looked up by key in a Config. Each
 * instance method gets the expression from config.getProperty and evaluates it on baseBranch
 * through the static buscarValorString, which takes the match at a given index and can trim it.
 * The Long, Integer and Double variants convert that text and return null when there is no value.
 * The static helpers work on any branch without the config.
 */
package br.com.zenmeren.util.xmltransform;

import br.com.zenmeren.util.config.Config;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;

public class XMLReader implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Both are set once in the constructor; every instance lookup resolves keys through config and
	 * evaluates against baseBranch.
	 */
	private final Config config;
	private final Branch baseBranch;
	
	public XMLReader(Branch baseBranch, Config config) {
		this.baseBranch = baseBranch;
		this.config = config;
	}
	
	public String buscarValorPropriedadeString(String key, boolean trim, int indice) {
		
		return buscarValorString(baseBranch, config.getProperty(key), trim, indice);
	}
	
	public Long buscarValorPropriedadeLong(String key, int indice) {
		
		String str = buscarValorPropriedadeString(key, true, indice);
		
		// Null when the expression is null or has too few matches; otherwise the trimmed text is
		// converted, and non-numeric text throws NumberFormatException.
		return str == null ? null : new Long(str);
	}
	
	public Integer buscarValorPropriedadeInt(String key, int indice) {
		
		String str = buscarValorPropriedadeString(key, true, indice);
		
		return str == null ? null : new Integer(str);
	}
	
	public Double buscarValorPropriedadeDouble(String key, int indice) {
		
		String str = buscarValorPropriedadeString(key, true, indice);
		
		return str == null ? null : new Double(str);
	}
	
	public String buscarValorPropriedadeString(String key, boolean trim) {
		
		// Same as the indexed form with index 0, the first match.
		return buscarValorString(baseBranch, config.getProperty(key), trim, 0);
	}
	
	public Long buscarValorPropriedadeLong(String key) {
		
		return buscarValorPropriedadeLong(key, 0);
	}
	
	public Integer buscarValorPropriedadeInt(String key) {
		
		return buscarValorPropriedadeInt(key, 0);
	}
	
	public Double buscarValorPropriedadeDouble(String key) {
		
		return buscarValorPropriedadeDouble(key, 0);
	}
	
	public String buscarValorPropriedadeString(String key) {
		
		// This key-only form always trims.
		return buscarValorString(baseBranch, config.getProperty(key), true);
	}
	
	private static final Logger log = Logger.getLogger(XMLReader.class);
	
	public static String buscarValorString(Branch baseNode, String xpath, boolean trim) {
		
		return buscarValorString(baseNode, xpath, trim, 0);
	}
	
    @SuppressWarnings("unchecked")
    public static String buscarValorString(Branch baseNode, String xpath, boolean trim, int index) {

        if(xpath == null) {
            return null;
        }

        // The whole expression is evaluated and one result is picked by position, so index 1 over
        // matches [a, b, c] returns the text of b.
        List<Node> nodes = baseNode.selectNodes(xpath);

        // Sem no na posicao pedida: nao ha valor
        if(nodes.size() <= index) {
            // Two matches with index 2 end here with null; a negative index passes the check and
            // get throws.
            return null;
        }

        Node node = nodes.get(index);
        if(node == null) {
            log.warn("Caminho xpath '" + xpath + "' trouxe noh nulo.");
            return null;
        }

        String text = node.getText();

        return text != null && trim ? text.trim() : text;
    }

	public static long buscarValorLong(Branch baseNode, String xpath) {
		
		// A null from buscarValorString reaches parseLong and throws NumberFormatException.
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
		// An index past the last match throws IndexOutOfBoundsException here, unlike the indexed
		// instance methods, which return null.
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
		// With no match elto is null and setText throws NullPointerException.
		elto.setText(value);
	}
	
	public String getXPath(String key) {
		
		// Returns the expression stored for key without evaluating it.
		return config.getProperty(key);
	}
	
	public Branch getBaseBranch() {
		return baseBranch;
	}
}
