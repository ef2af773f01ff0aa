/*
 * Writes a small properties file and reads it back through SimplePropertiesKeyedConfig as an int,
 * a comma-split list and a boolean. It then checks that setProperty writes to the file, so a fresh
 * instance sees the new value.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimplePropertiesKeyedConfigTest {

	@TempDir
	File dir;

	@Test
	void leTiposEGravaNoArquivo() throws Exception {
		File arquivo = new File(dir, "chaves.properties");
		Arquivo.salvarArquivo(arquivo, "numero=1\nlista=x,y\nligado=true\n");
		SimplePropertiesKeyedConfig config = new SimplePropertiesKeyedConfig(arquivo);
		assertEquals(1, config.getInt("numero"));
		assertEquals(Arrays.asList("x", "y"), config.getList("lista"));
		assertTrue(config.getBoolean("ligado"));
		// A key that is not in the file gives null, not an exception.
		assertNull(config.getProperty("ausente"));

		config.setProperty("numero", 5);
		assertEquals(5, new SimplePropertiesKeyedConfig(arquivo).getInt("numero"));
	}
}
