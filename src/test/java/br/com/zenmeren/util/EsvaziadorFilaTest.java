/*
 * Fills a queue with two messages through EnfileiradorInsistente, drains it into files with
 * EsvaziadorFila, then sends the files to another queue and reads them back. Draining completes in
 * the background, so the test polls the folder before checking file names and contents. Both
 * queues are reached through the same queue factory, from which the test consumes directly.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.FilaFactory;

import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EsvaziadorFilaTest {

	@Test
	void esvaziaParaArquivosEEnfileiraDeVolta(@TempDir Path dir) throws Exception {
		EnfileiradorInsistente enf = new EnfileiradorInsistente("esvaziar");
		enf.enfileirar("primeira");
		enf.enfileirar("segunda");
		EsvaziadorFila esvaziador = new EsvaziadorFila(dir.toString());
		esvaziador.esvaziar("esvaziar", null);
		// each file is created empty and then written
		for (int i = 0; i < 600 && Arrays.stream(dir.toFile().listFiles()).filter(f -> f.length() > 0).count() < 2; i++) {
			// Waits up to 600 × 50 ms, that is 30 seconds, for two non-empty files.
			Thread.sleep(50);
		}
		Set<String> conteudos = new TreeSet<>();
		for (File f : dir.toFile().listFiles()) {
			// Files are named msg.txt, or msg-N.txt when that name is taken.
			assertTrue(f.getName().matches("msg(-[0-9]+)?\\.txt"), f.getName());
			conteudos.add(Files.readString(f.toPath()));
		}
		assertEquals(Set.of("primeira", "segunda"), conteudos);
		// Draining must have removed both messages from the source queue.
		assertEquals(0, enf.contarMensagens());

		// Arquivo.getConteudos ends each line read with the line separator
		esvaziador.enfileirar("voltou");
		Set<String> voltaram = new TreeSet<>();
		for (int i = 0; i < 2; i++) {
			// Two messages are expected on "voltou", one per file, each waited for up to 1000 ms;
			// their order is not fixed, so sets are compared.
			voltaram.add(((TextMessage) FilaFactory.getInstance().getConsumidor("voltou").consumir(1000)).getText().strip());
		}
		assertEquals(conteudos, voltaram);
	}
}
