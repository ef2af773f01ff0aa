package br.com.zenmeren.util.jaxb;

/**
 * Utilitário para facilitar a marshal e unmarshal dos objetos em XML
 * 
 */
public class UtilJAXB {

	/**
	 * One binder instance is shared by every static call.
	 */
	private static JAXBXmlBinder jAXBXmlBinder = new JAXBXmlBinder();

	/**
	 * Método para marshal
	 * 
	 * @param toMarshal
	 * @return xml
	 */
	public static String marshal(Object toMarshal) {
		try {
			return jAXBXmlBinder.marshal(toMarshal);
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown unchecked with the original cause attached,
			// so callers need no throws clause.
			throw new RuntimeException("Erro ao fazer marshal de xml", e);
		}
	}

	/**
	 * Método para unmarshal
	 * 
	 * @param <T>
	 * @param contextClazz
	 * @param toUnmarshal
	 * @return objeto
	 */
	public static <T> T unmarshal(Class<T> contextClazz, String toUnmarshal) {
		try {
			return jAXBXmlBinder.unmarshal(contextClazz, toUnmarshal);
		} catch (Exception e) {
			throw new RuntimeException("Erro ao fazer unmarshal com contexto " + contextClazz, e);
		}
	}

}
