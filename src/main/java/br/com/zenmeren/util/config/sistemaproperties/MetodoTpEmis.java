/*
 * Values parsed by name from the metodo.determinacao.tpEmis setting; PROPRIEDADE is its default.
 */
package br.com.zenmeren.util.config.sistemaproperties;

@Deprecated
public enum MetodoTpEmis {
	PROPRIEDADE,
	CADASTRO
}
