package br.com.zenmeren.util.email.serializacao;

/**
 * 
 * IProcessadorEmailSerializado é a interface tratadora de emails serializados.
 * 
 */
public interface IProcessadorEmailSerializado {

	/**
	 * Processa email serializado.
	 * 
	 * @param pathEmailSerializado
	 *            email serializado.
	 */
	public void processarEmailSerializado(Object pathEmailSerializado);
}
