package br.com.zenmeren.util;

/**
 * Espera sem lançar InterruptedException.
 */
public final class Tempo
{
	private Tempo()
	{
	}

	/**
	 * Espera os milissegundos informados. Uma interrupção é restaurada na thread e a espera termina.
	 */
	public static void esperar(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
