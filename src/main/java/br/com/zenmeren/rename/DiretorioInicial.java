/*
 * Holds one input directory read from the XML by DistribuidorUtil: its path, its scan interval and
 * the destination directories whose patterns it feeds.
 */
package br.com.zenmeren.rename;

import java.util.List;

public class DiretorioInicial {
	
	private String value;
	/**
	 * Kept as text; VerificaDiretorioInicial parses it with Long.valueOf on every scan, so it must
	 * be numeric.
	 */
	private String intervaloMs;
	private List<DiretorioFinal> diretoriosFinais;
	
	public List<DiretorioFinal> getDiretoriosFinais() {
		return diretoriosFinais;
	}
	public void setDiretoriosFinais(List<DiretorioFinal> diretoriosFinais) {
		this.diretoriosFinais = diretoriosFinais;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getIntervaloMs() {
		return intervaloMs;
	}
	public void setIntervaloMs(String intervaloMs) {
		this.intervaloMs = intervaloMs;
	}
}
