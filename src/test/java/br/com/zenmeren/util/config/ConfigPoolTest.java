/*
 * Checks ConfigPool lookup. Classpath configs are cached per name, and a missing one gives null
 * when asked. A config read from a folder reloads after its file changes and writes new keys back.
 * A config found nowhere is created beside the second candidate file.
 */
package br.com.zenmeren.util.config;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPoolTest {

	@TempDir
	File dir;

	@Test
	void doClasspath() {
		Config config = ConfigPool.getConfig("config");
		assertEquals("10", config.getProperty("tamanhoLimiteArquivo"));
		// The same name must return the same cached instance.
		assertSame(config, ConfigPool.getConfig("config"));
		assertNull(ConfigPool.getConfig("nao-existe", true));
	}

	@Test
	void daPastaRecarregaESalva() throws Exception {
		File arquivo = new File(dir, "app.properties");
		Arquivo.salvarArquivo(arquivo, "config.dinamica=true\nchave=1\n");
		Config config = ConfigPool.getConfig("app", dir);
		assertEquals("1", config.getProperty("chave"));

		Arquivo.salvarArquivo(arquivo, "config.dinamica=true\nchave=2\n");
		// Moves the modification time 5 s ahead so the change is seen even where the file system
		// keeps coarse timestamps.
		arquivo.setLastModified(System.currentTimeMillis() + 5000);
		assertEquals("2", config.getProperty("chave"));

		config.setProperty("nova", "x");
		config.salvar();
		assertTrue(Arquivo.getConteudos(arquivo).contains("nova=x"));
	}

	@Test
	void criaConfigNaPastaDoSegundoCandidato() throws Exception {
		// impressao-pendentes.properties is not on the classpath: CONFIG_ARQUIVO creates it beside
		// config-motor-impressao.xml (config-motor.xml, the first candidate, is missing)
		File pasta = Arquivo.getArquivoRelativoClasspath("config-motor-impressao.xml").getParentFile();
		File criado = new File(pasta, "impressao-pendentes.properties");
		try {
			assertNotNull(ConfigPool.getConfig("impressao-pendentes"));
			assertTrue(criado.isFile());
		} finally {
			// The file is made in the classpath folder, outside the temp dir, so it is removed
			// here even when an assertion fails.
			criado.delete();
		}
	}
}
