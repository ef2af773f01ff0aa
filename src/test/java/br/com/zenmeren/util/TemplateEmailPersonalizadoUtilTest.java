/*
 * Checks how user-written templates with bracketed variables are turned into templates for
 * TemplateThymeleafUtil, and how a subject line is filled directly from an entity's getters. Nota
 * is a fixed bean whose getters supply every value.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.general.TemplateThymeleafUtil;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class TemplateEmailPersonalizadoUtilTest {

	public static class Nota {
		public String getNumero() {
			return "123";
		}

		public String getChave() {
			return "ABC";
		}

		public String getRazaoSocialEmitente() {
			return "Loja & Cia";
		}
	}

	@Test
	void variaveisDoUsuarioViramThymeleafEAssuntoEPreenchidoPorGetters() {
		// The converted template reads from the map key entidade, and the rendered value comes out
		// wrapped in a span.
		String template = TemplateEmailPersonalizadoUtil.unbindTemplatePersonalizadoToTemplateEnvio("<p>Nota [numero]</p>");
		assertEquals("<p>Nota <span>123</span></p>",
				TemplateThymeleafUtil.aplicarTemplateBd(template, Collections.singletonMap("entidade", new Nota())));

		// numeroNota and razaoSocialEmit resolve to getNumero and getRazaoSocialEmitente. The
		// ampersand is kept as it is, and the unknown inexistente variable is dropped to an empty
		// string.
		assertEquals("Nota 123 de Loja & Cia", TemplateEmailPersonalizadoUtil.unbindAssuntoPersonalizadoToTemplateEnvioPainel(
				"Nota [numeroNota] de [razaoSocialEmit][inexistente]", new Nota()));
	}

	@Test
	void hrefComDuasVariaveis() {
		String template = TemplateEmailPersonalizadoUtil
				.unbindTemplatePersonalizadoToTemplateEnvioPainel("<a href=\"http://nota.example/[chave]/[numeroNota]\">ver</a>");
		// The Painel variant reads from the key dfe and must put both values into one href.
		String html = TemplateThymeleafUtil.aplicarTemplateBd(template, Collections.singletonMap("dfe", new Nota()));
		assertTrue(html.contains("href=\"http://nota.example/ABC/123\""), html);
	}
}
