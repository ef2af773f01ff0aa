package br.com.zenmeren.util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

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
		// The delimiter is quoted before it is inserted into the regular expression, so characters such as "|"
		// or "." are matched literally.
		return Arrays.asList(conteudo.split("\\s*"+Pattern.quote(delimitador)+"\\s*"));
	}
}
