package br.com.zenmeren.util.enuns;

/**
 * Enum que define o modo de envio de emails.
 * 
 * 
 */
public enum ModoEnvioEmail {
	/**
	 * Email sending mode: synchronous, asynchronous in memory, or asynchronous through a queue.
	 */
	SINCRONO, 
	ASSINCRONO_MEMORIA, 
	ASSINCRONO_FILA
	;
}
