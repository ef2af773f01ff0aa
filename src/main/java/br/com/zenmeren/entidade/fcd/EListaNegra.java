/*
 * Records a rejected certificate as an EAC entry, a serial-number string and a rejection text. The
 * two-argument constructor derives the name and serial from the certificate through Certificado.
 * The no-argument constructor leaves all three fields null for setters to fill.
 */
package br.com.zenmeren.entidade.fcd;

import br.com.zenmeren.util.ca.Certificado;

import java.security.cert.X509Certificate;

public class EListaNegra {

	private EAC		eAC;
	private String	numeroSerieCert;
	private String	infoRejeicao;

	public EListaNegra() {
	}

	public EListaNegra(X509Certificate cert, String infoRejeicao) {
		// Only the name is filled, so this new EAC keeps a null id and its default flags.
		this.eAC = new EAC();
		this.eAC.setNomeAC(Certificado.getCommonNameAC(cert));
		this.numeroSerieCert = Certificado.getNumeroSerie(cert);
		this.infoRejeicao = infoRejeicao;
	}

	public EAC getEAC() {
		return this.eAC;
	}

	public void setEAC(EAC eAC) {
		this.eAC = eAC;
	}

	public String getNumeroSerieCert() {
		return this.numeroSerieCert;
	}

	public void setNumeroSerieCert(String numeroSerieCert) {
		this.numeroSerieCert = numeroSerieCert;
	}

	public String getInfoRejeicao() {
		return this.infoRejeicao;
	}

	public void setInfoRejeicao(String infoRejeicao) {
		this.infoRejeicao = infoRejeicao;
	}
}
