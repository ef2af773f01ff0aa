package br.com.zenmeren.util.xml.jaxbErrosSchema;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Esta classe servirá para gerar a lista dos XML's de cada ErroSchema.
 */
@XmlRootElement
public class ListaErroSchema {

	/**
	 * LinkedHashSet keeps insertion order. ErroSchemaJAXB does not override equals, so only the
	 * very same instance counts as a duplicate.
	 */
	private Set<ErroSchemaJAXB> listaErros = new LinkedHashSet<ErroSchemaJAXB>();

	public Set<ErroSchemaJAXB> getListaErros() {
		return listaErros;
	}

	public void setListaErros(Set<ErroSchemaJAXB> listaErros) {
		this.listaErros = listaErros;
	}
	
}
