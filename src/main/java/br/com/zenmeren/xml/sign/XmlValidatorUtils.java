/*
 * Validates DOM documents against XML Schemas and rewrites common validator messages in
 * Portuguese. validate goes through getValidator, which takes a Schema from a static cache shared
 * by all instances, building it on first use from a File, URL, Source or Source array, and
 * attaches ErrorHandlerImpl so the first error is thrown, translated, out of validate. The static
 * traduzirFalhaSchema methods also work on their own.
 */
package br.com.zenmeren.xml.sign;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlValidatorUtils {

	private static final Logger			LOG			= Logger.getLogger(XmlValidatorUtils.class);
	/**
	 * Shared by all instances and keyed by equals/hashCode. A Source[] is keyed by a list of its
	 * elements, so a new array with the same elements reuses the cached schema.
	 */
	private static final Map<Object, Schema>	SCHEMAS		= new HashMap<Object, Schema>();

	private SchemaFactory	sfactory;

	public XmlValidatorUtils() {
		this.sfactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
	}

	/**
	 * " linha N coluna M" is appended only when the line number is positive; if the text is
	 * unchanged the same exception is returned, otherwise a new one with the same ids and position
	 * that wraps the original.
	 */
	public static SAXParseException traduzirFalhaSchema(SAXParseException e) {
		StringBuilder sb = new StringBuilder(255);
		sb.append(traduzirFalhaSchema(e.getMessage()));
		if (e.getLineNumber() > 0) {
			sb.append(": linha ").append(e.getLineNumber())
					.append(" coluna ").append(e.getColumnNumber());
		}
		String traducao = sb.toString();
		if (traducao.equals(e.getMessage())) {
			return e;
		}
		return new SAXParseException(sb.toString(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
				e.getColumnNumber(), e);
	}

	/**
	 * Messages matching none of the three patterns come back unchanged; since the regex dot does
	 * not match line breaks, a message containing one always falls through.
	 */
	public static String traduzirFalhaSchema(String msg) {
		if (msg == null) {
			return msg;
		}
		// Example: "cvc-pattern-valid: Value 'AB' is not facet-valid with respect to pattern
		// '[0-9]+' for type 'TNum'." yields valor AB, padrao [0-9]+, tipo TNum and "O valor 'AB'
		// nao segue o padrao do tipo 'TNum': '[0-9]+'"; text before the code is kept as a prefix.
		if (msg.matches(".*cvc-pattern-valid: Value '.*' is not facet-valid with respect to pattern '.*' for type '.*'.*")) {
			int inicio = msg.indexOf("cvc-pattern-valid");
			String pre = msg.substring(0, inicio);
			msg = msg.substring(inicio);
			msg = msg.substring(msg.indexOf("'") + 1);
			String valor = msg.substring(0, msg.indexOf("' is not"));
			msg = msg.substring(msg.indexOf("' is not") + 1);
			msg = msg.substring(msg.indexOf("'") + 1);
			String padrao = msg.substring(0, msg.indexOf("' for type"));
			msg = msg.substring(msg.indexOf("' for type") + 1);
			msg = msg.substring(msg.indexOf("'") + 1);
			String tipo = msg.substring(0, msg.indexOf("'"));
			StringBuilder sb = new StringBuilder(256);
			if (StringUtils.isNotBlank(pre)) {
				sb.append(pre).append(": ");
			}
			sb.append("O valor '").append(valor).append("' nao segue o padrao do tipo '").append(tipo).append("': '")
					.append(padrao).append("'");
			return sb.toString();
		} else if (msg
				.matches("cvc-complex-type.*Invalid content was found starting with element '.*'\\. One of '.*' is expected\\.")) {
			// This pattern must match from the start of the message, so pre is empty here.
			// Example: "...starting with element 'xNome'. One of '{CNPJ, CPF}' is expected."
			// becomes "Esperava {CNPJ, CPF} mas foi encontrado 'xNome'".
			int inicio = msg.indexOf("cvc-complex-type");
			String pre = msg.substring(0, inicio);
			msg = msg.substring(inicio);
			msg = msg.substring(msg.indexOf("'") + 1);
			String elemento = msg.substring(0, msg.indexOf("'. One of"));
			msg = msg.substring(msg.indexOf("'. One of") + 1);
			msg = msg.substring(msg.indexOf("'") + 1);
			String esperados = msg.substring(0, msg.indexOf("' is expected"));
			StringBuilder sb = new StringBuilder(256);
			if (StringUtils.isNotBlank(pre)) {
				sb.append(pre).append(": ");
			}
			sb.append("Esperava ").append(esperados).append(" mas foi encontrado '").append(elemento).append("'");
			return sb.toString();
		} else if (msg
				.matches("(.*cvc-complex-type.*)(The content of element ')([^\\']*)(' is not complete. One of ')([^\\']*)(' is expected.*)")) {
			// Group 3 is the incomplete element and group 5 the expected list; any leading text in
			// group 1 is dropped.
			return msg.replaceAll(
					"(.*cvc-complex-type.*)(The content of element ')([^\\']*)(' is not complete. One of ')([^\\']*)(' is expected.*)",
					"O conteúdo da tag/atributo '$3' não está completo. Esperava uma das seguintes tags/atributos: '$5'.");
		} else {
			return msg;
		}
	}

	public void validate(Document doc, Source[] sourceSchema) throws SAXException, IOException {
		// The cast selects the Object overload; without it this method would call itself.
		validate(doc, (Object) sourceSchema);
	}

	public void validate(Document doc, Object sourceSchema) throws SAXException, IOException {
		getValidator(sourceSchema).validate(new DOMSource(doc));
	}

	/**
	 * Returns null when getSchema gives no schema, as for a type other than File, URL, Source or
	 * Source[]; each call makes a fresh Validator and handler.
	 */
	public Validator getValidator(final Object sourceSchema) throws SAXException {
		final Schema schema = this.getSchema(sourceSchema);
		if (schema != null) {
			Validator validator = schema.newValidator();

			ErrorHandlerImpl errorHandler = new ErrorHandlerImpl();

			validator.setErrorHandler(errorHandler);

			return validator;
		}

		return null;
	}

	private Schema getSchema(Object objFSchema) throws SAXException {
		Schema schema;
		// The array is cloned before wrapping, so later changes to the caller's array cannot alter
		// a key already in the map.
		Object key = objFSchema instanceof Source[] ? Arrays.asList(((Source[]) objFSchema).clone()) : objFSchema;
		// Building under the lock means each schema is built once, and the instance's
		// SchemaFactory is only used while this lock is held.
		synchronized (SCHEMAS) {
			if ((schema = SCHEMAS.get(key)) == null) {
				if (objFSchema instanceof File) {
					schema = this.sfactory.newSchema((File) objFSchema);
				} else if (objFSchema instanceof URL) {
					schema = this.sfactory.newSchema((URL) objFSchema);
				} else if (objFSchema instanceof Source) {
					schema = this.sfactory.newSchema((Source) objFSchema);
				} else if (objFSchema instanceof Source[]) {
					schema = this.sfactory.newSchema((Source[]) objFSchema);
				}
				SCHEMAS.put(key, schema);
			}
		}
		return schema;
	}

	public void validate(Document doc, Source sourceSchema) throws SAXException, IOException {
		validate(doc, (Object) sourceSchema);
	}

	class ErrorHandlerImpl extends DefaultHandler {
		boolean validationError		= false;
		SAXParseException	saxParseException	= null;

		@Override
		public void warning(SAXParseException e) throws SAXException {
			// Warnings are only logged at debug level and do not stop validation.
			LOG.debug("WARNING no XML: " + e.getMessage());
		}

		@Override
		public void error(SAXParseException e) throws SAXParseException {
			// Throwing stops validation at the first error and carries the translated message out
			// of Validator.validate to the caller.
			throw traduzirFalhaSchema(e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXParseException {
			throw traduzirFalhaSchema(e);
		}
	}
}
