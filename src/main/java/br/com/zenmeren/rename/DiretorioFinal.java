package br.com.zenmeren.rename;

/**
 * One destination directory from distribuidor.xml: its path and the regular expression that the
 * file names moved there must match.
 */
public class DiretorioFinal {

	private String value;
	private String expression;

	public String getValue() {
		return value;
	}
	public String getExpression() {
		return expression;
	}
}
