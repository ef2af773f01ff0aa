/*
 * Parses XML text or files into namespace-aware DOM documents and can validate them against a W3C
 * XML Schema given as a File or URL. Parsing borrows a DocumentBuilder from a shared pool;
 * validation borrows a Validator from a pool keyed by the schema object, and each schema is
 * compiled once and cached for later validators. Both pools and the parser factory are static, so
 * the singleton instance carries no state of its own. Two further helpers deal with NFe documents:
 * one strips the root element's extra namespace declarations after validation, the other rejects
 * NFe elements with attributes other than allowed namespace declarations.
 */
package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Suporte à validação XML via JAXP.
 */
public class JAXPValidate extends DefaultHandler {

    
    /**
     * Upper bound for both pools: total and per-key size of the validator pool, and active and
     * idle size of the builder pool.
     */
    private static final int TAMANHO_POOL = 10000;
    
    /**
     * Milliseconds a borrow waits for a free validator once the pool is exhausted before failing.
     */
    private static final int MAX_POOL_WAIT = 10000;

    /**
     * Local name of the reserved xml prefix; xmlns:xml bound to the XML namespace URI is the one
     * declaration kept besides the NFe one.
     */
    static final String					XML						= "xml";

    static final String					XMLNS					= "xmlns";

    private static final String	NS_NFE						= "http://www.portalfiscal.inf.br/nfe";

    private static JAXPValidate						instance;

    // Validation feature id
    protected static final String	SCHEMA_FULL_CHECKING_FEATURE_ID	= "http://apache.org/xml/features/validation/schema-full-checking";

    /**
     * Built once in the static block and used by every pooled builder. Namespace awareness is
     * needed for the namespace URI checks on attributes and for getElementsByTagNameNS.
     */
    private static final DocumentBuilderFactory		dbf;
    /**
     * Keys are the schema File or URL objects, so validators are shared only between calls whose
     * keys are equal.
     */
    private static final GenericKeyedObjectPool		validatorPool			= new GenericKeyedObjectPool(
                                                                                          new ValidatorKeyedPoolFactoryAdapter());

    private static final GenericObjectPool			builderPool;

    static final Logger									log						= Logger
                                                                                          .getLogger(JAXPValidate.class);

    private static final String	NAMESPACE_URI_NFE	= "http://www.portalfiscal.inf.br/nfe";

    private static final String	TAG_NFE						= "NFe";

    static {
        // Sets a process-wide system property that picks the Xerces parser configuration; it is
        // set before the factories below are created.
        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
                "org.apache.xerces.parsers.XMLGrammarCachingConfiguration");

        validatorPool.setMaxTotal(TAMANHO_POOL);
        validatorPool.setMaxActive(TAMANHO_POOL);
        validatorPool.setMaxIdle(TAMANHO_POOL);
        // With BLOCK and maxWait, a borrow on an exhausted key waits up to 10000 ms and then
        // throws, which borrowValidator turns into a RuntimeException.
        validatorPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        validatorPool.setMaxWait(MAX_POOL_WAIT);

        dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // impede a resolucao de entidades externas no parse dos documentos
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            log.warn("Nao pude desabilitar entidades externas no parser: " + e.getMessage(), e);
        }
        // Together with the disabled features above, this stops external entities and DTDs from
        // being loaded while documents are parsed.
        dbf.setExpandEntityReferences(false);
        builderPool = new GenericObjectPool(new DocumentBuilderFactoryAdapter(dbf));

        builderPool.setMaxActive(TAMANHO_POOL);
        builderPool.setMaxIdle(TAMANHO_POOL);
    }

    /**
     * Created lazily on first call; since all working state is static, every instance behaves the
     * same.
     */
    public static JAXPValidate getInstance() {
        if (instance == null) {
            instance = new JAXPValidate();
        }
        return instance;
    }

    private JAXPValidate() {

    }

    public Document validateSchema(URL urlschema, File fXml, boolean validar) throws IOException, SAXException {
        return _validateSchema(urlschema, fXml, validar);
    }

    public Document validateSchema(File fSchema, File fXml, boolean validar) throws IOException, SAXException {
        return _validateSchema(fSchema, fXml, validar);
    }

    public Document validateSchema(File fschema, String xml, boolean validar) throws IOException, SAXException {
        // Fails with IllegalArgumentException before any parsing when the schema is null or not a
        // regular file.
        if ((fschema == null) || (!fschema.isFile()))
            throw new IllegalArgumentException("O esquema especificado nao existe: "
                    + ((fschema == null) ? null : fschema.getAbsolutePath()));
        return _validateSchema(fschema, xml, validar);
    }

    public Document validateSchema(URL urlschema, String xml, boolean validar) throws IOException, SAXException {
        return _validateSchema(urlschema, xml, validar);
    }

    /**
     * A null or non-file XML argument is rejected; otherwise the file is read as UTF-8 and handled
     * like a string.
     */
    private Document _validateSchema(Object objschema, File fXml, boolean validar) throws IOException, SAXException {
        if ((fXml == null) || (!fXml.isFile()))
            throw new IllegalArgumentException("O documento xml especificado nao existe: "
                    + ((fXml == null) ? null : fXml.getAbsolutePath()));
        return _validateSchema(objschema, Arquivo.getConteudos(fXml, "UTF-8"), validar);
    }

    /**
     * The document is always parsed. The schema is used only when validar is true, so with false
     * any schema argument is ignored and only well-formedness matters.
     */
    private Document _validateSchema(Object objschema, String xml, boolean validar) throws IOException, SAXException {
        Document doc = parse(xml);

        if (validar) {
            validar(objschema, doc);
        }
        return doc;
    }

    /**
     * The builder goes back to the pool in finally even when parse throws. If the borrow itself
     * failed, db stays null and returnBuilder skips it.
     */
    private Document parse(String xml) throws SAXException, IOException {
        InputSource xmlSource = new InputSource(new StringReader(xml));

        DocumentBuilder db = null;
        try {
            db = borrowBuilder();
            Document doc = db.parse(xmlSource);
            return doc;
        } finally {
            returnBuilder(db);
        }
    }

    /**
     * The validator goes back under the same schema key it was borrowed with, even if validation
     * fails.
     */
    private void validar(Object fschema, Document doc) throws SAXException, IOException {
        Validator validator = null;
        try {
            DOMSource domSource = new DOMSource(doc);
            validator = borrowValidator(fschema);
            // ErrorHandlerImpl rethrows errors, so validation stops at the first schema violation
            // with a SAXParseException.
            validator.validate(domSource);// Aqui que vou validar o XML contra o meu
                                            // schema
        } finally {
            returnValidator(fschema, validator);
        }
    }

    /**
     * A failed borrow surfaces as a RuntimeException without the original cause attached.
     */
    private DocumentBuilder borrowBuilder() {
        DocumentBuilder builder = null;
        try {
            builder = (DocumentBuilder) builderPool.borrowObject();
            return builder;
        } catch (Exception e) {
            if (builder != null) {
                try {
                    builderPool.returnObject(builder);
                } catch (Exception e1) {
                }
            }
            throw new RuntimeException(
                    "Erro inesperado: nao consegui obter um DocumentBuilder do pool de parsers");
        }
    }

    private void returnBuilder(DocumentBuilder builder) {
        if (builder != null) {
            try {
                builderPool.returnObject(builder);
            } catch (Exception e) {
                log.warn("Erro inesperado: " + e.getMessage(), e);
            }
        }
    }

    /**
     * If no idle validator exists, the pool calls makeObject, so schema compile errors also show
     * up here, wrapped in a RuntimeException.
     */
    private Validator borrowValidator(Object objschema) {
        try {
            Validator validator = (Validator) validatorPool.borrowObject(objschema);
            return validator;
        } catch (Exception e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * Return failures are only logged, so they never replace the outcome of the validation that
     * ran.
     */
    private void returnValidator(Object objschema, Validator validator) {
        try {
            if (validator != null)
                validatorPool.returnObject(objschema, validator);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Error and fatal error are rethrown so validation aborts; warnings are only logged at debug
     * level.
     */
    static class ErrorHandlerImpl extends DefaultHandler {

        boolean						validationError	= false;

        SAXParseException	saxParseException	= null;

        public void error(SAXParseException exception) throws SAXParseException {
            throw exception;
        }

        public void fatalError(SAXParseException exception) throws SAXParseException {
            throw exception;
        }

        public void warning(SAXParseException exception) throws SAXException {
            log.debug("WARNING no XML: " + exception.getMessage());
        }
    }

    /**
     * Builds validators for the keyed pool and compiles each schema key at most once.
     */
    static class ValidatorKeyedPoolFactoryAdapter extends BaseKeyedPoolableObjectFactory {

        private static SchemaFactory	sfactory;

        private static Map<Object, Schema>		schemas	= new HashMap<Object, Schema>();
        static {
            // create a SchemaFactory capable of understanding WXS schemas
            String schemaLanguage = XMLConstants.W3C_XML_SCHEMA_NS_URI;
            sfactory = SchemaFactory.newInstance(schemaLanguage);
        }

        /**
         * Synchronized, so pool creations run one at a time and the shared schema map is only
         * touched from here. Each validator gets its own error handler.
         */
        @Override
        public synchronized Object makeObject(Object objFSchema) throws Exception {

            Validator validator = null;

            Schema schema = getSchema(objFSchema);

            validator = schema.newValidator(); // Esse cara herda a caracteristicas do schema original

            ErrorHandlerImpl errorHandler = new ErrorHandlerImpl();
            validator.setErrorHandler(errorHandler);

            return validator;
        }

        /**
         * Any key that is not a File is cast to URL; the compiled schema is stored under that key
         * and reused by every later validator for it.
         */
        private Schema getSchema(Object objFSchema) throws SAXException {
            Schema schema;
            schema = schemas.get(objFSchema);

            if (schema == null) {

                if (objFSchema instanceof File) {
                    schema = sfactory.newSchema((File) objFSchema);
                } else {
                    schema = sfactory.newSchema((URL) objFSchema);
                }

                schemas.put(objFSchema, schema);
            }
            return schema;
        }

    }

    public Document validateSchemaParseOnly(File fSchema, String xmlDocument) throws SAXException,
            IOException {
        return _validateSchemaParseOnly(fSchema, xmlDocument);
    }

    public Document validateSchemaParseOnly(URL urlschema, String xmlDocument) throws SAXException,
            IOException {
        return _validateSchemaParseOnly(urlschema, xmlDocument);
    }

    /**
     * Valida o documento contra o schema e retorna o Document sem as declaracoes de namespace
     * do elemento raiz, exceto a da NFe e a do prefixo xml.
     */
    private Document _validateSchemaParseOnly(Object objschema, String xmlDocument)
            throws SAXException, IOException {
        // Full validation against the schema runs first; if it throws, the second parse and the
        // stripping never happen.
        _validateSchema(objschema, xmlDocument, true);

        Document myDoc = DOMUtil.parse(xmlDocument);

        // Only attributes of the document element are stripped; declarations on descendant
        // elements stay as they are.
        removerAtributosNamespace(myDoc.getDocumentElement());

        return myDoc;
    }

    /**
     * Remove do elemento as declaracoes de namespace, mantendo a da NFe e a do prefixo xml.
     */
    private static final void removerAtributosNamespace(final Element elLote) {
        // Nothing to do on an element with no attributes.
        if (!elLote.hasAttributes())
            return;

        final NamedNodeMap attrs = elLote.getAttributes();
        // Read once: after removals, indexes past the shrunk end return null from item and the
        // loop just moves on, so it ends after at most attrsLength steps.
        int attrsLength = attrs.getLength();
        int i = 0;
        while (i < attrsLength) {
            Attr attr = (Attr) attrs.item(i);
            // Ordinary attributes and null items are kept; only namespace declarations are
            // candidates for removal.
            if (attr == null || !(XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))) {
                i++;
                continue;
            }

            // Example: a root with xmlns bound to the NFe URI and xmlns:ds bound to another URI
            // keeps the first and loses xmlns:ds.
            String NName = attr.getLocalName();
            String NValue = attr.getNodeValue();
            // mantem a declaracao do namespace da NFe
            if (NS_NFE.equals(NValue)) {
                i++;
                continue;
            }

            // Kept only when both the local name is xml and the value is the XML namespace URI.
            if (XML.equals(NName)
                    && XMLConstants.XML_NS_URI.equals(NValue)) {
                i++;
                continue;
            }

            // a remocao desloca os atributos seguintes, por isso o indice nao avanca
            elLote.removeAttributeNode(attr);
        }
    }

    /**
     * Looks at every NFe element in the NFe namespace below the root element and throws on the
     * first attribute that is not an allowed namespace declaration. Allowed means bound to the NFe
     * URI under any prefix, or xmlns:xml bound to the XML namespace URI. Example: an NFe element
     * with xmlns set to the NFe URI passes, while one with any ordinary attribute fails with
     * "Atributo nao permitido".
     */
    public static final void validarNamespacesTagNFe(Document doc)
            throws DeclaracaoNamespaceNaoPermitidaException {

        doc.getFirstChild();

        Element eDocRoot = doc.getDocumentElement();
        // getElementsByTagNameNS returns descendants only, so the document element itself is not
        // checked even when it is an NFe element.
        NodeList nodeListNFe = eDocRoot.getElementsByTagNameNS(NAMESPACE_URI_NFE, TAG_NFE);

        int											notesLength		= nodeListNFe.getLength();

        for (int j = 0; j < notesLength; j++) {

            final NamedNodeMap	attrs = nodeListNFe.item(j).getAttributes();

            if (attrs == null) {
                continue;
            }

            for (int i = 0, attrsLength = attrs.getLength(); i < attrsLength; i++) {
                Attr attr = (Attr) attrs.item(i);
                if (attr == null)
                    continue;

                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
                    String NName = attr.getLocalName();
                    String NValue = attr.getNodeValue();

                    if (NS_NFE.equals(NValue))// namespace da NFe permitido
                        continue;

                    if (XML.equals(NName)
                            && XMLConstants.XML_NS_URI.equals(NValue))// o atributo ser xmlns:xml=
                                                                        //"http://www.w3.org/XML/1998/namespace"
                        continue;

                    throw new DeclaracaoNamespaceNaoPermitidaException(
                            "Namespace nao permitido na tag NFE: " + NValue);
                } else {
                    throw new DeclaracaoNamespaceNaoPermitidaException(
                            "Atributo nao permitido na tag NFE: " + attr.getLocalName());
                }
            }

        }
    }

    /**
     * Shortcut for validating with validar set to true.
     */
    public Document validateSchema(File fSchema, File fXml) throws SAXException, IOException {
        return validateSchema(fSchema, fXml, true);
    }

    /**
     * Same as above for a schema given as a URL.
     */
    public Document validateSchema(URL urlschema, File fXml) throws SAXException, IOException {
        return validateSchema(urlschema, fXml, true);
    }
}
