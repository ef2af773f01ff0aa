/*
 * Runs the applier for the jvm-teste config and expects its keys set as system properties, except
 * the empty one.
 */
package br.com.zenmeren.util.config;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JavaSystemPropertiesApplierTest {

	@Test
	void aplicaAsChavesDoConfig() {
		JavaSystemPropertiesApplier.main(new String[] { "jvm-teste" });
		assertEquals("valor", System.getProperty("backend.teste.chave"));
		assertNull(System.getProperty("backend.teste.vazia"));
	}
}
