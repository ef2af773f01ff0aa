/*
 * Creates one JmsAdmin per mechanism id and caches it. The class is named by
 * "fila.jms.adminfactory" in the pool config "fila" or "fila-<id>". A null id is stored under a
 * sentinel key. The id is passed to a String constructor when the class has one, otherwise the
 * no-arg constructor is used.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JmsAdminFactory {
	
	private static final String CHAVE_MECANISMO_PADRAO = "#_PADRAO_#";
	
	private static Map<String, JmsAdmin> mapAdmin = new ConcurrentHashMap<String, JmsAdmin>();
		
	public static JmsAdmin getJmsAdmin(String idMecanismo) throws EnfileiramentoException {
		// ConcurrentHashMap rejects null keys, so a null id is mapped to this sentinel.
		String chave = idMecanismo != null ? idMecanismo : CHAVE_MECANISMO_PADRAO;
		JmsAdmin jmsAdmin = mapAdmin.get(chave);
		if (jmsAdmin == null) {
			// The map is checked again under the class lock so two threads cannot both create an
			// admin for the same key.
			synchronized(JmsAdminFactory.class) {
				jmsAdmin = mapAdmin.get(chave);
				if (jmsAdmin == null) {
					try {
						Class<?> clazz = Class.forName(getConfig(idMecanismo).getProperty("fila.jms.adminfactory", true));
						try {
							Constructor<?> c = clazz.getConstructor(String.class);
							// A null id is passed as is; the ActiveMQ adapter then falls back to
							// its "activemq" config.
							jmsAdmin = (JmsAdmin) c.newInstance(idMecanismo);
						} catch (NoSuchMethodException e) {
							// Classe sem construtor que recebe String
							jmsAdmin = (JmsAdmin) clazz.newInstance();
						}
						// Only successful creations are cached, so a failure is retried on the
						// next request.
						mapAdmin.put(chave, jmsAdmin);
					} catch (Exception ex) {
						throw new EnfileiramentoException(ex);
					}
				}
			}
		}
		return jmsAdmin;
	}
	
	private static Config getConfig(String idMecanismo) {
		// Example: id "x" reads config "fila-x"; a null id reads "fila".
		return ConfigPool.getConfig("fila"+(idMecanismo != null ? "-" + idMecanismo : ""));
	}
}
