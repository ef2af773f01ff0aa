/*
 * Checks LeitorTextoDelimitado, which groups delimited lines by their first field, and its
 * streaming variant, which reads groups in order and can look ahead for consecutive groups of one
 * name.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LeitorTextoDelimitadoTest {

	@Test
	void gruposECampos() {
		// The second line starts with a space yet counts as group B; field indexes start after the
		// group name, so field 1 of A is "x".
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado("A|1|x\n B|2 \nB|3\nC|4", "\\|");
		assertEquals("x", leitor.getGrupo("A").getCampo(1));
		assertEquals(2, leitor.getGrupos("B").size());
		assertEquals("4", leitor.getCampo("C", 0));
		assertNull(leitor.getGrupo("D"));
	}

	@Test
	void registroVazioComDelimitadorInicial() {
		// With the leading-delimiter flag set, the test expects field 0 of the group returned
		// without advancing to be null for this input.
		LeitorTextoDelimitado leitor = new LeitorTextoDelimitado("|A|1\n|||\n|B|2", "\\|", true);
		assertNull(leitor.getProximoGrupoSemIncrementar().getCampo(0));
	}

	@Test
	void leituraSequencialComNomesComEspacos() throws Exception {
		String texto = "A|0\n B |1\n B |2\nC|3\n";
		LeitorTextoDelimitadoSequencialStream leitor = new LeitorTextoDelimitadoSequencialStream(
				new ByteArrayInputStream(texto.getBytes(StandardCharsets.UTF_8)), "UTF-8", "\\|", false);
		assertEquals("0", leitor.getProximoGrupo("A").getCampo(0));
		assertEquals("1", leitor.getProximoGrupo("B").getCampo(0));
		assertEquals("2", leitor.getProximoGrupoConsecutivo("B").getCampo(0));
		// The next line is C, so there is no consecutive B and null comes back.
		assertNull(leitor.getProximoGrupoConsecutivo("B"));
		// the line held back by the consecutive read is the next one read
		assertEquals("3", leitor.getProximoGrupo("C").getCampo(0));
		leitor.close();
	}
}
