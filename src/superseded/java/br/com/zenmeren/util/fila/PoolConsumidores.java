package br.com.zenmeren.util.fila;

import java.util.HashSet;
import java.util.Set;

import javax.jms.Message;

/**
 * Faz um poll em mais de uma fila.
 */
public class PoolConsumidores implements ConsumidorListener {

	/**
	 * Defaults per queue: 200 ms receive timeout and a 1 s pause after an empty poll.
	 */
	private static final long DELAY_PADRAO = 1000;
	private static final long TIMEOUT_PADRAO = 200;
	private final ConsumidorListener listener;
	/**
	 * One ConsumidorNotificante and thread per queue, all reporting to this object.
	 */
	private final ConsumidorNotificante[] consumidores;
	private final String[] idFilas;

	/**
	 * Fica fazendo um "polling" (consumir mensagem) em mais de uma fila
	 * 
	 * @param idFilas nomes das filas
	 * @param listener quando chegar uma mensagem, vai ser a executada aqui
	 *            Atencao: chamado de dentro de synchronized (logo, tem de ser rapido para nao atrapalhar o tratamento das outras filas)
	 * @param isDaemon a thread tem de ser daemon (on/off)
	 * @param timeout timeout na fila onde sera consumido
	 * @param delayIfEmpty se a fila estiver vazia, fica assim milisegundos antes de dar nova tentativa
	 */
	public PoolConsumidores(final String[] idFilas, final ConsumidorListener listener, final boolean isDaemon, final long timeout, final long delayIfEmpty) {
		// Fewer than two queues or a repeated id is rejected before any thread starts; a single
		// null id passes the duplicate check.
		if (idFilas == null || idFilas.length < 2) {
			throw new IllegalArgumentException("Devem ser especificadas ao menos duas filas: " + idFilas);
		} else {
			Set<String> set = new HashSet<>();
			for (int i = 0; i < idFilas.length; i++) {
				if (set.contains(idFilas[i])) {
					throw new IllegalArgumentException("Existem duas filas com o mesmo id: " + idFilas[i]);
				} else {
					set.add(idFilas[i]);
				}
			}
			this.idFilas = idFilas;
			this.listener = listener;			
			this.consumidores = new ConsumidorNotificante[idFilas.length];

			// Threads start inside the constructor and no reference to them is kept; nothing in
			// this class calls parar on the consumers.
			for (int i = 0; i < idFilas.length; i++) {
				consumidores[i] = new ConsumidorNotificante(idFilas[i], this, timeout, delayIfEmpty);
				Thread thread = new Thread(consumidores[i]);
				thread.setDaemon(isDaemon);
				thread.start();
			}
		}
	}
	
	public PoolConsumidores(final String[] idFilas, final ConsumidorListener listener) {
		this(idFilas, listener, false, TIMEOUT_PADRAO, DELAY_PADRAO);
	}

	/**
	 * synchronized serialises the listener across all queues: while one message is handled, the
	 * other threads wait here holding their received message uncommitted.
	 */
	@Override
	public synchronized boolean novaMensagem(final String fila, final Message msg) {
		return listener.novaMensagem(fila, msg);
	}

	/**
	 * Demo with two queues and a listener that takes 1 s per message, so messages from both queues
	 * are handled one at a time. The consumer threads are not daemon, so the program keeps running
	 * after main returns.
	 */
	public static void main(String[] args) throws Exception {
		new PoolConsumidores(new String[] { "fila1", "fila2" }, 
				new ConsumidorListener() {
					@Override
					public boolean novaMensagem(final String fila, Message msg) {
						System.out.println(String.format("MENSAGEM RECEBIDA da fila %s: %s ", fila, msg));
						
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						return true;
					}
				});
		AbstractFilaFactory filaFactory = FilaFactory.getInstance();
		Enfileirador fila1 = filaFactory.getEnfileirador("fila1");
		Enfileirador fila2 = filaFactory.getEnfileirador("fila2");
		
		fila1.enfileirar("###### MENSAGEM 1a ########");
		fila2.enfileirar("###### MENSAGEM 2a ########");

		fila1.enfileirar("###### MENSAGEM 1b ########");
		fila2.enfileirar("###### MENSAGEM 2b ########");

		fila1.enfileirar("###### MENSAGEM 1c ########");
		fila2.enfileirar("###### MENSAGEM 2c ########");

		fila1.enfileirar("###### MENSAGEM 1d ########");
		fila2.enfileirar("###### MENSAGEM 2d ########");

		fila2.enfileirar("###### MENSAGEM 2e ########");
		fila2.enfileirar("###### MENSAGEM 2f ########");
		fila2.enfileirar("###### MENSAGEM 2g ########");

		fila1.enfileirar("###### MENSAGEM 1e ########");
		fila1.enfileirar("###### MENSAGEM 1f ########");
		fila1.enfileirar("###### MENSAGEM 1g ########");
		fila1.enfileirar("###### MENSAGEM 1h ########");

		fila2.enfileirar("###### MENSAGEM 2h ########");
		fila2.enfileirar("###### MENSAGEM 2i ########");
		
		fila1.fechar();
		fila2.fechar();
	}

}
