/*
 * Provides a base JmsAdmin that reads its connection settings from a ReadablePropertyHolder. A
 * holder passed to setPropertyHolder takes priority; without one, the pool config named by
 * getDefaultConfigName is used. getHost, getPort, getUsername and getPassword each resolve a
 * "factory.*" key through getProperty, which asks getPropertyHolder again on every call, so a
 * holder set later applies immediately. Counting messages and adding message properties are left
 * unsupported.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.NotImplementedException;

public abstract class AbstractJmsAdmin implements JmsAdmin, ReadablePropertyHolder {

	private ReadablePropertyHolder primaryConfig;
	
	@Override
	public String getHost() {
		return getProperty("factory.host");
	}

	@Override
	public int getPort() {
		// A missing or non-numeric "factory.port" makes Integer.parseInt throw
		// NumberFormatException; there is no default port.
		return Integer.parseInt(getProperty("factory.port"));
	}

	@Override
    public String getUsername() {
		return getProperty("factory.user");
	}

	@Override
	public String getProperty(String key) {
		return getProperty(key, null);
	}
	
	/**
	 * Subclasses override this to read another pool config, as HornetQ does with "hornetq".
	 */
	protected String getDefaultConfigName() {
		return "jms";
	}
	
	@Override
	public String getProperty(String key, String defaultValue) {
		return getPropertyHolder().getProperty(key, defaultValue);
	}
	
	@Override
	public String getPassword() {
		return getProperty("factory.pass");
	}
	
	@Override
	public ReadablePropertyHolder getPropertyHolder() {
		// The fallback config is looked up again on each call rather than stored.
		if (primaryConfig != null) return primaryConfig;
		return ConfigPool.getConfig(getDefaultConfigName());
	}

	@Override
	public void setPropertyHolder(ReadablePropertyHolder holder) {
		this.primaryConfig = holder;
	}
	
	/**
	 * Operacao nao suportada pela implementacao padrao.
	 */
	@Override
	public int contarMensagens(String nomeFila) throws EnfileiramentoException {
		throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
	}
	
	/**
	 * Operacao nao suportada pela implementacao padrao.
	 */
	@Override
	public void adicionarPropriedadeNaMensagem(Object chave, Object valor, Message mensagem) throws JMSException {
		throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
	}

}
