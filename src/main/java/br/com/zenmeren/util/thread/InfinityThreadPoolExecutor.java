package br.com.zenmeren.util.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * {@link ThreadPoolExecutor} customizada que sempre retorna a {@link Runnable} para a fila de threads
 * 
 */
public class InfinityThreadPoolExecutor extends ThreadPoolExecutor {

	/**
	 * Variavel estatica, comum a todos os objetos da classe
	 */
	private static final Logger LOG = Logger.getLogger(InfinityThreadPoolExecutor.class);

	/**
	 * Tempo de espera das threads ociosas, em segundos
	 */
	private static final int TEMPO_ESPERA = 1;

	/**
	 * Quantidade de threads padrao caso nao seja passado a quantidadeThreads
	 */
	private static final int QTD_THREADS_PADRAO = 1;

	public InfinityThreadPoolExecutor(final Runnable runnable, final String nomeThread) {

		this(runnable, nomeThread, QTD_THREADS_PADRAO);
	}

	public InfinityThreadPoolExecutor(final Runnable runnable, final String nomeThread, final int quantidadeThreads) {

		// Core and maximum sizes are equal, so the pool size is fixed; the queue holds as many
		// tasks as there are threads.
		super(quantidadeThreads,                                           // Quantidade mínima de threads
		      quantidadeThreads,                                           // Quantidade máxima de threads
		      TEMPO_ESPERA,                                                // Tempo de espera ativa das threads em segundos
		      TimeUnit.SECONDS,                                            // Unidade de tempo para o tempo de espera das threads
		      new ArrayBlockingQueue<>(quantidadeThreads));                // Fila com bloqueio de leitura e escrita

		this.setThreadFactory(new ThreadFactory() {

			@Override
			public Thread newThread(final Runnable r) {

				return new Thread(r, nomeThread);
			}
		});

		// Submits the same runnable once per thread, so every thread is busy from construction.
		for (int i = 0; i < quantidadeThreads; i++) {
			this.execute(runnable);
		}
	}

	/**
	 * Called after every task ends, whether it returned normally or threw, so the task is always
	 * resubmitted.
	 */
	@Override
	protected void afterExecute(final Runnable r, final Throwable t) {

		super.afterExecute(r, t);

		// This logs at error level even on a normal return, when t is null.
		LOG.error("Alguma falha ocorreu na thread de " + r.getClass() + ", recriando", t);

		this.execute(r);
	}
}
