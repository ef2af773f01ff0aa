/*
 * Holds the holder data of a certificate as mutable fields, each with one getter and one setter.
 * Nothing is validated or formatted, so each value is kept exactly as it was set, null included.
 */
package br.com.zenmeren.entidade.fcd;

import java.util.Date;

/**
 * Dados do titular lidos de um certificado da ICP-Brasil (preenchidos pelo Extrator).
 */
public class EDadosCertificado {

	/**
	 * Each field starts as null and stays null until its setter is called.
	 */
	private String	nomeResp;
	private String	cnpj;
	private String	cpf;
	private String	pisPasep;
	private String	numeroRg;
	private String	orgaoExpUfRg;
	private String	cn;
	private String	issuerCn;
	/**
	 * The getter returns the same Date object that was stored, so a caller that changes it also
	 * changes this object.
	 */
	private Date	dataNascimento;

	public String getNomeResp() {
		return this.nomeResp;
	}

	public void setNomeResp(String nomeResp) {
		this.nomeResp = nomeResp;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCpf() {
		return this.cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getPisPasep() {
		return this.pisPasep;
	}

	public void setPisPasep(String pisPasep) {
		this.pisPasep = pisPasep;
	}

	public String getNumeroRg() {
		return this.numeroRg;
	}

	public void setNumeroRg(String numeroRg) {
		this.numeroRg = numeroRg;
	}

	public String getOrgaoExpUfRg() {
		return this.orgaoExpUfRg;
	}

	public void setOrgaoExpUfRg(String orgaoExpUfRg) {
		this.orgaoExpUfRg = orgaoExpUfRg;
	}

	public String getCn() {
		return this.cn;
	}

	public void setCn(String cn) {
		this.cn = cn;
	}

	public String getIssuerCn() {
		return this.issuerCn;
	}

	public void setIssuerCn(String issuerCn) {
		this.issuerCn = issuerCn;
	}

	public Date getDataNascimento() {
		return this.dataNascimento;
	}

	public void setDataNascimento(Date dataNascimento) {
		this.dataNascimento = dataNascimento;
	}
}
