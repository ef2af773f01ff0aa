/*
 * Turns the class name under key fila.classe in the "fila" configuration into an
 * AbstractFilaFactory by reflection. getInstance caches the first one built in a static field;
 * newFila builds a new instance of any given class each time and does not cache it.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

public class FilaFactory {
	
	public static final String ID_CONFIG_FILA = "fila";
	public static final String KEY_CLASSE_FILA = ID_CONFIG_FILA + ".classe";

	/**
	 * Stays null after a failed lookup, so the next getInstance call tries again.
	 */
	private static AbstractFilaFactory singletonFila;

	public static AbstractFilaFactory getInstance() throws EnfileiramentoException {
		if (singletonFila == null) {
			singletonFila = (AbstractFilaFactory) getObjectFromClass(getClassName());
		}
		return singletonFila;
	}
	
	public static AbstractFilaFactory newFila(final String className) throws EnfileiramentoException {
		return (AbstractFilaFactory) getObjectFromClass(className);
	}

	private static String getClassName() throws EnfileiramentoException {

		Config config = ConfigPool.getConfig(ID_CONFIG_FILA);
		String classe = config.getProperty(KEY_CLASSE_FILA);
		// A missing key fails with the configuration file name so the setup can be corrected.
		if (classe == null) {
			throw new EnfileiramentoException("A chave '" + KEY_CLASSE_FILA
					+ "' que especifica a implementacao da AbstractFilaFactory "
					+ "está faltando no arquivo de configuracao da fila:" + config.getNomeArquivoConfiguracao());
		}

		return classe;
	}

	/**
	 * Needs a public no-argument constructor; a missing class gets a message naming it, other
	 * reflection errors are wrapped with the default message.
	 */
	private static Object getObjectFromClass(final String classe) throws EnfileiramentoException {
		try {
			Class<?> c = Class.forName(classe);
			return c.newInstance();
		} catch (ClassNotFoundException e) {
			throw new EnfileiramentoException("Classe " + classe + " nao encontrada.", e);
		} catch (Exception e) {
			throw new EnfileiramentoException(e);
		}
	}

}
