/*
 * Non-instantiable holder of string constants naming message headers: a reprocessing count and a
 * type.
 */
package br.com.zenmeren.util.fila.restservice;

public class RestServiceHeadersMensagem {

	private RestServiceHeadersMensagem() {

	}

	public static final String QUANTIDADE_REPROCESSAMENTOS = "quantidade_reprocessamentos";
	public static final String TIPO = "tipo";

}
