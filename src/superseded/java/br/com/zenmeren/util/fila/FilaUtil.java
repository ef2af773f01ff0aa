package br.com.zenmeren.util.fila;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class FilaUtil {
	
	/**
	 * Cria o messageSelector que deve ser inserido no destino para dar select.
	 * 
	 * @param messageProperties propriedades
	 * @return NULO se a lista passada estiver vazia/nula
	 */
	public static String montarMessageSelector(Map<String, String> messageProperties) {
		String messageSelector = null;

		if (messageProperties != null && messageProperties.size() > 0) {
			StringBuilder sb = new StringBuilder(255);
			boolean first = true;

			Set<Map.Entry<String, String>> entries = messageProperties.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				if (first == false) {
					sb.append(" AND ");
				}

				sb.append("(").append(entry.getKey()).append(" = ").append(entry.getValue()).append(")");
				first = false;
			}

			messageSelector = sb.toString();
		}
		
		return messageSelector;
	}

	/**
	 * The current time is read once, when the selector is built, so messages whose notBeforeProp
	 * falls due later are never matched by this consumer.
	 */
	public static Consumidor newConsumidorAgendado(final String idFila, final String messageSelector, final String notBeforeProp, final boolean acceptNotTagged)
			throws EnfileiramentoException {
		
		// aceita apenas mensagens cuja propriedade notBeforeProp ja foi atingida
		StringBuilder sb = new StringBuilder();

		if (StringUtils.isNotBlank(messageSelector)) {
			sb.append("(").append(messageSelector).append(") AND ");
		}

		// Example with selector s, property p, acceptNotTagged true and now = 1000: (s) AND ((p <=
		// 1000L) OR (p IS NULL)).
		sb.append("((").append(notBeforeProp).append(" <= ").append(new Date().getTime()).append("L)");

		if (acceptNotTagged) {
			sb.append(" OR (").append(notBeforeProp).append(" IS NULL)");
		}

		sb.append(")");
		
		return FilaFactory.getInstance().getConsumidor(idFila, false, sb.toString());
	}

}
