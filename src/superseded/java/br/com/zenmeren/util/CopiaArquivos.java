/*
 * Copies each file named in a text file, one path per line, into a destination directory under its
 * own file name; main runs it with a list read from the classpath.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CopiaArquivos {
	public static void copiarArquivos(File arqCaminhos, File dirDestino)
			throws IOException {
		String[] linhas = Arquivo.readLines(arqCaminhos);
		for (String linha : linhas) {
			File file = new File(linha);
			// Only the file name is kept, so two listed paths with the same name map to one target
			// file.
			Arquivo.copiarArquivoBinario(file, new File(dirDestino, file
					.getName()));

		}
	}

	public static void main(String[] args) {
		// Failures are only printed, never rethrown.
		try {
			copiarArquivos(Arquivo.getArquivoRelativoClasspath("/libs.txt"),
					new File(
							"J:/checkouts/exemplo-nfe/exemplo-nfe-periferico/trunk/lib"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
