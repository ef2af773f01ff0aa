/*
 * Renders a classpath template with two sorted sets and an inline template with an empty list, and
 * checks that a missing template name yields null.
 */
package br.com.zenmeren.util.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class TemplateThymeleafUtilTest {

	@Test
	void aplicaTemplateDoClasspathEDoBanco() {
		Map<String, Object> params = new HashMap<>();
		// TreeSet keeps the names sorted, which fixes the order ac-nova-1, ac-nova-2 in the
		// output.
		params.put("retirados", new TreeSet<>(Arrays.asList("ac-antiga")));
		params.put("acrescidos", new TreeSet<>(Arrays.asList("ac-nova-1", "ac-nova-2")));
		String aviso = TemplateThymeleafUtil.aplicarTemplate(params, "template-notivicacao.vm");
		assertTrue(aviso.contains("retirados do cacerts:\nac-antiga\n"), aviso);
		assertTrue(aviso.contains("acrescidos ao cacerts:\nac-nova-1\nac-nova-2\n"), aviso);
		// A missing template is reported as null, not as an exception.
		assertNull(TemplateThymeleafUtil.aplicarTemplate(params, "inexistente.html"));

		Map<String, Object> entidade = new HashMap<>();
		entidade.put("duplicatas", Collections.emptyList());
		// The name "ignorado" is passed along with inline markup; the expected result shows the
		// empty list rendered as a table row with a message, not as the plain th:text of the span.
		String html = TemplateThymeleafUtil.aplicarTemplate(Collections.singletonMap("entidade", entidade), "ignorado",
				"<div><span th:text=\"${entidade.duplicatas}\"/></div>");
		assertEquals("<div><table><tbody><tr><td colspan=\"2\"> Não há duplicatas </td></tr></tbody></table></div>", html);
	}
}
