/*
 * Runs ApagaArquivo's main in a separate JVM with the test's classpath and checks what it prints.
 * A file path makes it delete the file, and a blank argument makes it print the usage line; the
 * exit code must be 0 in both cases.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApagaArquivoTest {

	@TempDir
	File dir;

	@Test
	void apagaOuMostraUso() throws Exception {
		File f = new File(dir, "apagar.txt");
		f.createNewFile();
		assertTrue(executar(f.getAbsolutePath()).contains("Arquivo apagado"));
		assertFalse(f.exists());
		assertEquals("Preciso do nome do arquivo como primeiro argumento!", executar(" ").trim());
	}

	private static String executar(String arg) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ApagaArquivo.class.getName(), arg).redirectErrorStream(true).start();
		String saida = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		return saida;
	}
}
