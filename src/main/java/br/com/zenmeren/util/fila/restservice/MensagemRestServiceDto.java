/*
 * Serializable holder for seven values: an issuer document string, environment type, model code,
 * year, series, document number and a two-part state string. All fields use wrapper types, so each
 * may be null. Values are set through the full constructor or the setters, and toString prints
 * them in JSON style.
 */
package br.com.zenmeren.util.fila.restservice;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class MensagemRestServiceDto implements Serializable {

	/**
	 * A fixed version ID keeps serialized instances readable for as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1266746565187439779L;

	private String documentoEmitente;
	private Integer tipoAmbiente;
	private Integer codigoModelo;
	private Integer ano;
	private Integer serie;
	private Long numeroDocumento;
	private String uf;

	/**
	 * Leaves every field null until the setters are called.
	 */
	public MensagemRestServiceDto() {
	}

	/**
	 * The parameter named modelo is stored in codigoModelo.
	 */
	public MensagemRestServiceDto(String documentoEmitente, Integer tipoAmbiente, Integer modelo, Integer ano,
			Integer serie, Long numeroDocumento, String uf) {
		super();
		this.documentoEmitente = documentoEmitente;
		this.tipoAmbiente = tipoAmbiente;
		this.codigoModelo = modelo;
		this.ano = ano;
		this.serie = serie;
		this.numeroDocumento = numeroDocumento;
		this.uf = uf;
	}

	public String getDocumentoEmitente() {
		return documentoEmitente;
	}

	public void setDocumentoEmitente(String documentoEmitente) {
		this.documentoEmitente = documentoEmitente;
	}

	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(Integer tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	public Integer getCodigoModelo() {
		return codigoModelo;
	}

	public void setCodigoModelo(Integer modelo) {
		this.codigoModelo = modelo;
	}

	public Integer getAno() {
		return ano;
	}

	public void setAno(Integer ano) {
		this.ano = ano;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Long getNumeroDocumento() {
		return numeroDocumento;
	}

	public void setNumeroDocumento(Long numeroDocumento) {
		this.numeroDocumento = numeroDocumento;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	@Override
	public String toString() {
		// The key printed for codigoModelo is "modelo", so log output uses a different name from
		// the getter.
		return new ToStringBuilder(this, ToStringStyle.JSON_STYLE).append("documentoEmitente", documentoEmitente)
				.append("tipoAmbiente", tipoAmbiente).append("modelo", codigoModelo).append("ano", ano)
				.append("serie", serie).append("numeroDocumento", numeroDocumento).append("uf", uf).toString();
	}

}
