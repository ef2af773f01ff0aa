/*
 * Selects JBossMQJmsAdminAdapter through the "fila" config, sends a text to queue "jboss" and
 * reads it back within 2000 ms, then checks that the name "sem-jndi" cannot be resolved.
 */
package br.com.zenmeren.util.fila.jms.admin;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.FilaJMS;

import org.junit.jupiter.api.Test;

class JBossMQJmsAdminAdapterTest {

	@Test
	void enviaERecebePelaFilaDoJndi() throws Exception {
		ConfigPool.getConfig("fila").setProperty("fila.classe", FilaJMS.class.getName());
		ConfigPool.getConfig("fila").setProperty("fila.jms.adminfactory", JBossMQJmsAdminAdapter.class.getName());
		AbstractFilaFactory fila = FilaFactory.getInstance();
		fila.getEnfileirador("jboss").enfileirar("via jndi");
		Consumidor c = fila.getConsumidor("jboss");
		assertEquals("via jndi", c.consumirString(2000));
		c.fechar();
		// The failure shows up as EnfileiramentoException when the enqueuer is requested, before
		// any send.
		assertThrows(EnfileiramentoException.class, () -> fila.getEnfileirador("sem-jndi"));
	}
}
