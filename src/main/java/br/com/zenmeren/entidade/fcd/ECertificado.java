/*
 * Wraps an X509Certificate together with an alias, an issue date, a URL string and an optional
 * array of URLs. Identity rests on the alias alone: equals, hashCode and compareTo all delegate to
 * getAlias. Two objects with different certificates but the same alias are therefore equal, and a
 * null alias makes all three throw NullPointerException. getUrlsLCR falls back to reading URLs
 * from the certificate through LCR.obterUrlsLCR when no array has been set.
 */
package br.com.zenmeren.entidade.fcd;

import br.com.zenmeren.util.ca.LCR;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

public class ECertificado implements Comparable {

	private Date			dataEmissao;
	private String			urlCrt;
	private String			alias;
	private X509Certificate	certificado;
	private URL[]			urlsLCR;

	public ECertificado() {
	}

	public ECertificado(String alias, X509Certificate cert) {
		this.alias = alias;
		this.certificado = cert;
	}

	/**
	 * Obtém as URLs de LCR a partir do certificado quando nenhuma foi
	 * definida.
	 * 
	 * @return Array com as URLs de LCR, caso exista. Caso contrário, retorna
	 *         uma referência nula.
	 */
	public URL[] getUrlsLCR() {
		try {
			// The fallback result is not stored, so each call without a set array reads the
			// certificate again; with neither set, null is returned.
			if (this.urlsLCR == null && this.certificado != null) {
				return LCR.obterUrlsLCR(this.certificado);
			}
		} catch (IOException ex) {
			// Wraps the checked IOException so the getter keeps a signature without checked
			// exceptions.
			throw new RuntimeException("Erro ao obter a LCR do certificado", ex);
		}

		return this.urlsLCR;
	}

	public void setUrlsLCR(URL[] urlsLCR) {
		this.urlsLCR = urlsLCR;
	}

	public Date getDataEmissao() {
		return this.dataEmissao;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public String getUrlCrt() {
		return this.urlCrt;
	}

	public void setUrlCrt(String urlCrt) {
		this.urlCrt = urlCrt;
	}

	public X509Certificate getCertificado() {
		return this.certificado;
	}

	public void setCertificado(X509Certificate certificado) {
		this.certificado = certificado;
	}

	@Override
	public int compareTo(Object obj) {
		// Raw Comparable: an argument that is not an ECertificado throws ClassCastException.
		ECertificado other = (ECertificado)obj;
		return this.getAlias().compareTo(other.getAlias());
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public int hashCode() {
		return this.getAlias().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so null returns false here.
		if (!(obj instanceof ECertificado)) return false;

		ECertificado other = (ECertificado)obj;

		return this.getAlias().equals(other.getAlias());
	}
}
