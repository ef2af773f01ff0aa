/*
 * JAXB bean bound to the XML type erroSchema: texto and traducao map to elements, while id is
 * marked transient and stays out of the XML. The annotations sit on the getters, so binding goes
 * through the properties.
 */
package br.com.zenmeren.util.xml.jaxbErrosSchema;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "erroSchema")
public class ErroSchemaJAXB {

	private Integer id;
	private String texto;
	private String traducao;

	@XmlElement
	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}
	
	@XmlElement
	public String getTraducao() {
		return traducao;
	}
	
	public void setTraducao(String traducao) {
		this.traducao = traducao;
	}
	
	@XmlTransient
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
}
