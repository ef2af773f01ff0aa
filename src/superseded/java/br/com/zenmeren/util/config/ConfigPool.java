/*
 * Caches one Config per id in a static map and builds it on the first request.
 */
package br.com.zenmeren.util.config;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConfigPool {

	private static Map<String, Config>	configs	= new HashMap<String, Config>(64);
	private static Logger								log		= Logger.getLogger(ConfigPool.class);

	private ConfigPool() {
	}

	public static Config getConfig(String id) {
		return getConfig(id, false);
	}

	public static Config getConfig(String id, boolean silent) {
		Config c;
		// A failed load is not cached, so the next call for the same id tries again. In silent
		// mode it logs a warning and returns null instead of rethrowing.
		if ((c = configs.get(id)) == null) {
			try {
				c = new Config(id);
			} catch (RuntimeException e) {
				String logMessage = "Ocorreu uma excecao na inicializacao do arquivo de configuracao";
				if (!silent) {
					log.error(logMessage, e);
					throw e;
				} else {
					log.warn(logMessage, e);
					return null;
				}
			}
			configs.put(id, c);
		}
		return c;
	}
}
