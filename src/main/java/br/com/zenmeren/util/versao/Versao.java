/*
 * Gives the client version string, read from the "versao" configuration through one shared
 * instance that the factory builds on first request.
 */
package br.com.zenmeren.util.versao;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

public class Versao
{
	private static Versao instance;
	private Config versaoConfig;

	private Versao()
	{

		this.versaoConfig = ConfigPool.getConfig(VersaoKeys.VERSAO_CONFIG);

	}

	public static Versao getInstance()
	{

		if (instance == null)
		{
			instance = (Versao) FactoryUtil.getFactory().get(Versao.class);
		}

		return instance;

	}

	public String getVersaoCliente()
	{

		// Returns an empty string when the key is absent.
		return this.versaoConfig.getProperty(VersaoKeys.VERSAO_CLIENTE, "", false);

	}

}
