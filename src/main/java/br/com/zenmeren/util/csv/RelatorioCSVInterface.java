package br.com.zenmeren.util.csv;

/**
 * Iterator-like source: callers call nextLinha only while hasNext returns true.
 */
public interface RelatorioCSVInterface {
	/**
	 * Verifica se ainda existem linhas a serem obtidas.
	 */
	public boolean hasNext();

	/**
	 * Retorna a próxima linha do relatório.
	 */
	public String nextLinha();
}
