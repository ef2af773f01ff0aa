package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

/**
 * Implementations are instantiated by class name in JmsAdminFactory, so each needs a no-argument
 * constructor accessible from that package.
 */
public interface JmsAdmin {
	/**
	 * garante que a fila com o nomeFila sera criada se nao existe como objeto 
	 * destination do JMS
	 * @param nomeFila
	 * @throws EnfileiramentoException
	 */
	public abstract Queue garantirFila(String nomeFila)
		throws EnfileiramentoException;

	/**
	 * @return fabrica de conexoes JMS
	 * @throws EnfileiramentoException
	 */
	public abstract ConnectionFactory getConnectionFactory()
		throws EnfileiramentoException;

}
