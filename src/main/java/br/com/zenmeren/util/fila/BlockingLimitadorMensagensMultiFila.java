/*
 * Does the same throttling as the single-queue limiter, but one instance serves many queues. The
 * cached count and the time of the last real count are kept per queue in two maps keyed by
 * mechanism and queue name. Each call names the queue. That queue's count is refreshed when
 * expired or over the limit, then the thread waits and recounts until the queue is under the
 * limit. All queues share this object's monitor, and wait releases it, so a producer stalled on
 * one queue does not hold up the others.
 */
package br.com.zenmeren.util.fila;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Classe usada para bloquear o produtor enquanto a fila tiver mensagens demais.
 * <p>
 * Plugue la no producer antes do enviar.
 * 
 */
public class BlockingLimitadorMensagensMultiFila {

	private static Logger log = Logger.getLogger(BlockingLimitadorMensagensMultiFila.class);

	private final int intervaloEsperaSeFilaCheiaMs;
	private final int intervaloExpiracaoConsultaMs;

	/**
	 * Entries are added per distinct queue id and never removed; an absent entry reads as 0
	 * through the getters.
	 */
	private Map<String, Long> tsUltimaConsulta = new HashMap<String, Long>();
	private Map<String, Integer> msgsUltimaConsulta = new HashMap<String, Integer>();

	public BlockingLimitadorMensagensMultiFila(int intervaloEsperaSeFilaCheiaMs, int intervaloExpiracaoConsultaMs) {
		this.intervaloEsperaSeFilaCheiaMs = intervaloEsperaSeFilaCheiaMs;
		this.intervaloExpiracaoConsultaMs = intervaloExpiracaoConsultaMs;
	}

	public void limitarQuantidadeMensagens(EnfileiradorInsistente enfileirador, int maxMensagens, boolean incrementar) {
		if (maxMensagens == 0) {
			// sem limite nao pode bloquear
			return;
		}
		synchronized (this) {

			// Keyed by mechanism as well as name, so equal queue names on different mechanisms
			// keep separate counts.
			String idFila = getIdFila(enfileirador);

			if (incrementar) {
				setMsgsUltimaConsulta(idFila, (getMsgsUltimaConsulta(idFila) + 1));
			}

			// For a queue not seen before the timestamp reads 0, so its first call always fetches
			// a real count.
			if (((System.currentTimeMillis() - getTsUltimaConsulta(idFila)) > this.intervaloExpiracaoConsultaMs)
					|| (getMsgsUltimaConsulta(idFila) > maxMensagens)) {
				try {
					setMsgsUltimaConsulta(idFila, enfileirador.contarMensagens());
					setTsUltimaConsulta(idFila, System.currentTimeMillis());
				} catch (EnfileiramentoException e) {
					log.error("Contagem de mensagens falhou ou nao eh suportada: " + e.getMessage(), e);
					// The caller sends without blocking; this queue's cache keeps any increment
					// made above.
					return;
				}
			}

			while (getMsgsUltimaConsulta(idFila) >= maxMensagens) {
				try {
					log.warn(MessageFormat.format(
							"Dormindo {0} segundos pois a fila {1} tem mais de {2} mensagens acumuladas!",
							intervaloEsperaSeFilaCheiaMs / 1000, enfileirador.getNomeFila(), maxMensagens));
					// espera com timeout antes de recontar as mensagens
					wait(intervaloEsperaSeFilaCheiaMs);
				} catch (InterruptedException e) {
					log.warn("Interrupted");
					Thread.currentThread().interrupt();
					return;
				}

				try {
					setMsgsUltimaConsulta(idFila, enfileirador.contarMensagens());
					setTsUltimaConsulta(idFila, System.currentTimeMillis());
				} catch (EnfileiramentoException e) {
					log.error("Contagem de mensagens falhou ou nao eh suportada: " + e.getMessage(), e);
					return;
				}
			}
		}
	}

	private String getIdFila(EnfileiradorInsistente fila) {
		// Gives "m1|pedidos" for mechanism " m1 " and queue "pedidos", or just "pedidos" when the
		// mechanism is blank or null.
		String mecanismo = (StringUtils.isNotBlank(fila.getIdMecanismo()) ? (fila.getIdMecanismo().trim() + '|')
				: (""));
		return mecanismo + fila.getNomeFila();
	}

	private void setMsgsUltimaConsulta(String idFila, int msgsUltimaConsulta) {
		this.msgsUltimaConsulta.put(idFila, msgsUltimaConsulta);
	}

	private int getMsgsUltimaConsulta(String idFila) {
		Integer msgs = msgsUltimaConsulta.get(idFila);

		// Reads 0 for a queue not yet counted, so the arithmetic above needs no null checks.
		return (msgs == null ? 0 : msgs);
	}

	private long getTsUltimaConsulta(String idFila) {
		Long ts = tsUltimaConsulta.get(idFila);

		return (ts == null ? 0 : ts);
	}

	private void setTsUltimaConsulta(String idFila, long tsUltimaConsulta) {
		this.tsUltimaConsulta.put(idFila, tsUltimaConsulta);
	}

}
