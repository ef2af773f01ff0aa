/*
 * Root of the distribuidor XML; DistribuidorUtil.main starts one scanning thread per entry in
 * diretoriosIniciais.
 */
package br.com.zenmeren.rename;

import java.util.List;

public class Distribuidor {

	private List<DiretorioInicial> diretoriosIniciais;

	public List<DiretorioInicial> getDiretoriosIniciais() {
		return diretoriosIniciais;
	}

	public void setDiretoriosIniciais(
			List<DiretorioInicial> diretoriosIniciais) {
		this.diretoriosIniciais = diretoriosIniciais;
	}
}
