package br.com.zenmeren.util.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class UtilRelatorioCSV {
	/**
	 * Escreve o conteúdo CSV fornecido no stream de saída e o fecha.
	 */
	public static void gerar(RelatorioCSVInterface relCSV, OutputStream out, String encoding) throws IOException {
		// The encoding name must be supported, or the constructor throws
		// UnsupportedEncodingException.
		OutputStreamWriter pw = new OutputStreamWriter(out, encoding);
		try {
			// Escrever as linhas do conteúdo.
			while (relCSV.hasNext()) {
				escreverLinha(relCSV.nextLinha(), pw);
			}
			pw.flush();
		} finally {
			// Closing the writer also closes the caller's stream, even when writing a line fails.
			pw.close();
		}
	}

	/**
	 * Escreve uma linha de informações no writer
	 * 
	 * @param linha     a linha de informações a ser escrita.
	 * @param pw        o writer de destino.
	 */
	private static void escreverLinha(String linha, Writer pw) throws IOException {
		// Every line ends with a bare LF whatever the platform; a null line is written as "null".
		pw.append(linha + "\n");
	}
}
