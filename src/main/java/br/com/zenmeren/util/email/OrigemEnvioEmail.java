/*
 * Tags where an email send came from, each constant carrying a Portuguese display label returned
 * by getDescricao.
 */
package br.com.zenmeren.util.email;

public enum OrigemEnvioEmail {

	NAO_DEFINIDO("Não definido"),
	PAINEL("Painel de Impressão"),
	MOTOR("Motor de Impressão"),
	OOBJ_RECEBE("Recebe DF-e"),
	OOBJ_MAILER("Oobj Mailer");

	private final String descricao;

	private OrigemEnvioEmail(String descricao) {
		this.descricao = descricao;
	}

	public String getDescricao() {
		return descricao;
	}

}
