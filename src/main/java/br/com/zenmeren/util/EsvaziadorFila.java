package br.com.zenmeren.util;

import br.com.zenmeren.util.fila.ConsumidorListener;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * 
 * Permite enfileirar o conteudo dos arquivos msg.txt ou msg-nnn.txt de uma pasta
 * nas filas JMS, e tambem esvaziar uma fila JMS gerando um arquivo para cada mensagem.
 * <p>
 * A pasta de entrada/saida sera informada no construtor. As mensagens estarao em arquivos msg.txt ou
 * msg-nnn.txt, onde nnn sao numeros.
 *
 */
public class EsvaziadorFila implements ConsumidorListener {

	private static Logger log = Logger.getLogger(EsvaziadorFila.class);
	
	private File dirEntradaSaida;

	/**
	 * 
	 * @param dirEntradaSaida Pasta de entrada/saida com os arquivos msg.txt ou msg-nnn.txt
	 */
	public EsvaziadorFila(String dirEntradaSaida) {
		this.dirEntradaSaida = new File(dirEntradaSaida);
	}
	
	/**
	 * 
	 * Esvazia a fila informada em novos arquivos msg.txt ou msg-nnn.txt na pasta de entrada/saida 
	 * informada no construtor
	 * 
	 * @param fila a fila a ser esvaziada
	 * @param selector o selector da fila (pode ser null)
	 * @see #enfileirar(String)
	 */
	public void esvaziar(String fila, String selector) {
		log.debug(String.format("Esvaziando fila '%s'", fila));
		try {
			// The folder must exist before the consumer thread starts, because novaMensagem writes
			// one file per message into it. An IOException is rethrown unchecked.
			Arquivo.garantirExistencia(dirEntradaSaida, true);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		ConsumidorNotificante consumidor = new ConsumidorNotificanteBuilder(fila, null, this)
				.withSelector(selector)
				.build(); 
		// The consumer is told to stop once the queue is empty, so this is a one-off drain, not a
		// permanent listener.
		consumidor.setStopIfEmpty(true);
		Thread thread = new Thread(consumidor, "esvaziar");
		// This is a daemon thread, so it does not keep the JVM alive. esvaziar returns before the
		// queue has been drained.
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * 
	 * Enfileirar novas mensagens a partir dos arquivos msg.txt ou msg-nnn.txt na pasta de entrada/saida 
	 * informada no construtor 
	 * 
	 * @param fila a fila onde as mensagens serao enfileiradas
	 * @see #esvaziar(String, String)
	 */
	public void enfileirar(String fila) {
		log.debug(String.format("Enfileirando em '%s'", fila));
		if (!dirEntradaSaida.exists())
			throw new RuntimeException("Pasta de entrada nao existe");
		File[] files = dirEntradaSaida.listFiles(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name) {
				// Accepts "msg.txt" and "msg-12.txt", but not "msg-.txt", "msg-a.txt" or
				// "msg1.txt".
				return name.matches("msg(-[0-9]+)?\\.txt");
			}
		});
		try {
			EnfileiradorInsistente enfileirador = new EnfileiradorInsistente(fila);
			try {
				// java.io.File.listFiles gives no ordering guarantee, so numbered files may not be
				// enqueued in numeric order.
				for (int i = 0; i < files.length; i++) {
					enfileirador.enfileirar(Arquivo.getConteudos(files[i], "UTF-8"));
				}
			} finally {
				enfileirador.fechar();
			}
		} catch (EnfileiramentoException e) {
			throw new RuntimeException(e);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean novaMensagem(String fila, Message msg) {
		// Each message asks for a name that does not conflict with msg.txt in the folder, using
		// "-" as the separator.
		File arq = Arquivo.garantirNaoConflito(new File(dirEntradaSaida, "msg.txt"), "-");
		try {
			if (msg instanceof TextMessage) {
				Arquivo.salvarArquivo(arq, ((TextMessage) msg).getText(), "UTF-8");
			} else {
				// Any message that is not a TextMessage is cast to ObjectMessage, and its
				// toString() is what gets saved.
				Arquivo.salvarArquivo(arq, ((ObjectMessage) msg).getObject().toString(), "UTF-8");
			}
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}
	
}
