package br.com.zenmeren.rename;

import java.io.FileNotFoundException;

public class Teste {

	/**
	 * This behaves like DistribuidorUtil.main with no argument: it always reads the default
	 * distribuidor.xml.
	 */
	public static void main(String[] args) throws FileNotFoundException {
		//  Le o distribuidor.xml
		Distribuidor distribuidor = DistribuidorUtil.getDistribuidor();

		// Dispara um agente para cada diretorio inicial.
		for (DiretorioInicial diretorioInicial : distribuidor.getDiretoriosIniciais()) {
			new Thread(new VerificaDiretorioInicial(diretorioInicial)).start();
		}
	}
}
