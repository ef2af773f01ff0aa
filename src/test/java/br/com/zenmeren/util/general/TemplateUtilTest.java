/*
 * Writes a Velocity template into a temp folder and checks that a TemplateUtil built on that
 * folder fills $nome and loops over $notas.
 */
package br.com.zenmeren.util.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateUtilTest {

	@Test
	void aplicaTemplateVelocityDaPasta(@TempDir Path pasta) throws Exception {
		Files.write(pasta.resolve("aviso.vm"), "Ola $nome, #foreach($n in $notas)[$n]#end".getBytes("UTF-8"));
		TemplateUtil util = new TemplateUtil(pasta.toFile());
		Map<String, Object> variaveis = new HashMap<>();
		variaveis.put("nome", "Ana");
		variaveis.put("notas", Arrays.asList(1, 2));
		// The loop emits one bracketed item per element, so the list 1, 2 gives [1][2].
		assertEquals("Ola Ana, [1][2]", util.aplicarTemplate(variaveis, "aviso.vm"));
		// Unlike the Thymeleaf helper, a missing file raises Velocity's ResourceNotFoundException.
		assertThrows(ResourceNotFoundException.class, () -> util.aplicarTemplate(variaveis, "outro.vm"));
	}
}
