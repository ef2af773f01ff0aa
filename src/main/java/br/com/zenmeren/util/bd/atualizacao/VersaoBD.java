/*
 * Describes one database version: its id, whether schema or data changed, and the step classes to
 * run before and after.
 */
package br.com.zenmeren.util.bd.atualizacao;

public interface VersaoBD {
	/**
	 * Identificador da versão.
	 * 
	 * @return id
	 */
	String getId();

	boolean isMudouSchema();

	boolean isMudouDados();

	Class<? extends ExecutorAtualizacaoBD>[] getExecutoresAntes();
	Class<? extends ExecutorAtualizacaoBD>[] getExecutoresDepois();
}
