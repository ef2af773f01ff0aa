/*
 * Builds an environment from three sources in order: the OS environment, system properties, then
 * the "ambiente-teste" config. It checks that the earlier source wins when several hold a key, and
 * that a default comes back only when no usable value is found.
 */
package br.com.zenmeren.env;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.config.ConfigPoolPropertySource;

import org.junit.jupiter.api.Test;

class DefaultPropertyEnvironmentTest {

	@Test
	void ambienteDepoisPropriedadesDepoisConfig() {
		PropertyEnvironment env = new DefaultPropertyEnvironment();
		env.addPropertySource(new SystemEnvironmentPropertySource());
		env.addPropertySource(new SystemPropertiesPropertySource());
		env.addPropertySource(new ConfigPoolPropertySource("ambiente-teste"));
		// PATH is also set as a system property, yet the OS value must come back, because the
		// environment source was added first.
		System.setProperty("PATH", "da-propriedade");
		System.setProperty("teste.host", "da-propriedade");

		assertEquals(System.getenv("PATH"), env.getProperty("PATH"));
		assertEquals("da-propriedade", env.getProperty("teste.host"));
		// No system property sets teste.porta, so this value can only come from the config source.
		assertEquals("61616", env.getProperty("teste.porta"));
		assertEquals("padrao", env.getProperty("teste.vazia", "padrao"));
		assertEquals("padrao", env.getProperty("teste.ausente", "padrao"));
		assertNull(env.getProperty("teste.ausente"));
	}
}
