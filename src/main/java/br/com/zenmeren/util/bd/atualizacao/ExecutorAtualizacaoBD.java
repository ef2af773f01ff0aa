/*
 * A step run before or after one database version, sharing a context map.
 */
package br.com.zenmeren.util.bd.atualizacao;

import java.util.Map;

public interface ExecutorAtualizacaoBD {
	void executar(Map<String, Object> contexto);
}
