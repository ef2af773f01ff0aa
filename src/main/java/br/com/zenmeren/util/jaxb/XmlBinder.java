package br.com.zenmeren.util.jaxb;

/**
 * Interface XmlBinder
 */
public interface XmlBinder {

	/**
	 * Transfere o valor na classe para atributos Xml
	 * 
	 * @param toMarshal
	 * @return marshal
	 */
	public String marshal(Object toMarshal);

	/**
	 * Transfere o valor do Xml para fomr pojo os atributos do mesmo.
	 * 
	 * @param <T>
	 * @param contextClazz
	 * @param toUnmarshal
	 * @return objeto preenchido
	 */
	public <T> T unmarshal(Class<T> contextClazz, String toUnmarshal);
}
