/*
 * Pairs one EAC with a serial-number string; both are plain mutable properties with no validation.
 */
package br.com.zenmeren.entidade.fcd;

public class ELCR {

	private EAC		eAC;
	private String	numrSerieCerti;

	public String getNumrSerieCerti() {
		return this.numrSerieCerti;
	}

	public void setNumrSerieCerti(String numrSerieCerti) {
		this.numrSerieCerti = numrSerieCerti;
	}

	public EAC getEAC() {
		return this.eAC;
	}

	public void setEAC(EAC eAC) {
		this.eAC = eAC;
	}
}
