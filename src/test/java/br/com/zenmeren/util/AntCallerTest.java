/*
 * Runs Ant build files through AntCaller in two ways. One test passes an explicit build file and a
 * map of properties; the other uses an AntCaller with no file, which must pick up build.xml from
 * the current directory.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AntCallerTest {

	@Test
	void executaTargetComPropriedades(@TempDir File dir) throws Exception {
		File build = new File(dir, "build.xml");
		Arquivo.salvarArquivo(build, "<project name=\"t\"><target name=\"escrever\">"
				+ "<echo file=\"saida.txt\" message=\"${padrao}-${extra}\"/></target></project>");
		// build.properties next to build.xml supplies padrao and the map supplies extra; both must
		// appear in the echoed text.
		Arquivo.salvarArquivo(new File(dir, "build.properties"), "padrao=do-arquivo\n");

		AntCaller.executeTarget(build, "escrever", Collections.singletonMap("extra", "do-mapa"));
		assertEquals("do-arquivo-do-mapa", Arquivo.getConteudos(new File(dir, "saida.txt"), "UTF-8", false));
	}

	@Test
	void buildXmlDoDiretorioCorrente(@TempDir File dir) throws Exception {
		File build = new File("build.xml").getAbsoluteFile();
		// Fails early if the working directory already holds a build.xml, because the finally
		// below deletes that file.
		assertFalse(build.exists());
		try {
			Arquivo.salvarArquivo(build, "<project name=\"t\"><target name=\"escrever\">"
					+ "<echo file=\"${saida}\" message=\"ok\"/></target></project>");
			AntCaller ant = new AntCaller();
			ant.setProperty("saida", new File(dir, "saida.txt").getPath());
			ant.executeTarget("escrever");
			assertEquals("ok", Arquivo.getConteudos(new File(dir, "saida.txt"), "UTF-8", false));
		} finally {
			build.delete();
		}
	}
}
