/*
 * Blocks a producer thread while one queue holds too many messages. A cached count and its
 * timestamp are shared by all callers under this object's monitor. The count is refreshed when the
 * cache expires or passes the limit, then the thread waits and recounts until the queue is below
 * the limit.
 */
package br.com.zenmeren.util.fila;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

public class BlockingLimitadorMensagensFila
{
	private static final Logger	LOG	= Logger.getLogger(BlockingLimitadorMensagensFila.class);

	private final Fila			enfileirador;
	private final int intervaloEsperaSeFilaCheiaMs;
	private final int intervaloExpiracaoConsultaMs;
	
	/**
	 * Starts at 0, so the first call always finds the cache expired and fetches a real count.
	 */
	private long				tsUltimaConsulta	= 0;
	private int					msgsUltimaConsulta	= 0;
	
	public BlockingLimitadorMensagensFila(Fila fila, int intervaloEsperaSeFilaCheiaMs, int intervaloExpiracaoConsultaMs)
	{
		this.enfileirador = fila;
		this.intervaloEsperaSeFilaCheiaMs = intervaloEsperaSeFilaCheiaMs;
		this.intervaloExpiracaoConsultaMs = intervaloExpiracaoConsultaMs;
	}
	
	public void limitarQuantidadeMensagens(int maxMensagens, boolean incrementar)
	{
		// A limit of 0 means unlimited; it returns before taking the lock.
		if (maxMensagens == 0)
		{
			// sem limite nao pode bloquear
			return;
		}
		synchronized (this)
		{
			if (incrementar)
			{
				// Counts the message about to be sent. With a limit of 100 and a cached 100, this
				// makes 101, which forces a recount below.
				msgsUltimaConsulta++;
			}

			if ((System.currentTimeMillis() - tsUltimaConsulta) > this.intervaloExpiracaoConsultaMs || (msgsUltimaConsulta > maxMensagens))
			{
				try
				{
					this.msgsUltimaConsulta = enfileirador.contarMensagens();
					this.tsUltimaConsulta = System.currentTimeMillis();
				}
				catch (EnfileiramentoException e)
				{
					LOG.error("Contagem de mensagens falhou ou nao eh suportada: " + e.getMessage(), e);
					// Without a count the limit cannot be checked, so the caller goes through
					// unblocked.
					return;
				}
			}

			// Stays here, recounting after every wait, until the count is below maxMensagens or the
			// thread is interrupted.
			while (msgsUltimaConsulta >= maxMensagens)
			{
                try
                {
                    // wait releases this monitor while sleeping, so other producers can enter and
                    // block too. The logged seconds use integer division, so 1500 ms shows as 1.
                    LOG.warn(MessageFormat.format("Dormindo {0} segundos pois a fila {1} tem mais de {2} mensagens acumuladas!",
                            intervaloEsperaSeFilaCheiaMs / 1000, enfileirador.getNomeFila(), maxMensagens));
                    // espera com timeout antes de recontar as mensagens
                    wait(intervaloEsperaSeFilaCheiaMs);
                }
                catch (InterruptedException e)
                {
                    LOG.warn("Interrupted");
                    // Restores the interrupt flag and stops limiting, so an interrupted producer
                    // proceeds.
                    Thread.currentThread().interrupt();
                    return;
                }

				try
				{
					this.msgsUltimaConsulta = enfileirador.contarMensagens();
					this.tsUltimaConsulta = System.currentTimeMillis();
				}
				catch (EnfileiramentoException e)
				{
					LOG.error("Contagem de mensagens falhou ou nao eh suportada: " + e.getMessage(), e);
					return;
				}
			}
		}
	}
}
