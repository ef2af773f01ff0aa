/*
 * Exercises the file helpers in Arquivo and its companions inside a JUnit temporary directory:
 * saving through a temporary file, appending, reading with byte order marks, copying, moving under
 * numbered names on conflict, list-driven copies, backup renames, size limits and an extension
 * filter. The first test is one long sequence in which later steps reuse files made by earlier
 * ones, so its order matters. The other tests are independent, and each test gets a fresh
 * directory through the injected field.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.exception.FileSizeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArquivoTest {

	@TempDir
	File dir;

	@Test
	void lerGravarCopiarMover() throws Exception {
		File semBom = new File(dir, "a.txt");
		Arquivo.salvarArquivo(semBom, new File(dir, "a.tmp"), "antes", "UTF-8");
		// a second save through the temporary file replaces the first
		Arquivo.salvarArquivo(semBom, new File(dir, "a.tmp"), "olá", "UTF-8");
		// Once the target is written, the helper must not leave the temporary file behind.
		assertFalse(new File(dir, "a.tmp").exists());
		Arquivo.appendText(semBom, "!");
		// With the false flag the text comes back with no trailing line separator, so the appended
		// "!" sits right after "olá".
		assertEquals("olá!", Arquivo.getConteudos(semBom, "UTF-8", false));

		File comBom = new File(dir, "bom.txt");
		// The first three bytes are the UTF-8 byte order mark, which reading must drop so only
		// "ok" remains.
		Files.write(comBom.toPath(), new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k' });
		assertEquals("ok", Arquivo.getConteudos(comBom, "UTF-8", false));
		// FF FE marks UTF-16 little endian, so each letter is followed by a zero byte and the
		// decoded text is again "ok".
		assertEquals("ok", Arquivo.lerBytesUnicodeAware(new byte[] { (byte) 0xFF, (byte) 0xFE, 'o', 0, 'k', 0 }));

		// The sub folder does not exist yet, so the copy must create it.
		File copia = new File(dir, "sub/c.txt");
		Arquivo.copiarArquivo(semBom, copia);
		// Unlike the getConteudos result above, the copied bytes end with the platform line
		// separator.
		assertEquals("olá!" + System.lineSeparator(), new String(Files.readAllBytes(copia.toPath()), StandardCharsets.UTF_8));

		File destino = new File(dir, "destino");
		// Placing an a.txt in the destination forces mover to pick a new name, the first being
		// a-1.txt.
		Arquivo.garantirExistencia(new File(destino, "a.txt"));
		File movido = Arquivo.mover(semBom, destino);
		assertEquals("a-1.txt", movido.getName());
		assertTrue(movido.isFile());
		assertFalse(semBom.exists());
		// with a-1.txt up to a-99.txt taken, nothing is overwritten
		for (int i = 2; i < 100; i++) {
			Arquivo.garantirExistencia(new File(destino, "a-" + i + ".txt"));
		}
		File outro = new File(dir, "a.txt");
		Arquivo.salvarArquivo(outro, "outro");
		// With every suffix from 1 to 99 in use, mover gives up with IllegalStateException; the
		// checks after it expect the source kept and a-99.txt still empty.
		assertThrows(IllegalStateException.class, () -> Arquivo.mover(outro, destino));
		assertTrue(outro.isFile());
		assertEquals(0, new File(destino, "a-99.txt").length());

		File origem = new File(dir, "origem");
		Arquivo.salvarArquivo(new File(origem, "x.txt"), "x");
		Arquivo.salvarArquivo(new File(origem, "y.txt"), "y");
		File copias = new File(dir, "copias");
		copias.mkdir();
		// The list names files to leave out, so only x.txt reaches the copies folder, and the
		// method reports true.
		assertTrue(Arquivo.copiarArquivos(origem, copias, Collections.singletonList("y.txt")));
		assertEquals(Arrays.asList("x.txt"), Arrays.asList(copias.list()));

		File lista = new File(dir, "lista.txt");
		// The list file holds an absolute path per line; CopiaArquivos copies each listed file
		// into the target folder under its own name.
		Arquivo.salvarArquivo(lista, new File(origem, "y.txt").getAbsolutePath());
		CopiaArquivos.copiarArquivos(lista, copias);
		assertTrue(new File(copias, "y.txt").isFile());

		File longo = new File(dir, "longo.txt");
		// 2000 copies of "linha" joined by newlines plus a last line "fim" make 2001 lines, so the
		// last one is at index 2000.
		Arquivo.salvarArquivo(longo, String.join("\n", Collections.nCopies(2000, "linha")) + "\nfim");
		String[] linhas = Arquivo.readLines(longo);
		assertEquals(2001, linhas.length);
		assertEquals("fim", linhas[2000]);

		// The backup moves the folder aside under a name starting with origem_bak in the same
		// parent and leaves sibling folders such as copias in place.
		assertTrue(Arquivo.moverDiretorioBackup(origem));
		assertFalse(origem.exists());
		assertTrue(new File(dir, "copias").exists());
		assertEquals(1, dir.list((d, n) -> n.startsWith("origem_bak")).length);
	}

	@Test
	void salvarPorTemporarioEmOutroDisco() throws Exception {
		// /dev/shm is another file system, so the rename falls back to copying the temporary file
		File tmp = File.createTempFile("salvar", ".tmp", new File("/dev/shm"));
		File destino = new File(dir, "d.txt");
		// After the save, the temporary file on the other file system must be gone as well.
		Arquivo.salvarArquivo(destino, tmp, "conteudo", "UTF-8");
		assertEquals("conteudo", new String(Files.readAllBytes(destino.toPath()), StandardCharsets.UTF_8));
		assertFalse(tmp.exists());
	}

	@Test
	void gerarArquivoGravaOFluxoInteiro() throws Exception {
		File gerado = new File(dir, "gerado.xml");
		// The file ends up holding the stream's bytes; the first string argument does not appear
		// in it.
		new Arquivo().gerarArquivo("<a/>", gerado.getPath(), new ByteArrayInputStream("<nota>1</nota>".getBytes()));
		assertEquals("<nota>1</nota>", new String(Files.readAllBytes(gerado.toPath())));
	}

	@Test
	void garantirNaoConflitoPassaDeMil() throws Exception {
		File f = new File(dir, "msg.txt");
		f.createNewFile();
		for (int i = 1; i < 1000; i++) {
			new File(dir, "msg-" + i + ".txt").createNewFile();
		}
		// msg.txt and msg-1.txt through msg-999.txt exist, so the first free name is msg-1000.txt;
		// unlike mover, this helper keeps counting past 99.
		assertEquals("msg-1000.txt", Arquivo.garantirNaoConflito(f, "-").getName());
	}

	@Test
	void tamanhoLimiteDoConfig() throws Exception {
		File grande = new File(dir, "grande.bin");
		try (RandomAccessFile raf = new RandomAccessFile(grande, "rw")) {
			// The file is sparse and one byte larger than 11 × 1024000 bytes, which the test
			// expects to exceed the limit.
			raf.setLength(11 * 1024000L + 1);
		}
		assertThrows(FileSizeException.class, () -> Arquivo.validaTamanhoLimite(grande));
		grande.delete();
		Arquivo.salvarArquivo(grande, "pequeno");
		// A small file must pass without throwing.
		Arquivo.validaTamanhoLimite(grande);
	}

	@Test
	void filtraArquivo() {
		// The extension is given in upper case yet matches a lower-case name, a directory is
		// accepted, and the description is the extension followed by "arquivos".
		FiltraArquivo filtro = new FiltraArquivo(new String[] { ".XML" }, null);
		assertTrue(filtro.accept(new File("nota.xml")));
		assertFalse(filtro.accept(new File("nota.txt")));
		assertTrue(filtro.accept(dir));
		assertEquals(".XML arquivos", filtro.getDescription());
	}
}
