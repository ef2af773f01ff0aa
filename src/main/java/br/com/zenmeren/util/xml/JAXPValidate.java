/*
 * Parses XML text with pooled, namespace-aware DocumentBuilders that skip external entities and
 * DTDs, then optionally validates the DOM against a W3C XML Schema given as a File or URL.
 * Validation uses a keyed pool of Validators, and each key's Schema is compiled once. A per-call
 * handler collects validation errors. The first error that the attribute or tag skip lists do not
 * excuse gets a Portuguese message built by regex matching on the validator's text, and is thrown
 * as a SAXParseException. Every public overload funnels into parse and then validar. Separate
 * helpers check that NFe elements declare only the NFe namespace, and strip other namespace
 * declarations from the root of a validated document.
 */
package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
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
 * Validador de schemas otimizado para grandes volumes de processamento.
 */
public class JAXPValidate extends DefaultHandler {
   
  
   protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";     
   static final String XML = "xml";
   static final String XMLNS = "xmlns";
   private static final Logger LOG = Logger.getLogger(JAXPValidate.class);
   /**
    * Cap shared by both pools: total, per-key active and per-key idle validators, and active and
    * idle builders.
    */
   private static final int TAMANHO_POOL = 10000;
   /**
    * Milliseconds that a validator borrow waits on an exhausted pool before failing;
    * borrowValidator turns that failure into a RuntimeException.
    */
   private static final int MAX_POOL_WAIT = 10000;
   private static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";
   /**
    * Namespace URI that a namespace-aware DOM gives to xmlns attributes, so comparing against it
    * tells a namespace declaration from an ordinary attribute.
    */
   private static final String NAME_SPACE_SPEC_NS = "http://www.w3.org/2000/xmlns/";
   /**
    * Value that the reserved xml prefix is bound to; an xmlns:xml declaration with this value is
    * accepted and kept.
    */
   private static final String XML_LANG_SPACE_SPECNS = "http://www.w3.org/XML/1998/namespace";

   /**
    * Factory configured once in the static block below and used only to feed builderPool.
    */
   private static final DocumentBuilderFactory dbf;

   /**
    * Configura o Xerces para usar a configuracao de parser com cache de
    * gramaticas
    */
   static {
      // System.setProperty changes the parser configuration for the whole JVM, not just for this
      // class, and runs at class initialization before the pools below exist.
      System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration",
            "org.apache.xerces.parsers.XMLGrammarCachingConfiguration");
   }

   /**
    * Keyed by the schema object (a File or URL) passed to the validation methods; each key holds
    * its own set of Validators made from the Schema compiled for that key.
    */
   private static final GenericKeyedObjectPool validatorPool = new GenericKeyedObjectPool(new ValidatorKeyedPoolFactoryAdapter());
   static {
      validatorPool.setMaxTotal(TAMANHO_POOL); // number of objects total
      validatorPool.setMaxActive(TAMANHO_POOL); // number of objects per key
      validatorPool.setMaxIdle(TAMANHO_POOL); // number of idle objects per key
      // Together with setMaxWait, a borrow on an exhausted key blocks for up to MAX_POOL_WAIT
      // instead of failing at once.
      validatorPool.setWhenExhaustedAction((byte) 1); // WHEN_EXHAUSTED_BLOCK
      validatorPool.setMaxWait(MAX_POOL_WAIT); // max 10 seconds to wait when
                                               // pool is exausted
   }

   /**
    * Pool of DocumentBuilders drawn through an adapter over dbf; parse borrows one per call and
    * returns it in a finally block.
    */
   private static final GenericObjectPool builderPool;

   static {
      dbf = DocumentBuilderFactory.newInstance();
      // Namespace awareness is required, because the namespace checks compare getNamespaceURI and
      // getLocalName, which are null without it.
      dbf.setNamespaceAware(true);
      // nao resolve entidades nem DTDs externos
      try {
         dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
         // A feature the parser does not support aborts class initialization, so every later use
         // of the class fails.
         throw new ExceptionInInitializerError(e);
      }
      builderPool = new GenericObjectPool(new DocumentBuilderFactoryAdapter(dbf));
      builderPool.setMaxActive(TAMANHO_POOL);
      builderPool.setMaxIdle(TAMANHO_POOL);
   }

   /**
    * All state is static; the single instance only gives access to the instance methods.
    */
   private JAXPValidate() {
      super();
   }

   private static JAXPValidate instance;

   /**
    * Obtem uma instancia (unica) do validador.
    * 
    * @return Uma instancia do validador.
    */
   public static JAXPValidate getInstance() {
      // Created on the first call and reused afterwards.
      if (instance == null) {
         instance = new JAXPValidate();
      }
      return instance;
   }

   /**
    * Searches the descendants of the document element for NFe elements in the NFe namespace. Every
    * attribute on each one must be a namespace declaration whose value is the NFe namespace, or
    * xmlns:xml bound to the XML namespace; the first other attribute throws. The root itself is
    * not among the results of getElementsByTagNameNS. Example: an NFe element with xmlns set to
    * the NFe namespace and a versao attribute fails on versao.
    */
   public static final void validarNamespacesTagNFe(Document doc) throws DeclaracaoNamespaceNaoPermitidaException {
      Element elLote, elNFe;
      doc.getFirstChild();
      elLote = doc.getDocumentElement();
      NodeList nlNFe = elLote.getElementsByTagNameNS(NS_NFE, TAG_NFE);
      NamedNodeMap attrs;
      int lenlista = nlNFe.getLength();
      for (int j = 0; j < lenlista; j++) {
         elNFe = (Element) nlNFe.item(j);
         attrs = elNFe.getAttributes();
         if (attrs == null)
            continue;
         int attrsLength = attrs.getLength();
         Attr attr = null;
         for (int i = 0; i < attrsLength; i++) {
            attr = (Attr) attrs.item(i);
            if (attr == null)
               continue;
            // An ordinary attribute has a null namespace URI, so it fails here before its value is
            // examined.
            if (!NAME_SPACE_SPEC_NS.equals(attr.getNamespaceURI())) {
               throw new DeclaracaoNamespaceNaoPermitidaException("Atributo nao permitido na tag NFE: " + attr.getLocalName());
            }

            String nName = attr.getLocalName();
            String nValue = attr.getNodeValue();

            // Only the value is compared, so a default declaration or any prefix bound to the NFe
            // namespace passes, for example xmlns:n with the NFe URI.
            if (NS_NFE.equals(nValue)) {
               // namespace previsto da NFe
            } else if (XML.equals(nName) && XML_LANG_SPACE_SPECNS.equals(nValue)) {
               // a declaracao xmlns:xml tambem e permitida
            } else {
               throw new DeclaracaoNamespaceNaoPermitidaException("Namespace nao permitido na tag NFE: " + nValue);
            }
         }

      }
   }

   /**
    * Traduz a mensagem da falha de schema, acrescentando linha e coluna
    * quando conhecidas.
    * 
    * @param e
    * @return
    */
   public static SAXParseException traduzirFalhaSchema(SAXParseException e) {
      StringBuilder sb = new StringBuilder(255);
      sb.append(traduzirFalhaSchema(e.getMessage()));
      if (e.getLineNumber() > 0)
         sb.append(": linha ").append(e.getLineNumber()).append(" coluna ").append(e.getColumnNumber());
      String traducao = sb.toString();
      // Identical text means no translation matched and no position was added, so the original is
      // returned. Otherwise a new exception keeps the same ids and position, with the original as
      // its cause.
      if (traducao.equals(e.getMessage())) {
         return e;
      }

      return new SAXParseException(sb.toString(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
   }

   /**
    * Tries four known message shapes in order, and each regex must match the whole message.
    * Unknown messages come back unchanged, and null returns null.
    */
   public static String traduzirFalhaSchema(String msg) {
      if (msg == null)
         return msg;
      // Value '...' is not facet-valid with respect to pattern '...'
      // cvc-pattern-valid: Value '0' is not facet-valid with respect to
      // pattern '\p{L}\p{N}*| ?' for type 'TString'.

      if (msg.matches(".*cvc-pattern-valid: Value '.*' is not facet-valid with respect to pattern '.*' for type '.*'.*"))
         return traduzPattern(msg);
      // Unlike the pattern check, this regex has no leading .*, so the message must start with the
      // code; traduzEnumeration therefore always finds nothing before it.
      if (msg.matches("cvc-enumeration-valid: Value \'.*\' is not facet-valid with respect to enumeration \'\\[.*\\]\'. It must be a value from the enumeration."))
         return traduzEnumeration(msg);
      /*
       * cvc-complex-type.2.4.b: The content of element 'N703a' is not
       * complete. One of '{http://www.portalfiscal.inf.br/nfe:adTagN5,
       * http://www.portalfiscal.inf.br/nfe:adTagN9,
       * http://www.portalfiscal.inf.br/nfe:adTagN10a,
       * http://www.portalfiscal.inf.br/nfe:adTagN17,
       * http://www.portalfiscal.inf.br/nfe:adTagN20,
       * http://www.portalfiscal.inf.br/nfe:adTagN23}' is expected.
       */
      if (msg.matches("cvc-complex-type.*Invalid content was found starting with element '.*'\\. One of '.*' is expected\\.")) {
         // Example: "cvc-complex-type.2.4.a: Invalid content was found starting with element
         // 'IPITrib'. One of '{a, b}' is expected." gives elemento IPITrib and esperados {a, b},
         // producing "Esperava {a, b} mas foi encontrado 'IPITrib'". The matching regex starts at
         // the code, so pre is empty.
         int inicio = msg.indexOf("cvc-complex-type");
         String pre = msg.substring(0, inicio);
         // Invalid content was found starting with element 'IPITrib'. One of
         msg = msg.substring(msg.indexOf("'") + 1);
         String elemento = msg.substring(0, msg.indexOf("'. One of"));
         msg = msg.substring(msg.indexOf("'. One of") + 1);
         msg = msg.substring(msg.indexOf("'") + 1);
         String esperados = msg.substring(0, msg.indexOf("' is expected"));

         StringBuilder sb = new StringBuilder(256);
         if (StringUtils.isNotBlank(pre))
            sb.append(pre).append(": ");
         sb.append("Esperava ").append(esperados).append(" mas foi encontrado '").append(elemento).append("'");
         return sb.toString();
      }
      // Group 3 is the element and group 5 the expected list, which cannot contain a single quote.
      // Because the regex spans the whole message, replaceAll rewrites all of it, dropping any
      // prefix. For the sample in main, the result names 'enviNFe' and lists the three expected
      // tags.
      if (msg.matches("(.*cvc-complex-type.*)(The content of element \')([^\\\']*)(\' is not complete. One of \')([^\\\']*)(\' is expected.*)"))
         return msg.replaceAll("(.*cvc-complex-type.*)(The content of element \')([^\\\']*)(\' is not complete. One of \')([^\\\']*)(\' is expected.*)", "O conteúdo da tag/atributo \'$3\' não está completo. Esperava uma das seguintes tags/atributos: \'$5\'.");
      return msg;
   }

   /**
    * Cuts at successive quotes. "cvc-pattern-valid: Value 'ab' is not facet-valid with respect to
    * pattern '[0-9]*' for type 'TNumDoc'." yields valor ab, padrao [0-9]* and tipo TNumDoc, giving
    * "O valor 'ab' nao segue o padrao do tipo 'TNumDoc': '[0-9]*'".
    */
   private static String traduzPattern(String msg) {
      // cvc-pattern-valid: Value '...' is not facet-valid with respect to
      // pattern '[0-9]*' for type 'TNumDoc'.
      int inicio = msg.indexOf("cvc-pattern-valid");
      // Text before the code, which the caller's leading .* allows, is kept and output before ':
      // '.
      String pre = msg.substring(0, inicio);
      String valor;
      String padrao;
      String tipo;
      msg = msg.substring(msg.indexOf("'") + 1);
      valor = msg.substring(0, msg.indexOf("' is not"));
      // Moving one character past the quote that ends the value makes the next quote found the one
      // that opens the pattern.
      msg = msg.substring(msg.indexOf("' is not") + 1);
      msg = msg.substring(msg.indexOf("'") + 1);
      padrao = msg.substring(0, msg.indexOf("' for type"));
      msg = msg.substring(msg.indexOf("' for type") + 1);
      msg = msg.substring(msg.indexOf("'") + 1);
      tipo = msg.substring(0, msg.indexOf("'"));

      StringBuilder sb = new StringBuilder(256);
      if (StringUtils.isNotBlank(pre))
         sb.append(pre).append(": ");
      sb.append("O valor '").append(valor).append("' nao segue o padrao do tipo '").append(tipo).append("': '").append(padrao).append("'");
      return sb.toString();
   }

   /**
    * For "cvc-enumeration-valid: Value '2' is not facet-valid with respect to enumeration '[1,
    * 4]'. It must be a value from the enumeration." the closing sentence is cut off, valor becomes
    * 2 and padrao becomes [1, 4], giving "O valor '2' não está na lista: [1, 4]".
    */
   private static String traduzEnumeration(String msg) {
      // cvc-enumeration-valid: Value '2' is not facet-valid with respect to
      // enumeration '[1, 4 ]'. It must be a value from the enumeration.
      int inicio = msg.indexOf("cvc-enumeration-valid");
      int fim = msg.indexOf(". It must be a value from the enumeration.");
      String pre = msg.substring(0, inicio);
      String valor, padrao;
      msg = msg.substring(msg.indexOf("'") + 1, fim);
      valor = msg.substring(0, msg.indexOf("' is not"));
      msg = msg.substring(msg.indexOf("' is not") + 1);
      // Taking the text up to the last quote keeps any quotes inside the enumeration list as part
      // of padrao.
      padrao = msg.substring(msg.indexOf("'") + 1, msg.lastIndexOf("'"));

      StringBuilder sb = new StringBuilder(256);
      if (StringUtils.isNotBlank(pre))
         sb.append(pre).append(": ");
      sb.append("O valor '").append(valor).append("' não está na lista: ").append(padrao);
      return sb.toString();
   }

   /**
    * Prints the translation of a sample incomplete-content message, which takes the replaceAll
    * branch.
    */
   public static void main(String[] args) {
      System.out.println(traduzirFalhaSchema("cvc-complex-type.2.4.b: The content of element 'enviNFe' is not complete. One of '{\"http://www.nfe-exemplo.example/nfe\":tpEmis, \"http://www.nfe-exemplo.example/nfe\":tpAmb, \"http://www.nfe-exemplo.example/nfe\":NFe}' is expected."));
   }

   /**
    * Rejects a null schema or one that is not a regular file before parsing; with validar false
    * the XML is only parsed and the schema is never loaded.
    */
   public Document validateSchema(File fschema, String xml, boolean validar) throws IOException, SAXException {
      if (fschema == null || !fschema.isFile()) {
         throw new IllegalArgumentException("O esquema especificado nao existe: " + (fschema == null ? null : fschema.getAbsolutePath()));
      }
      return internalValidateSchema(fschema, xml, validar);
   }

   /**
    * Faz validacao do xml com o xsd.
    * 
    * @param objschema
    *           somente podem ser File ou URL
    * @param xml
    * @param skipTags
    * 
    * @return o DOM(W3C) Document do xml se a validacao ocorreu com sucesso, do
    *         contrario lanca SAXException.
    * @throws IOException
    *            em caso de falha de E/S.
    * @throws SAXException
    *            em caso de xml invalido
    */
   private Document internalValidateSchema(Object objschema, String xml, boolean validar, String... skipTags) throws IOException, SAXException {
      // Passes null skipAttrs, so only tag-based skipping applies.
      return internalValidateSchema(objschema, xml, validar, null, skipTags);
   }

   /**
    * Faz validacao do xml com o xsd.
    * 
    * @param objschema
    * @param xml
    * @param skipAttrs
    * @param skipTags
    * @return o DOM(W3C) Document do xml se a validacao ocorreu com sucesso, do
    *         contrario lanca SAXException.
    * @throws IOException em caso de falha de E/S.
    * @throws SAXException em caso de xml invalido
    */
   private Document internalValidateSchema(Object objschema, String xml, boolean validar, String[] skipAttrs, String... skipTags) throws IOException, SAXException {
      // Parsing happens even when validar is false, so malformed XML always fails here with the
      // builder's SAXException.
      Document doc = parse(xml);
      if (validar) {
         validar(objschema, doc, skipAttrs, skipTags);
      }
      return doc;
   }

   private Document parse(String xml) throws SAXException, IOException {
      InputSource xmlSource = new InputSource(new StringReader(xml));
      DocumentBuilder db = null;

      try {
         // If the borrow fails, db stays null and returnBuilder skips it; a builder that was
         // borrowed is returned even when parse throws.
         db = borrowBuilder();
         return db.parse(xmlSource);
      } finally {
         returnBuilder(db);
      }
   }

   /**
    * Validates the parsed DOM with a Validator pooled under the schema key. Errors are collected,
    * fatal errors throw from validate, and handleExceptions decides which collected error is
    * thrown, if any.
    */
   private void validar(Object fschema, Document doc, String[] skipAttrs, String... skipTags) throws SAXException, IOException {
      Validator validator = null;

      try {
         DOMSource domSource = new DOMSource(doc);
         validator = borrowValidator(fschema);
         // A fresh handler per call keeps one document's collected errors away from the next user
         // of the pooled validator.
         ErrorHandlerImpl errorHandler = new ErrorHandlerImpl();
         validator.setErrorHandler(errorHandler);
         validator.validate(domSource);
         handleExceptions(errorHandler, skipAttrs, skipTags);
         // por favor o validator eh um objeto de vida longa
         // temos que assegurar que ele não guarde referencias para
         // o documento W3C
         validator.setErrorHandler(null);
      } finally {
         // Runs even when validation throws, so a borrowed validator always goes back to its key's
         // pool.
         returnValidator(fschema, validator);
      }
   }

   private void handleExceptions(ErrorHandlerImpl handler, String[] skipAttrs, String[] skipTags) throws SAXParseException {
      // Keeps only errors whose message mentions none of the skipped attributes or tags, and
      // throws the first of those after translation. Later errors are dropped, and warnings never
      // reach the list.
      Optional<SAXParseException> exception = handler.getExceptions().stream().filter(e -> !hasAnyAttrInMessageException(e, skipAttrs) && !hasAnyTagInMessageException(e, skipTags)).findFirst();
      if (exception.isPresent()) {
         throw traduzirFalhaSchema(exception.get());
      }
   }
   
   private boolean hasAnyAttrInMessageException(Exception exception, String[] attrs) {
      // For skipAttrs {versao} the regex becomes (.*)(Attribute 'versao' must appear on
      // element)(.*), which excuses a missing required attribute with that name.
      String regexBase = "(.*)(Attribute \'%s\' must appear on element)(.*)";
      return hasAnyStringInMessageException(exception, regexBase, attrs);
   }

   private boolean hasAnyTagInMessageException(Exception exception, String[] tags) {
      // The skipped tag must be the last entry of the expected list, after a colon; for example,
      // infAdic matches "One of '{ns:infAdic}' is expected."
      String regexBase = "(.*)(One of \'\\{.*:%s\\}\' is expected\\.)(.*)";
      return hasAnyStringInMessageException(exception, regexBase, tags);
   }

   /**
    * A null array excuses nothing, and blank names are ignored. Each name is inserted into the
    * regex unquoted, so any regex metacharacters in it act as syntax, and String.matches needs the
    * whole message to match.
    */
   private boolean hasAnyStringInMessageException(Exception exception, String regexBase, String[] strings) {
      if (strings == null) {
         return false;
      }
      
      for (String string : strings) {
         String regex = String.format(regexBase, string);
         if (StringUtils.isNotBlank(string) && exception.getMessage().matches(regex)) {
            return true;
         }
      }
      
      return false;
   }

   /**
    * Any pool failure becomes an unchecked RuntimeException, outside the SAXException and
    * IOException that the public methods declare.
    */
   private DocumentBuilder borrowBuilder() {
      Object obj;
      try {
         obj = builderPool.borrowObject();
         return (DocumentBuilder) obj;
      } catch (Exception e1) {
         throw new RuntimeException("Erro inesperado: nao consegui obter um DocumentBuilder do pool de parsers");
      }
   }

   /**
    * A failed return is only logged, so it never replaces the parse result or the parse exception.
    */
   private void returnBuilder(DocumentBuilder builder) {
      if (builder != null)
         try {
            builderPool.returnObject(builder);
         } catch (Exception e1) {
            // this exception can safely ignored
            LOG.warn("Erro inesperado: " + e1.getMessage(), e1);
         }
   }

   /**
    * The key must be a File or a URL, because the factory casts anything else to URL. Keys are
    * compared with equals, so two File objects with the same path share one pool and one compiled
    * Schema.
    */
   private Validator borrowValidator(Object objschema) {
      Object obj;
      try {
         obj = validatorPool.borrowObject(objschema);
         return (Validator) obj;
      } catch (Exception e1) {
         throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
      }

   }

   /**
    * A null validator, left by a failed borrow, is not returned.
    */
   private void returnValidator(Object objschema, Validator validator) {
      try {
         if (validator != null) {
            validatorPool.returnObject(objschema, validator);
         }
      } catch (Exception e1) {
         LOG.warn(e1.getMessage(), e1);
         // ignored deliberately
      }
   }

   public Document validateSchemaParseOnly(File fSchema, String xmlDocument) throws SAXException, IOException {
      return _validateSchemaParseOnly(fSchema, xmlDocument);
   }

   /**
    * Faz validacao do xml com o xsd e devolve um novo DOM(W3C) do xml, sem as
    * declaracoes de namespace nao previstas no elemento raiz.
    * 
    * @param objschema
    * @param xmlDocument
    * @return o DOM(W3C) Document do xml se a validacao ocorreu com sucesso, do
    *         contrario lanca SAXException.
    * @throws SAXException em caso de xml invalido
    * @throws IOException em caso de falha de E/S.
    */
   private Document _validateSchemaParseOnly(Object objschema, String xmlDocument) throws SAXException, IOException {
      // The text is parsed and validated first, and that DOM is discarded. DOMUtil.parse then
      // builds a second DOM for the namespace cleanup; a validation failure throws before this
      // second parse.
      Document docvalidado;
      internalValidateSchema(objschema, xmlDocument, true);
      docvalidado = DOMUtil.parse(xmlDocument);
      // removendo as declaracoes de namespace nao previstas
      removerAtributosNamespace(docvalidado.getDocumentElement());
      return docvalidado;
   }  
   
   /**
    * Works on the given element only, not its descendants. Ordinary attributes, NFe namespace
    * declarations and xmlns:xml are kept, and every other namespace declaration is removed.
    * Example: a root with xmlns set to NFe, xmlns:x bound elsewhere and versao keeps xmlns and
    * versao.
    */
   private static final void removerAtributosNamespace(Element elLote) {
      if (!elLote.hasAttributes())
         return;

      NamedNodeMap attrs = elLote.getAttributes();
      int attrsLength = attrs.getLength();
      Attr attr = null;
      int i = 0;
      // attrsLength is read once while removals shrink the live map; beyond the new end, item(i)
      // returns null, which the null branch steps over, so the loop still ends.
      while (i < attrsLength) {
         attr = (Attr) attrs.item(i);
         if (attr == null || !NAME_SPACE_SPEC_NS.equals(attr.getNamespaceURI())) {
            i++;
            continue;
         }
         
         String NName = attr.getLocalName();
         String NValue = attr.getNodeValue();

         if (NS_NFE.equals(NValue)) {
            // namespace previsto da NFe, mantido
            i++;
         } else if (XML.equals(NName) && XML_LANG_SPACE_SPECNS.equals(NValue)) {
            // a declaracao xmlns:xml e mantida
            i++;
         } else {
            // o mapa de atributos e vivo: apos a remocao o proximo atributo
            // ocupa a mesma posicao
            elLote.removeAttributeNode(attr);
         }
      }
   }

   /**
    * Same as the File variant, with the URL serving as both the pool key and the schema source.
    */
   public Document validateSchemaParseOnly(URL urlschema, String xmlDocument) throws SAXException, IOException {
      return _validateSchemaParseOnly(urlschema, xmlDocument);
   }

   public Document validateSchema(File fSchema, File fXml) throws SAXException, IOException {
      return validateSchema(fSchema, fXml, true);
   }

   public Document validateSchema(File fSchema, File fXml, boolean validar) throws IOException, SAXException {
      return internalValidateSchema(fSchema, fXml, validar);
   }

   /**
    * The XML file must exist; it is read as UTF-8 text and then takes the string path with no skip
    * lists.
    */
   private Document internalValidateSchema(Object objschema, File fXml, boolean validar) throws IOException, SAXException {
      if (fXml == null || !fXml.isFile()) {
         throw new IllegalArgumentException("O documento xml especificado nao existe: " + (fXml == null ? null : fXml.getAbsolutePath()));
      }
      return internalValidateSchema(objschema, Arquivo.getConteudos(fXml, "UTF-8"), validar);
   }

   public Document validateSchema(URL urlschema, File fXml) throws SAXException, IOException {
      return validateSchema(urlschema, fXml, true);
   }

   public Document validateSchema(URL urlschema, File fXml, boolean validar) throws IOException, SAXException {
      return internalValidateSchema(urlschema, fXml, validar);
   }

   /**
    * Always validates, with tag-based skipping only; skipAttrs is passed as null.
    */
   public Document validateSchema(URL urlschema, String xml, String... skipTags) throws IOException, SAXException {
      return validateSchema(urlschema, xml, null, skipTags);
   }

   public Document validateSchema(URL urlschema, String xml, String[] skipAttrs, String... skipTags) throws IOException, SAXException {
      return validateSchema(urlschema, xml, true, skipAttrs, skipTags);
   }

   public Document validateSchema(URL urlschema, String xml, boolean validar, String... skipTags) throws IOException, SAXException {
      return validateSchema(urlschema, xml, validar, null, skipTags);
   }

   public Document validateSchema(URL urlschema, String xml, boolean validar, String[] skipAttrs, String... skipTags) throws IOException, SAXException {
      return internalValidateSchema(urlschema, xml, validar, skipAttrs, skipTags);
   }

   /**
    * Collects error-level problems so that they can be filtered afterwards, while a fatal error is
    * translated and thrown at once, ending validation.
    */
   static class ErrorHandlerImpl extends DefaultHandler {
      private final List<SAXParseException> exceptions = new ArrayList<SAXParseException>();

      @Override
      public void warning(SAXParseException e) {
         // Warnings are only logged at debug level and never cause a failure.
         LOG.debug("WARNING no XML: " + e.getMessage());
      }

      @Override
      public void error(SAXParseException e) {
         this.exceptions.add(e);
      }

      @Override
      public void fatalError(SAXParseException e) throws SAXParseException {
         throw traduzirFalhaSchema(e);
      }

      public List<SAXParseException> getExceptions() {
         // Read-only view over the live list, so callers cannot add or remove errors.
         return Collections.unmodifiableList(this.exceptions);
      }
   }

   /**
    * Creates Validators for the keyed pool and caches one compiled Schema per key in a plain
    * HashMap, so each schema is compiled only the first time its key is seen.
    */
   static class ValidatorKeyedPoolFactoryAdapter extends BaseKeyedPoolableObjectFactory {
      private SchemaFactory sfactory;
      private Map<Object, Schema> schemas = new HashMap<Object, Schema>();

      ValidatorKeyedPoolFactoryAdapter() {
         String schemaLanguage = "http://www.w3.org/2001/XMLSchema";
         this.sfactory = SchemaFactory.newInstance(schemaLanguage);
      }

      @Override
      public synchronized Object makeObject(Object objFSchema) throws Exception {
         return getSchema(objFSchema).newValidator();
      }

      private Schema getSchema(Object objFSchema) throws SAXException {
         Schema schema = schemas.get(objFSchema);
         if (schema == null) {
            // Anything that is not a File is cast to URL, so other key types fail here with
            // ClassCastException.
            if (objFSchema instanceof File) {
               schema = sfactory.newSchema((File) objFSchema);
            } else {
               schema = sfactory.newSchema((URL) objFSchema);
            }
            // The Schema stays cached for the life of the factory, so changes to a schema file
            // after its first use are not picked up.
            schemas.put(objFSchema, schema);
         }
         return schema;
      }
   }

   private static final String NAMESPACE_URI_NFE = "http://www.portalfiscal.inf.br/nfe";
   private static final String TAG_NFE = "NFe";
}
