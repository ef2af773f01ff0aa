/*
 * Holds mutable data for one record keyed by a Long id: a name and an alias, a URL string, three
 * Date values, an int interval and two single-character flags. Every field has a plain getter and
 * setter with no checks, so the Date objects handed in or out are the same instances the caller
 * holds. ELCR and EListaNegra each point at one EAC, and EListaNegra's certificate constructor
 * builds one with only the name filled.
 */
package br.com.zenmeren.entidade.fcd;

import java.util.Date;

public class EAC {

	/**
	 * Boxed Long, so it stays null until a caller assigns it.
	 */
	private Long			idAC;
	private String			nomeAC;
	private String			aliasAC;
	private Date			horaProximaAtualizacaoLCR;
	private Date			horaUltimaAtualizacaoLCR;
	/**
	 * The setter accepts any char, so keeping to the two allowed values is left to callers.
	 */
	private char			lcrDelta				= 'N';	// S ou N.
	private String			urlLCR;
	private Date			horaDisponibLCR;
	/**
	 * Primitive int, so it reads 0 until set; no unit is fixed by this class.
	 */
	private int				intervaloAtualCert;
	/**
	 * Starts at 'N' like lcrDelta and is stored by its setter without any check.
	 */
	private char			statusAutaliLCR			= 'N';	// ALTERAR PARA "A" QUANDO A LISTA
															// ESTÁ
															// DESATUALIZADA E "N" PARA NORMAL.
															// UTILIZAR APENAS CARACTERES.

	public Long getIdAC() {
		return this.idAC;
	}

	public void setIdAC(Long idAC) {
		this.idAC = idAC;
	}

	public String getNomeAC() {
		return this.nomeAC;
	}

	public void setNomeAC(String nomeAC) {
		this.nomeAC = nomeAC;
	}

	public Date getHoraProximaAtualizacaoLCR() {
		return this.horaProximaAtualizacaoLCR;
	}

	public void setHoraProximaAtualizacaoLCR(Date horaProximaAtualizacaoLCR) {
		this.horaProximaAtualizacaoLCR = horaProximaAtualizacaoLCR;
	}

	public Date getHoraUltimaAtualizacaoLCR() {
		return this.horaUltimaAtualizacaoLCR;
	}

	public void setHoraUltimaAtualizacaoLCR(Date horaUltimaAtualizacaoLCR) {
		this.horaUltimaAtualizacaoLCR = horaUltimaAtualizacaoLCR;
	}

	public char getLcrDelta() {
		return this.lcrDelta;
	}

	public void setLcrDelta(char lcrDelta) {
		this.lcrDelta = lcrDelta;
	}

	public String getUrlLCR() {
		return this.urlLCR;
	}

	public void setUrlLCR(String urlLCR) {
		this.urlLCR = urlLCR;
	}

	public Date getHoraDisponibLCR() {
		return this.horaDisponibLCR;
	}

	public void setHoraDisponibLCR(Date horaDisponibLCR) {
		this.horaDisponibLCR = horaDisponibLCR;
	}

	public int getIntervaloAtualCert() {
		return this.intervaloAtualCert;
	}

	public void setIntervaloAtualCert(int intervaloAtualCert) {
		this.intervaloAtualCert = intervaloAtualCert;
	}

	public char getStatusAutaliLCR() {
		return this.statusAutaliLCR;
	}

	public void setStatusAutaliLCR(char statusAutaliLCR) {
		this.statusAutaliLCR = statusAutaliLCR;
	}

	public String getAliasAC() {
		return aliasAC;
	}

	public void setAliasAC(String aliasAC) {
		this.aliasAC = aliasAC;
	}
}
