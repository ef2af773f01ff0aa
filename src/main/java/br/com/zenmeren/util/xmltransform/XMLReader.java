/*
 * Reads values from a dom4j Branch, either through XPath strings passed to static helpers or, on
 * an instance, through keys that the held Config maps to XPath strings. Every instance lookup
 * resolves the key with config.getProperty and ends in the four-argument buscarValorString. That
 * method selects all matches and returns the text of the one at the requested index, trimmed or
 * not. The Long, Integer and Double variants parse that text and keep null for a missing value.
 * The static by-name helpers match elements by local name anywhere in the document, ignoring
 * namespaces.
 */
package br.com.zenmeren.util.xmltransform;

import br.com.zenmeren.util.config.Config;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Branch;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Classe de leitura de XML para o qual a instancia eh pensada de maneira similar a Config,
 * cada instancia recebe uma Branch (doc, noh, etc) do XML e uma configuracao de chave e valor,
 * e permite recuperar facilmente atraves das chaves o valor contido no XML
 */
public class XMLReader implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(XMLReader.class);

    /**
     * Both fields are fixed at construction; config must be non-null for the key-based methods,
     * which call it without a check.
     */
    private final Config config;
    private final Branch baseBranch;

    public XMLReader(Branch baseBranch, Config config) {
        this.baseBranch = baseBranch;
        this.config = config;
    }

    public static long buscarValorLong(Branch baseNode, String xpath) {
        // The text is trimmed; a missing node gives NumberFormatException from parsing null.
        return Long.parseLong(buscarValorString(baseNode, xpath, true));
    }

    public static double buscarValorDouble(Branch baseNode, String xpath) {
        // A missing node makes Double.parseDouble(null) throw NullPointerException.
        return Double.parseDouble(buscarValorString(baseNode, xpath, true));

    }

    /**
     * Retorna o valor de um elemento a partir de seu nome.
     *
     */
    public static String getStringValue(Branch doc, String tagName, boolean trim) {
        return buscarValorString(doc, "//*[local-name()='" + tagName + "']", trim);
    }

    @SuppressWarnings("unchecked")
    public static String getStringValue(Branch doc, String tagName, int index) {
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");

        // index counts matches in document order; the text is not trimmed, and an index past the
        // end throws IndexOutOfBoundsException.
        return ((Element) lista.get(index)).getText();
    }

    @SuppressWarnings("unchecked")
    public static int getIntValue(Branch doc, String tagName, int index) {
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");

        return Integer.parseInt(((Element) lista.get(index)).getText().trim());
    }

    @SuppressWarnings("unchecked")
    public static long getLongValue(Branch doc, String tagName, int index) {
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");

        return Long.parseLong(((Element) lista.get(index)).getText().trim());
    }

    public static int getIntValue(Branch doc, String tagName) {
        return Integer.parseInt(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
    }

    public static long getLongValue(Branch doc, String tagName) {
        return Long.parseLong(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
    }

    /**
     * Altera o valor de um elemento a partir de seu nome.
     *
     */
    public static void setTagValue(Branch doc, String tagName, String value) {
        // Only the first match is changed; with no match, elto is null and setText throws
        // NullPointerException.
        Element elto = (Element) doc.selectSingleNode("//*[local-name()='" + tagName + "']");

        elto.setText(value);
    }

    public String buscarValorPropriedadeString(String key, boolean trim) {
        return buscarValorString(baseBranch, config.getProperty(key), trim, 0);
    }

    @SuppressWarnings("unchecked")
    public static String buscarValorString(Branch baseNode, String xpath, boolean trim, int index) {

        if (xpath == null) {
            return null;
        }

        // All matches are collected so that the caller's index can choose among them.
        List<Node> nodes = baseNode.selectNodes(xpath);

        // No match gives null, without the warning logged for a null node.
        if (nodes.size() == 0) {
            return null;
        }

        // An index that is negative or not below the match count throws IndexOutOfBoundsException;
        // two matches allow only 0 and 1.
        Node node = nodes.get(index);

        if (node == null) {
            log.warn("Caminho xpath '" + xpath + "' trouxe noh nulo.");
            return null;
        }

        String text = node.getText();

        if ((text != null) && trim) {
            text = text.trim();
        }

        return text;
    }

    public Long buscarValorPropriedadeLong(String key) {
        return buscarValorPropriedadeLong(key, 0);
    }

    public Long buscarValorPropriedadeLong(String key, int indice) {
        String str = buscarValorPropriedadeString(key, true, indice);

        // The text arrives trimmed; non-numeric text such as '12a' throws NumberFormatException.
        return str == null ? null : new Long(str);
    }

    public String buscarValorPropriedadeString(String key, boolean trim, int indice) {
        return buscarValorString(baseBranch, config.getProperty(key), trim, indice);
    }

    public Integer buscarValorPropriedadeInt(String key) {
        return buscarValorPropriedadeInt(key, 0);
    }

    public Integer buscarValorPropriedadeInt(String key, int indice) {
        String str = buscarValorPropriedadeString(key, true, indice);

        return str == null ? null : new Integer(str);
    }

    public Double buscarValorPropriedadeDouble(String key) {
        return buscarValorPropriedadeDouble(key, 0);
    }

    public Double buscarValorPropriedadeDouble(String key, int indice) {
        String str = buscarValorPropriedadeString(key, true, indice);

        return str == null ? null : new Double(str);
    }

    public String buscarValorPropriedadeString(String key) {
        // Always trims and takes the first match.
        return buscarValorString(baseBranch, config.getProperty(key), true);
    }

    public static String buscarValorString(Branch baseNode, String xpath, boolean trim) {
        // Index 0 is the first match in document order.
        return buscarValorString(baseNode, xpath, trim, 0);
    }

    public String getXPath(String key) {
        return config.getProperty(key);
    }

    public Branch getBaseBranch() {
        return baseBranch;
    }

}
