package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

/**
 * Builds the JmsAdmin implementation named by the fila.jms.adminfactory setting through
 * reflection, then returns that same cached instance on later calls.
 */
public class JmsAdminFactory {
	private static JmsAdmin singletonAdmin;

	private static Config config = ConfigPool.getConfig("fila");

	public static JmsAdmin getJmsAdmin() throws EnfileiramentoException {
		if (singletonAdmin == null) {
			try {
				singletonAdmin = (JmsAdmin) Class.forName(config.getProperty("fila.jms.adminfactory",true))
						.newInstance();
			} catch (Exception ex) {
				// A failure, such as an unknown class or one that is not a JmsAdmin, leaves
				// singletonAdmin null, so the next call tries again.
				throw new EnfileiramentoException(ex);
			}
		}
		return singletonAdmin;
	}

}
