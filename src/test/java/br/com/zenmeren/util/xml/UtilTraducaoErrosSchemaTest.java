/*
 * Checks UtilTraducaoErrosSchema, which maps parser messages to translations through an XML file
 * of texto/traducao pairs whose quoted values are stored as '...'. A message matches a stored text
 * whatever value sits between the quotes. A message without a translation gives the text "null"
 * and is added to the list. gravarArquivo writes the list back to the file the instance was built
 * with.
 */
package br.com.zenmeren.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTraducaoErrosSchemaTest {

	@Test
	void traduzPeloArquivoEGravaOsErrosNovos(@TempDir Path dir) throws Exception {
		Path arquivo = dir.resolve("traducao.xml");
		// The file must exist before the constructor, since its entries are what
		// verificarTraducaoErro matches against.
		Files.write(arquivo, ("<listaErroSchema><listaErros>"
				+ "<texto>cvc-type.3.1.3: The value '...' of element 'uf' is not valid.</texto>"
				+ "<traducao>UF inválida</traducao></listaErros></listaErroSchema>").getBytes(StandardCharsets.UTF_8));

		UtilTraducaoErrosSchema util = new UtilTraducaoErrosSchema(arquivo.toString());
		// A word, a negative number and a timestamp with colons all fill the same '...' slot.
		assertEquals("UF inválida", util.verificarTraducaoErro("cvc-type.3.1.3: The value 'MG' of element 'uf' is not valid."));
		assertEquals("UF inválida", util.verificarTraducaoErro("cvc-type.3.1.3: The value '-5' of element 'uf' is not valid."));
		assertEquals("UF inválida", util.verificarTraducaoErro("cvc-type.3.1.3: The value '2024-01-01T10:00:00-03:00' of element 'uf' is not valid."));
		// An unknown message returns the string "null", not a null reference, and is kept with its
		// value masked, as the written file shows below.
		assertEquals("null", util.verificarTraducaoErro("cvc-enumeration-valid: Value 'MG' is not facet-valid."));
		util.traduzirMensagem("cvc-minLength-valid: Value 'A' is too short.", "Curto demais");
		util.gravarArquivo();

		String gravado = new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8);
		assertTrue(gravado.contains("<texto>cvc-enumeration-valid: Value '...' is not facet-valid.</texto>"), gravado);
		assertTrue(gravado.contains("<traducao>UF inválida</traducao>"), gravado);
		// traduzirMensagem masks the value in the same way and stores the pair in the order texto,
		// traducao.
		assertTrue(gravado.contains("<texto>cvc-minLength-valid: Value '...' is too short.</texto><traducao>Curto demais</traducao>"), gravado);
	}

	@Test
	void cadaInstanciaGravaNoSeuArquivo(@TempDir Path dir) throws Exception {
		UtilTraducaoErrosSchema nfe = new UtilTraducaoErrosSchema(dir.resolve("nfe.xml").toString());
		UtilTraducaoErrosSchema cte = new UtilTraducaoErrosSchema(dir.resolve("cte.xml").toString());
		nfe.traduzirMensagem("cvc-minLength-valid: Value 'A' is too short.", "Curto demais");
		nfe.gravarArquivo();
		cte.gravarArquivo();

		assertTrue(new String(Files.readAllBytes(dir.resolve("nfe.xml")), StandardCharsets.UTF_8).contains("Curto demais"));
		assertFalse(new String(Files.readAllBytes(dir.resolve("cte.xml")), StandardCharsets.UTF_8).contains("Curto demais"));
	}
}
