/*
 * Wraps a non-transactional Enfileirador from the FilaFactory singleton and retries each send.
 * Every enfileirar overload goes to the synchronized _enfileirar, which on failure waits 1 s,
 * replaces the inner sender through initFila and tries again, rethrowing the last error. The
 * constructor creates the inner sender at once, so factory errors surface there.
 */
package br.com.zenmeren.util.fila;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Tenta enfileirar ate o numero de tentativas configurado, reinicializando a fila a cada falha
 */
public class EnfileiradorInsistente implements Enfileirador {

	private static final Logger log = Logger.getLogger(EnfileiradorInsistente.class);
	private static final int TENTATIVAS_PADRAO = 3;
	/**
	 * With a value of zero or less the retry loop never runs and _enfileirar returns without
	 * sending anything.
	 */
	private final int tentativas;
	private Enfileirador fila;
	private final String nomeFila;

	public EnfileiradorInsistente(String nomeFila) throws EnfileiramentoException {
		this(nomeFila, TENTATIVAS_PADRAO);
	}

	public EnfileiradorInsistente(String nomeFila, int tentativas) throws EnfileiramentoException {
		super();
		this.nomeFila = nomeFila;
		this.tentativas = tentativas;
		this.initFila();
	}

	/**
	 * The old sender is closed first, with any close error ignored, then a new one is fetched by
	 * queue name.
	 */
	private void initFila() throws EnfileiramentoException {
		if (this.fila != null) {
			try {
				this.fila.fechar();
			} catch (EnfileiramentoException ex) {
				// SEM IMPORTANCIA
				log.debug("Erro sem importancia ao fechar a fila para reinicializa-la.", ex);
			}
		}
		this.fila = FilaFactory.getInstance().getEnfileirador(this.nomeFila);
	}

	/**
	 * Synchronized so one thread's retries and its replacement of fila do not overlap another's
	 * send. A Message is sent without messageProperties; anything that is neither String nor
	 * Message is cast to Serializable, and a failed cast throws ClassCastException, which is not
	 * retried.
	 */
	public synchronized void _enfileirar(Object objeto, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
		for (int i = 0; i < tentativas; i++) {
			try {
				log.debug("Enfileirando para " + this.nomeFila + " - inicio");

				if (objeto instanceof String) {
					fila.enfileirar((String) objeto, messageProperties);
				} else if (objeto instanceof Message) {
					fila.enfileirar((Message) objeto);
				} else {
					fila.enfileirar((Serializable) objeto, messageProperties);
				}

				log.debug("Enfileirando para " + this.nomeFila + " - fim");
				return;
			} catch (EnfileiramentoException ex) {
				log.warn("Erro enfileirando para " + this.nomeFila, ex);
				// With tentativas = 3: failures at i = 0 and 1 sleep and reinit, the failure at i
				// = 2 is rethrown; an exception from initFila ends the retries at once.
				if (i < tentativas - 1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex1) {
						log.warn("Interromperam meu sono: " + ex1.getMessage(), ex1);
					}
					initFila();
				} else {
					throw ex;
				}
			}
		}
	}

	@Override
	public void fechar() throws EnfileiramentoException {
		this.fila.fechar();
	}

	@Override
	public void enfileirar(String mensagem) throws EnfileiramentoException {
		this._enfileirar(mensagem, null);
	}

	@Override
	public void enfileirar(Serializable objeto) throws EnfileiramentoException {
		this._enfileirar(objeto, null);
	}

	@Override
	public void enfileirar(Serializable objeto, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
		this._enfileirar(objeto, messageProperties);
	}

	@Override
	public void enfileirar(String mensagem, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
		this._enfileirar(mensagem, messageProperties);
	}

	@Override
	public void enfileirar(Message mensagem) throws EnfileiramentoException {
		this._enfileirar(mensagem, null);
	}

}
