/*
 * Checks SistemaProperties read from a file in a folder and from the classpath, with defaults for
 * absent keys.
 */
package br.com.zenmeren.util.config.sistemaproperties;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SistemaPropertiesTest {

	@TempDir
	File dir;

	// getInstance keeps the first instance; each case builds its own
	@AfterEach
	void esquecerInstancia() throws Exception {
		Field instance = SistemaProperties.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	void valoresEPadroes() throws Exception {
		// is.bureau is present but empty and must still read as true. The SAT timeout is absent
		// and must fall back to 3000. With only these two keys, the required-properties check
		// fails.
		Arquivo.salvarArquivo(new File(dir, "sistema.properties"), "is.central=true\nis.bureau=\n");
		SistemaProperties sistema = SistemaProperties.getInstance(dir);
		assertTrue(sistema.isCentral());
		assertTrue(sistema.isBureau());
		assertEquals(OrigemConfig.FILE, sistema.getOrigemConfig());
		assertEquals("3000", sistema.getTimeoutSatService());
		assertFalse(SistemaProperties.requiredPropertiesInformed(sistema.getConfig().getProperties()));
	}

	@Test
	void doClasspath() {
		// With no folder, values come from the classpath file: not central, and tpEmis decided by
		// property.
		SistemaProperties sistema = SistemaProperties.getInstance();
		assertFalse(sistema.isCentral());
		assertEquals(MetodoTpEmis.PROPRIEDADE, sistema.getMetodoDeterminacaoTpEmis());
	}
}
