/*
 * Enumerates three message kinds and resolves a name to one of them by a case-insensitive match.
 */
package br.com.zenmeren.util.fila.restservice;

import org.apache.commons.lang3.StringUtils;

public enum RestServiceMensagemType {

	DFE, EVENTO_DFE, INUTILIZACAO_DFE;

	public static RestServiceMensagemType fromName(String tipo) {
		for (RestServiceMensagemType tipoResposta : RestServiceMensagemType.values()) {
			// StringUtils.equalsIgnoreCase is null-safe, so a null name matches no constant and
			// reaches the exception below.
			if (StringUtils.equalsIgnoreCase(tipoResposta.toString(), tipo)) {
				return tipoResposta;
			}
		}

		throw new IllegalArgumentException("Não foi possível identificar tipo de resposta.");
	}

}
