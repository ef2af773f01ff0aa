/*
 * Holds the configuration keys used by the version lookup.
 */
package br.com.zenmeren.util.versao;

public interface VersaoKeys
{
	// VERSAO
	public static final String VERSAO_CONFIG = "versao";

	// Versao do cliente
	public static final String VERSAO_CLIENTE = VERSAO_CONFIG + ".cliente";

}
