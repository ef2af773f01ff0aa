/*
 * Static dom4j helpers that turn XML or HTML text, files and W3C DOM trees into dom4j documents
 * and read or change element values by XPath or by local name. They also inspect raw XML text with
 * regexes: first tag, root name, and wrapping in a new root. Finally, they check whether bytes, or
 * entries inside ZIP, RAR or 7z archives, hold well-formed XML. Every byte and archive check
 * funnels into isWellFormedXml, which relies on getNomeTagRaiz and the root-tag pattern compiled
 * once at class load. Parsing a File reads it with readFile and then goes through the String
 * parser, so both paths share the same reader features.
 */
package br.com.zenmeren.util.xmltransform;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility class com utilidades relacionada a manipulação de XMLs
 */
public final class XMLParseUtil {

    private static final Logger LOG = Logger.getLogger(XMLParseUtil.class);
    /**
     * Matches whole names ending in '.xml' in any letter case, e.g. 'nota.XML'; it is handed to
     * the archive readers together with the archive bytes.
     */
    private static final String REGEX_XML = ".*\\.[xX][mM][lL]";
    /**
     * A single whitespace character; encloseInTag uses its first match to cut the tag name off the
     * attributes.
     */
    private static Pattern patternBranco = Pattern.compile("([ \\t\\r\\n])");
    /**
     * Compiled once from retornarPatternTagRaiz and shared by every call to getNomeTagRaiz.
     */
    private static Pattern patternTagRaiz = Pattern.compile(retornarPatternTagRaiz());

    private XMLParseUtil() {
    }

    public static Document dom4jParseDocument(File f) throws FileNotFoundException, IOException, DocumentException {
        // The whole file is read into memory as text before parsing.
        String docContent = readFile(f);
        return dom4jParseDocument(docContent);
    }

    public static Document dom4jParseDocument(String docContent) throws DocumentException {
        SAXReader reader = new SAXReader();
        try {
            // nao resolve entidades nem DTDs externos
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // Feature errors are rethrown as DocumentException, so callers handle a single
            // exception type.
            throw new DocumentException(e.getMessage(), e);
        }
        return reader.read(new StringReader(docContent));
    }

    private static String readFile(File f) throws FileNotFoundException, IOException {
        // The buffer is sized from the file length cast to int, so the file must fit in one array;
        // IOUtils.read fills it until it is full or the stream ends.
        byte[] b = new byte[(int) f.length()];

        try (FileInputStream fis = new FileInputStream(f)) {
            IOUtils.read(fis, b);
        }

        // Bytes are decoded with the platform default charset, not with any encoding declared
        // inside the XML.
        return new String(b);
    }

    /**
     * Converte um objeto do tipo {@link org.dom4j.Document} para um objeto do tipo {@link org.w3c.dom.Document}
     *
     * @param doc Document
     * @return Document
     * @throws ParserConfigurationException ParserConfigurationException
     * @throws SAXException                 SAXException
     * @throws IOException                  IOException
     */
    public static org.w3c.dom.Document converterW3C(Document doc) throws ParserConfigurationException,
            SAXException,
            IOException {
        // Conversion goes through text: the dom4j tree is serialized and parsed again by DOMUtil,
        // which builds a new W3C tree.
        String string = doc.asXML();
        return DOMUtil.parse(string);
    }

    /**
     * Parse Html.
     *
     * @param input InputStream
     * @return Document
     * @throws SAXException SAXException
     * @throws IOException  IOException
     */
    public static Document dom4jParseHtml(InputStream input) throws SAXException, IOException {
        // NekoHTML builds a W3C DOM from the HTML, and DOMReader then converts that DOM into a
        // dom4j tree.
        DOMParser parser = new DOMParser();
        InputSource src = new InputSource(input);
        parser.parse(src);
        return dom4jParseDocument(parser.getDocument());
    }

    /**
     * Parse um objecto do tipo {@link org.w3c.dom.Document}.
     *
     * @param doc org.w3c.dom.Document
     * @return Document
     */
    public static Document dom4jParseDocument(org.w3c.dom.Document doc) {
        return new DOMReader().read(doc);
    }

    /**
     * Parse Html.
     *
     * @param html String
     * @return Document
     * @throws SAXException SAXException
     * @throws IOException  IOException
     */
    public static Document dom4jParseHtml(String html) throws SAXException, IOException {
        DOMParser parser = new DOMParser();
        parser.parse(html);
        return dom4jParseDocument(parser.getDocument());
    }

    /**
     * @param f File
     * @return Element
     * @throws SAXException SAXException
     * @throws IOException  IOException
     */
    public static Element dom4jParseElement(File f) throws SAXException, IOException {
        return new DOMReader().read(DOMUtil.parse(f)).getRootElement();
    }

    /**
     * Parse um elemento do tipo String.
     *
     * @param elementContent String
     * @return Element
     */
    public static Element dom4jParseElement(String elementContent) {
        try {
            return new DOMReader().read(DOMUtil.parse(elementContent)).getRootElement();
        } catch (Exception ex) {
            LOG.error("Falha ao parsear o XML", ex);
            return null;
        }
    }

    /**
     * Retorna todo o texto de todos os noh descendentes.
     *
     * @param node Node
     * @return String
     */
    public static String getAllText(Node node) {
        // descendant::text() selects every text node below node in document order; for example,
        // <a>x<b>y</b></a> gives x and y.
        List<Text> lista = node.selectNodes("descendant::text()");

        // With no text nodes the result is an empty string, never null.
        if ((lista == null) || (lista.isEmpty())) {
            return "";
        }

        StringBuffer sb = new StringBuffer(256);
        sb.append(lista.get(0)
                       .getText());

        // Nodes are joined with one space, so the example above becomes 'x y'; any whitespace-only
        // text nodes in the tree are joined too.
        for (int i = 1; i < lista.size(); i++) {
            Text t = lista.get(i);
            sb.append(" ")
              .append(t.getText());
        }

        return sb.toString();
    }

    public static long buscarValorLong(Branch baseNode, String xpath) {
        // The text is trimmed; if no node matches, buscarValorString returns null and
        // Long.parseLong throws NumberFormatException.
        return Long.parseLong(buscarValorString(baseNode, xpath, true));
    }

    public static String buscarValorString(Branch baseNode, String xpath, boolean trim) {
        if (xpath == null) {
            return null;
        }

        // selectSingleNode returns the first matching node in document order.
        Node node = baseNode.selectSingleNode(xpath);

        if (node == null) {
            // A path that matches nothing is logged as a warning and yields null rather than an
            // exception.
            LOG.warn("Caminho xpath '" + xpath + "' trouxe noh nulo.");
            return null;
        }

        String text = node.getText();

        // Trimming applies only to non-null text.
        if ((text != null) && trim) {
            text = text.trim();
        }

        return text;
    }

    public static double buscarValorDouble(Branch baseNode, String xpath) {
        // The text is trimmed; if no node matches, Double.parseDouble(null) throws
        // NullPointerException.
        return Double.parseDouble(buscarValorString(baseNode, xpath, true));
    }

    /**
     * Retorna o valor de um elemento a partir de seu nome.
     *
     * @param doc     Branch
     * @param tagName String
     * @param trim    boolean
     * @return String
     */
    public static String getStringValue(Branch doc, String tagName, boolean trim) {
        // local-name() ignores namespace prefixes and // searches from the document root, so the
        // first element with that name anywhere wins; tagName is placed inside a single-quoted
        // XPath literal.
        return buscarValorString(doc, "//*[local-name()='" + tagName + "']", trim);
    }

    public static String getStringValue(Branch doc, String tagName, int index) {
        // index picks among all matches in document order; an index past the last match throws
        // IndexOutOfBoundsException, and the text is returned untrimmed.
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");
        return ((Element) lista.get(index)).getText();
    }

    public static int getIntValue(Branch doc, String tagName, int index) {
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");
        // The text is trimmed before parsing; non-numeric text throws NumberFormatException.
        return Integer.parseInt(((Element) lista.get(index)).getText()
                                                            .trim());
    }

    public static long getLongValue(Branch doc, String tagName, int index) {
        List<Node> lista = doc.selectNodes("//*[local-name()='" + tagName + "']");
        return Long.parseLong(((Element) lista.get(index)).getText()
                                                          .trim());
    }

    public static int getIntValue(Branch doc, String tagName) {
        // Uses the first match, trimmed; a missing element gives NumberFormatException from
        // parsing null.
        return Integer.parseInt(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
    }

    public static long getLongValue(Branch doc, String tagName) {
        return Long.parseLong(buscarValorString(doc, "//*[local-name()='" + tagName + "']", true));
    }

    /**
     * Altera o valor de um elemento a partir de seu nome.
     *
     * @param doc     Branch
     * @param tagName String
     * @param value   String
     */
    public static void setTagValue(Branch doc, String tagName, String value) {
        // Only the first element with that local name is changed; if none exists, elto is null and
        // setText throws NullPointerException.
        Element elto = (Element) doc.selectSingleNode("//*[local-name()='" + tagName + "']");

        // setText replaces the element's existing content with value.
        elto.setText(value);
    }

    public static String buscarConteudoPrimeiraTag(String xml, String nomeTag) {
        String tag = buscarPrimeiraTag(xml, nomeTag);

        if (StringUtils.isBlank(tag)) {
            return null;
        }

        // Keeps what lies between the first '>' and the last '<' of the span; for example, '<a
        // x="1">oi</a>' gives 'oi'.
        return tag.substring(tag.indexOf('>') + 1, tag.lastIndexOf('<'));
    }

    public static String buscarPrimeiraTag(String xml, String nomeTag) {
        // nomeTag goes into the regex as given; the opening tag may have spaces after '<' and any
        // attributes before '>'.
        Pattern p = Pattern.compile("<[ ]*" + nomeTag + "[^>]*>");
        Matcher m = p.matcher(xml);

        if (!m.find()) {
            return null;
        }

        int s = m.start();
        p = Pattern.compile("</[ ]*" + nomeTag + "[^>]*>");
        m = p.matcher(xml);

        if (!m.find()) {
            return null;
        }

        int e = m.end();
        // Spans from the start of the first opening tag to the end of the first closing tag; for
        // example, '<r><a>1</a><a>2</a></r>' with nomeTag 'a' gives '<a>1</a>'.
        return xml.substring(s, e);
    }

    /**
     * Encerra o valor de um XML em uma nova tag raiz
     *
     * @param xml                   Valor a ser encerrado
     * @param definicaoNovaTagRaiz  Definição da nova tag raiz (e atributos)
     * @return                      O valor encerrado em uma nova tag raiz
     */
    public static String encloseInTag(String xml, String definicaoNovaTagRaiz) {

        // A blank definition leaves xml unchanged.
        if (StringUtils.isBlank(definicaoNovaTagRaiz)) {
            return xml;
        }

        definicaoNovaTagRaiz = definicaoNovaTagRaiz.trim();

        // The definition may be given with or without its angle brackets; '<env x="1">' and 'env
        // x="1"' both reduce to 'env x="1"'.
        if (definicaoNovaTagRaiz.charAt(0) == '<') {
            definicaoNovaTagRaiz = definicaoNovaTagRaiz.substring(1);
        }

        if (definicaoNovaTagRaiz.charAt(definicaoNovaTagRaiz.length() - 1) == '>') {
            definicaoNovaTagRaiz = definicaoNovaTagRaiz.substring(0, definicaoNovaTagRaiz.length() - 1);
        }

        String raizAntiga = getNomeTagRaiz(xml);
        StringBuilder sb = new StringBuilder(xml);
        // The new opening tag goes right before the old root's '<', so any XML declaration stays
        // in front of it.
        int i = sb.indexOf("<" + raizAntiga);

        sb.insert(i, "<" + definicaoNovaTagRaiz + ">");

        Matcher m = patternBranco.matcher(definicaoNovaTagRaiz);
        String nomeNovaTag;

        // The closing tag uses only the name, which is the text before the first whitespace; 'env
        // x="1"' closes as '</env>'.
        if (m.find()) {
            nomeNovaTag = definicaoNovaTagRaiz.substring(0, m.start());
        } else {
            nomeNovaTag = definicaoNovaTagRaiz;
        }

        // The closing tag is appended at the very end of the string, after any trailing text;
        // '<a>1</a>\n' wrapped with '<env x="1">' becomes '<env x="1"><a>1</a>\n</env>'.
        sb.append("</")
          .append(nomeNovaTag)
          .append(">");

        return sb.toString();
    }

    public static String getNomeTagRaiz(String xml) {
        Matcher m = patternTagRaiz.matcher(xml);

        // Without a match the result is null; the pattern needs a whitespace character somewhere
        // after the root's '<', so text with no whitespace at all also yields null.
        if (!m.find()) {
            return null;
        }

        // Group 4 holds the root name; for example, '<?xml version="1.0"?>\n<nota id="1">' gives
        // 'nota'.
        String raiz = m.group(4);

        // tratar comentário na primeira linha
        if (raiz.charAt(0) == '!') {
            // substitui o comentário por vazio
            raiz = raiz.replaceAll("\\![ \\r\\n\\t]*(--.*--[ \\r\\n\\t]*)\\>\\<", "");
        }

        return raiz;
    }

    public static boolean isXml(byte[] bytes, String codificacao, boolean naoHtml) {
        try {
            // Arquivo decodes the bytes with the given encoding before the text check; any
            // exception, including a decoding failure, counts as not XML.
            String strcontent = Arquivo.lerBytesUnicodeAware(bytes, codificacao);

            return isWellFormedXml(strcontent, naoHtml);
        } catch (Exception e2) {
            return false;
        }
    }

    public static boolean isWellFormedXml(String content, boolean naoHtml) {
        try {
            // Blank content is never treated as XML.
            if (StringUtils.isBlank(content)) {
                return false;
            }

            if (naoHtml) {
                // se a tag raiz for "html" então não é XML
                String tagRaiz = getNomeTagRaiz(content);

                // With naoHtml set, content is rejected before parsing if its root is named html
                // in any letter case or if no root name is found.
                if ((tagRaiz == null) || tagRaiz.equalsIgnoreCase("html")) {
                    return false;
                }
            }

            // Well-formedness is decided only by whether DOMUtil.parse succeeds; the parsed result
            // is discarded.
            DOMUtil.parse(content);

            return true;
        } catch (SAXException e) {
            // não é XML parseável
            return false;
        } catch (RuntimeException e) {
            // Runtime failures are logged by message only and reported as false.
            LOG.error(e.getMessage());
            return false;
        }
    }

    public static boolean isZipComXml(byte[] bytes, String codificacao, boolean naoHtml) {
        try {
            // Entries are selected with REGEX_XML and read with the given encoding; any exception
            // while reading the archive means false.
            Map<String, byte[]> map = ArquivoCompress.unzipMultiplo(new ByteArrayInputStream(bytes),
                    REGEX_XML,
                    codificacao);

            return contemAoMenosUmXml(map, codificacao, naoHtml);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean contemAoMenosUmXml(Map<String, byte[]> map, String codificacao, boolean naoHtml) {

        // An archive that yields no selected entries is not XML.
        if ((map == null) || (map.size() == 0)) {
            return false;
        }

        for (Map.Entry<String, byte[]> entry : map.entrySet()) {
            try {
                // Returns true at the first entry that parses; an unknown charset name throws
                // here, and that entry is skipped.
                if (isWellFormedXml(new String(entry.getValue(), codificacao), naoHtml)) {
                    return true;
                }
            } catch (Exception e) {
                continue;
            }
        }

        return false;
    }

    public static boolean isRarComXml(byte[] bytes, String codificacao, boolean naoHtml) {
        try {
            // Null bytes return false before the archive is read.
            if (bytes != null) {
                Map<String, byte[]> map = ArquivoCompress.unrarMultiplo(bytes, REGEX_XML);

                return contemAoMenosUmXml(map, codificacao, naoHtml);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean is7ZipComXml(byte[] bytes, String codificacao, boolean naoHtml) {
        try {
            // Same flow as the RAR check, using the 7z reader instead.
            if (bytes != null) {
                Map<String, byte[]> map = ArquivoCompress.decompress7Zip(bytes, REGEX_XML, true);

                return contemAoMenosUmXml(map, codificacao, naoHtml);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cria o pattern para capturar a tag raiz, caso houver ignora a tag XML.
     * 1 - Tag XML
     * 2 - Espaçamento
     * 3 - '<'
     * 4 - Nome da tag
     * 5 - Restante até o primeiro espaço
     * 6 - Espaço que encerra a tag (' ', '\r', '\n', '\t')
     *
     * @return String
     */
    private static String retornarPatternTagRaiz() {
        StringBuilder sb = new StringBuilder();

        // Optional XML declaration; [^\?]* means it cannot contain '?' before its closing '?>'.
        sb.append("(<\\?[^\\?]*\\?>)?");
        sb.append("([ \\t\\r\\n]*)");
        sb.append("(<)");
        // Root name: one or more characters that are neither whitespace nor '>'.
        sb.append("([^ \\r\\n\\t>]+)");
        // Everything up to the first whitespace, e.g. '>' in '<nota>\n'.
        sb.append("([^ \\r\\n\\t]*)");
        // A required whitespace character ends the match.
        sb.append("([ \\r\\n\\t])");

        return sb.toString();

    }
}
