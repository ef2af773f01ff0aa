/*
 * Runs DistribuidorUtil.main on a generated XML config that sends each .xml file from an input
 * folder to an output folder. Because the moves finish only after main returns, the tests poll the
 * file system before asserting. They cover renaming on a name clash, subfolders, files that don't
 * match the rule, a clash where every candidate name is taken, and reading the default config from
 * the classpath.
 */
package br.com.zenmeren.rename;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistribuidorUtilTest {

	@TempDir
	File dir;

	@Test
	void distribuiArquivosConformeARegra() throws Exception {
		File entrada = new File(dir, "entrada");
		File saida = new File(dir, "saida");
		Arquivo.salvarArquivo(new File(entrada, "nota.xml"), "nova");
		Arquivo.salvarArquivo(new File(entrada, "sub/outra.xml"), "sub");
		Arquivo.salvarArquivo(new File(entrada, "leia.txt"), "fica");
		Arquivo.salvarArquivo(new File(saida, "nota.xml"), "antiga");
		// nota.xml already exists in saida with other content, so the incoming file must get a new
		// name, nota-1.xml, instead of replacing it.
		distribuir(entrada, saida);

		File movida = new File(saida, "nota-1.xml");
		File subMovida = new File(saida, "sub/outra.xml");
		// Waits in 100 ms steps, up to about 10 s, for both moved files; the asserts below fail
		// with a message if they never appear.
		for (int i = 0; i < 100 && !(movida.isFile() && subMovida.isFile()); i++) {
			Thread.sleep(100);
		}
		assertEquals("nova", Arquivo.getConteudos(movida, "UTF-8", false));
		assertEquals("antiga", Arquivo.getConteudos(new File(saida, "nota.xml"), "UTF-8", false));
		assertTrue(subMovida.isFile());
		// leia.txt does not match .*\.xml, so it stays in entrada.
		assertTrue(new File(entrada, "leia.txt").isFile());
		assertFalse(new File(entrada, "nota.xml").exists());
	}

	@Test
	void naoSobrescreveQuandoTodosOsNomesEstaoOcupados() throws Exception {
		File entrada = new File(dir, "entrada");
		File saida = new File(dir, "saida");
		Arquivo.salvarArquivo(new File(entrada, "nota.xml"), "nova");
		Arquivo.salvarArquivo(new File(saida, "nota.xml"), "antiga");
		// Occupies nota.xml and nota-1 through nota-99, so no candidate name is left free for the
		// incoming file.
		for (int i = 1; i < 100; i++) {
			Arquivo.salvarArquivo(new File(saida, "nota-" + i + ".xml"), "antiga");
		}
		distribuir(entrada, saida);

		File origem = new File(entrada, "nota.xml");
		// Gives the distributor about one second; the source is expected to still be in place
		// afterwards, with its content intact.
		for (int i = 0; i < 10 && origem.isFile(); i++) {
			Thread.sleep(100);
		}
		assertEquals("antiga", Arquivo.getConteudos(new File(saida, "nota-99.xml"), "UTF-8", false));
		assertEquals("nova", Arquivo.getConteudos(origem, "UTF-8", false));
		assertTrue(origem.delete());
	}

	@Test
	void leODistribuidorPadraoDoClasspath() throws Exception {
		// The no-argument lookup reads the distributor config found on the test classpath, not a
		// file passed in.
		DiretorioInicial inicial = DistribuidorUtil.getDistribuidor().getDiretoriosIniciais().get(0);
		assertEquals(".*\\.xml", inicial.getDiretoriosFinais().get(0).getExpression());
	}

	/** Starts the distributor on an XML that sends each .xml file of entrada to saida. */
	private void distribuir(File entrada, File saida) throws Exception {
		File xml = new File(dir, "distribuidor.xml");
		// The paths of entrada and saida are written into the XML as they are, and intervaloMs is
		// 100, matching the 100 ms steps the tests wait in.
		Arquivo.salvarArquivo(xml, "<distribuidor><diretoriosIniciais><diretorioInicial>"
				+ "<value>" + entrada + "</value><intervaloMs>100</intervaloMs><diretoriosFinais><diretorioFinal>"
				+ "<value>" + saida + "</value><expression>.*\\.xml</expression>"
				+ "</diretorioFinal></diretoriosFinais></diretorioInicial></diretoriosIniciais></distribuidor>");

		DistribuidorUtil.main(new String[] { xml.getAbsolutePath() });
	}
}
