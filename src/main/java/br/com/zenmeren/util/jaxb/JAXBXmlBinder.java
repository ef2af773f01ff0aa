/*
 * Converts objects to XML strings and XML strings to objects through JAXB.
 */
package br.com.zenmeren.util.jaxb;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * XmlBinder sobre JAXBContext.
 */
public class JAXBXmlBinder implements XmlBinder {

	public String marshal(Object toMarshal) {
		try {
			StringWriter sw = new StringWriter();
			// Builds a new JAXBContext from the runtime class on each call. A null argument throws
			// NullPointerException.
			JAXBContext.newInstance(toMarshal.getClass()).createMarshaller().marshal(toMarshal, sw);
			return sw.toString();
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	public <T> T unmarshal(Class<T> contextClazz, String toUnmarshal) {
		try {
			// The cast throws ClassCastException when the root maps to another type.
			return contextClazz.cast(JAXBContext.newInstance(contextClazz).createUnmarshaller().unmarshal(new StringReader(toUnmarshal)));
		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}
}
