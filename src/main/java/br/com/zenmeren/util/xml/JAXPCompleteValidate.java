package br.com.zenmeren.util.xml;

import br.com.zenmeren.util.Arquivo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.TypeInfoProvider;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validação de XML contra schemas XSD usando os recursos de javax.xml.validation.
 */
public class JAXPCompleteValidate
		extends DefaultHandler {

	public JAXPCompleteValidate(TypeInfoProvider provider) {
		this.provider = provider;
	}

	public static void main(String[] args)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		String stringErro = JAXPCompleteValidate.validateSchemaForXMLFile("cte/schemas/oobj/1.03/cancCte_v1.03.xsd",
				"modelo-canc-cte.xml", false);
		System.out.println(stringErro);
	}

	/**
	 * Valida um xml para um determinado shcema
	 * 
	 * @param caminhoUrlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static String validateSchema(String caminhoUrlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		// The schema path is resolved through Arquivo.getURLRelativaClasspath, and xml is passed
		// to Arquivo.getInputStreamForString.
		return validateSchema2(caminhoUrlschema, xml, imprimirLog);
	}

	/**
	 * Valida um xml para um determinado shcema
	 * 
	 * @param caminhoUrlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private static String validateSchema2(String caminhoUrlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		URL url;

		String schemaLang = "http://www.w3.org/2001/XMLSchema";

		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory factory = SchemaFactory.newInstance(schemaLang);

		// 2. Compile the schema, loaded from the classpath.
		url = Arquivo.getURLRelativaClasspath(caminhoUrlschema);
		// Schema compilation errors propagate as SAXException from this method. They are not
		// collected by the handler and do not produce a null return.
		Schema schema = factory.newSchema(url);

		// 3. Get a validator from the schema.
		Validator validator = schema.newValidator();

		// 4. Register the handler that collects the validation messages.
		ListenerLoggingXSD listenerLog = new ListenerLoggingXSD();
		listenerLog.setIsImprimirLog(imprimirLog);
		// The handler records warnings, errors and fatal errors without rethrowing, so validation
		// goes on past ordinary errors and collects all of them.
		validator.setErrorHandler(listenerLog);

		// Get the DOM of the source
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

		// Must be namespace aware for schema validation
		domFactory.setNamespaceAware(true);
		// Do not resolve external entities of the given XML
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// External DTDs are also not loaded while the DOM is built.
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = domFactory.newDocumentBuilder();
		// Malformed XML throws SAXException here, before the validator runs, and is not collected
		// by the handler.
		Document doc = builder.parse(Arquivo.getInputStreamForString(xml));

		DOMSource source = new DOMSource(doc);

		DOMResult result = new DOMResult();

		try {
			validator.validate(source, result);
			// Returns one tab-prefixed, CRLF-terminated line per message, or "" when nothing was
			// reported.
			return listenerLog.getResult();
		} catch (SAXException ex) {
			// If validation aborts with a SAXException, its message goes to standard output and
			// null is returned. Null therefore means an aborted run, and "" means no messages.
			System.out.println(ex.getMessage());
		}
		return null;

	}

	/**
	 * Valida um XML para um determinado schema
	 * 
	 * @param urlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static String validateSchema(URL urlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		// Same steps as the path overload, but the schema is compiled from the given URL.
		return validateSchema2(urlschema, xml, imprimirLog);
	}

	/**
	 * Valida um XML para um determinado schema
	 * 
	 * @param urlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private static String validateSchema2(URL urlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		String schemaLang = "http://www.w3.org/2001/XMLSchema";

		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory factory = SchemaFactory.newInstance(schemaLang);

		// 2. Compile the schema from the given URL.
		Schema schema = factory.newSchema(urlschema);

		// 3. Get a validator from the schema.
		Validator validator = schema.newValidator();

		// 4. Register the handler that collects the validation messages.
		ListenerLoggingXSD listenerLog = new ListenerLoggingXSD();
		listenerLog.setIsImprimirLog(imprimirLog);
		validator.setErrorHandler(listenerLog);

		// Get the DOM of the source
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

		// Must be namespace aware for schema validation
		domFactory.setNamespaceAware(true);
		// Do not resolve external entities of the given XML
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(Arquivo.getInputStreamForString(xml));

		DOMSource source = new DOMSource(doc);

		DOMResult result = new DOMResult();

		try {
			validator.validate(source, result);
			return listenerLog.getResult();
		} catch (SAXException ex) {
			System.out.println(ex.getMessage());
		}
		return null;

	}

	/**
	 * Valida um XML para um determinado schema
	 *
	 * @param urlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static List validateSchemaLista(URL urlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		// Messages come back one per list entry instead of joined into a single string.
		return validateSchema2Lista(urlschema, xml, imprimirLog);
	}

	/**
	 * Valida um XML para um determinado schema
	 *
	 * @param urlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private static List validateSchema2Lista(URL urlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		String schemaLang = "http://www.w3.org/2001/XMLSchema";

		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory factory = SchemaFactory.newInstance(schemaLang);

		// 2. Compile the schema from the given URL.
		Schema schema = factory.newSchema(urlschema);

		// 3. Get a validator from the schema.
		Validator validator = schema.newValidator();

		// 4. Register the handler that collects the validation messages.
		ListenerLoggingXSD listenerLog = new ListenerLoggingXSD();
		// seta true para retornar como lista de strings ao inves de string.
		listenerLog.setGerarResultComoListaString(true);
		listenerLog.setIsImprimirLog(imprimirLog);
		validator.setErrorHandler(listenerLog);

		// Get the DOM of the source
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

		// Must be namespace aware for schema validation
		domFactory.setNamespaceAware(true);
		// Do not resolve external entities of the given XML
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(Arquivo.getInputStreamForString(xml));

		DOMSource source = new DOMSource(doc);

		DOMResult result = new DOMResult();

		try {
			validator.validate(source, result);
			// An empty list means no messages; null means validation aborted with a SAXException.
			return listenerLog.getResultList();
		} catch (SAXException ex) {
			System.out.println(ex.getMessage());
		}
		return null;

	}

	/**
	 * Valida um xml para um determinado shcema
	 * 
	 * @param caminhoUrlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public static String validateSchemaForXMLFile(String caminhoUrlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		// Here xml is a classpath location passed to Arquivo.getInputStreamRelativoClasspath, not
		// the document text.
		return validateSchema2ForFile(caminhoUrlschema, xml, imprimirLog);
	}

	/**
	 * Valida um xml para um determinado shcema
	 * 
	 * @param caminhoUrlschema
	 * @param xml
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	private static String validateSchema2ForFile(String caminhoUrlschema, String xml, boolean imprimirLog)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		String schemaLang = "http://www.w3.org/2001/XMLSchema";

		// 1. Lookup a factory for the W3C XML Schema language
		SchemaFactory factory = SchemaFactory.newInstance(schemaLang);

		// 2. Compile the schema, loaded from the classpath.
		Schema schema = factory.newSchema(Arquivo.getURLRelativaClasspath(caminhoUrlschema));

		// 3. Get a validator from the schema.
		Validator validator = schema.newValidator();

		// 4. Register the handler that collects the validation messages.
		ListenerLoggingXSD listenerLog = new ListenerLoggingXSD();
		listenerLog.setIsImprimirLog(imprimirLog);
		validator.setErrorHandler(listenerLog);

		// Get the DOM of the source
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();

		// Must be namespace aware for schema validation
		domFactory.setNamespaceAware(true);

		DocumentBuilder builder = domFactory.newDocumentBuilder();
		Document doc = builder.parse(Arquivo.getInputStreamRelativoClasspath(xml));

		DOMSource source = new DOMSource(doc);

		DOMResult result = new DOMResult();

		try {
			validator.validate(source, result);
			return listenerLog.getResult();
		} catch (SAXException ex) {
			System.out.println(ex.getMessage());
		}
		return null;

	}

	private TypeInfoProvider provider;

	@Override
	public void startElement(String namespace, String localName, String qualifiedName, Attributes attributes)
			throws SAXException {
	}

	/**
	 * Classe para montar um log para demonstrar os dados do XML de acordo com
	 * o shcema.
	 */
	static final class ListenerLoggingXSD
			implements ErrorHandler {

		/**
		 * Only one of result and resultStringBuilder is filled, chosen by
		 * isGerarResultComoListaString when each message arrives. The other stays empty.
		 */
		private final List<String> result = new ArrayList<>();

		private final StringBuilder resultStringBuilder = new StringBuilder();
		/**
		 * Off by default, so nothing is printed unless a caller turns it on.
		 */
		private boolean isImprimirLog = false;

		private boolean isGerarResultComoListaString = false;

		/**
		 * Returns the live list rather than a copy, so messages added later appear in it.
		 */
		public List<String> getResultList() {
			return result;
		}

		public String getResult() {
			return resultStringBuilder.toString();
		}

		/**
		 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException {
			StringBuilder item = new StringBuilder();

			// Example item: "Warning: msg Linha: 12 Coluna: 5 Localized message: msg".
			item.append("Warning").append(": ").append(exception.getMessage()).append(" Linha: ")
					.append(exception.getLineNumber()).append(" Coluna: ").append(exception.getColumnNumber())
					.append(" Localized message: ").append(exception.getLocalizedMessage());

			adicionarNoResult(item);

			imprimirLog(exception);
		}

		/**
		 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
		 */
		@Override
		public void error(SAXParseException exception) throws SAXException {
			StringBuilder item = new StringBuilder();
			item.append("Error").append(": ").append(exception.getMessage()).append(" Linha: ")
					.append(exception.getLineNumber()).append(" Coluna: ").append(exception.getColumnNumber())
					.append(" Localized message: ").append(exception.getLocalizedMessage());

			adicionarNoResult(item);

			imprimirLog(exception);
		}

		/**
		 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
		 */
		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			StringBuilder item = new StringBuilder();
			// Unlike warning and error, no ": " follows the label, so an item reads "Fatalmsg
			// Linha: 3 Coluna: 1 Localized message: msg".
			item.append("Fatal").append(exception.getMessage()).append(" Linha: ").append(exception.getLineNumber())
					.append(" Coluna: ").append(exception.getColumnNumber()).append(" Localized message: ")
					.append(exception.getLocalizedMessage());

			adicionarNoResult(item);

			// Returning normally leaves the stop decision to the validator. After a fatal error it
			// may still end with a SAXException, which the caller turns into a null result.
			imprimirLog(exception);
		}

		private void adicionarNoResult(StringBuilder item) {

			if (isGerarResultComoListaString) {
				this.result.add(item.toString());
			} else {
				// Each message becomes "\t" + item + "\r\n". Two errors therefore give two lines,
				// each starting with a tab.
				this.resultStringBuilder.append("\t").append(item).append("\r\n");
			}

		}

		private void imprimirLog(SAXParseException e) {

			// Printing to standard output is independent of collection; every message is collected
			// whether or not it is printed.
			if (!isImprimirLog) {
				return;
			}

			System.out.println("   Line number: " + e.getLineNumber());
			System.out.println("   Column number: " + e.getColumnNumber());
			System.out.println("   Message: " + e.getMessage());
		}

		public boolean getIsImprimirLog() {
			return isImprimirLog;
		}

		public void setIsImprimirLog(boolean isImprimirLog) {
			this.isImprimirLog = isImprimirLog;
		}

		public boolean isGerarResultComoListaString() {
			return isGerarResultComoListaString;
		}

		public void setGerarResultComoListaString(boolean isGerarResultComoListaString) {
			this.isGerarResultComoListaString = isGerarResultComoListaString;
		}

	}
}
