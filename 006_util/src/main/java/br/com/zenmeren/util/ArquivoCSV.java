package br.com.zenmeren.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ArquivoCSV {

	public static List<String> getConteudoDoArquivoComoArray(File arquivoCSV) {
		return getConteudoDoArquivoComoArray(arquivoCSV, null);
	}

	public static List<String> getConteudoDoArquivoComoArray(File arquivoCSV, String delimitador) {
		// A null or blank delimiter falls back to ";".
		String conteudo = Arquivo.getConteudos(arquivoCSV).replaceFirst("[\\r\\n]+$", "");
		return delimitador != null && ! delimitador.trim().equals("")
			? getConteudoComoArray(conteudo, delimitador)
			: getConteudoComoArray(conteudo);
	}


	public static List<String> getConteudoComoArray(String conteudo) {
		// Whitespace around each ";" is dropped, and split drops trailing empty entries.
		// Arrays.asList gives a fixed-size list, so add and remove throw.
		return Arrays.asList(conteudo.split("\\s*;\\s*"));
	}

	public static List<String> getConteudoComoArray(String conteudo, String delimitador) {
		// The delimiter is inserted into the regular expression as is, so characters such as "|"
		// or "." keep their regex meaning.
		return Arrays.asList(conteudo.split("\\s*"+delimitador+"\\s*"));
	}
}
