/*
 * Renders Thymeleaf templates into strings with one static TemplateEngine shared by every call.
 * Each entry of the parameter map becomes a context variable. The template text comes either from
 * a string passed in, which replaceTemplate rewrites first, or from a classpath resource under a
 * fixed directory. Returns null when the resource is blank or reading it throws IOException.
 */
package br.com.zenmeren.util.general;

import br.com.zenmeren.util.Arquivo;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

public class TemplateThymeleafUtil {

	protected static Logger log = Logger.getLogger(TemplateThymeleafUtil.class);
	private static final String DIRETORIO_TEMPLATES = "br/com/zenmeren/me/util/email/templates/";

	private static TemplateEngine engine = new TemplateEngine();

	private TemplateThymeleafUtil() {

	}

	/**
	 * Passes a null database template, so the template is always loaded from the classpath.
	 */
	public static String aplicarTemplate(Map<String, Object> parametros, String nomeTemplate) {
		return aplicarTemplate(parametros, nomeTemplate, null);
	}

	public static String aplicarTemplate(Map<String, Object> parametros, String nomeTemplate, String templateBd) {
		Context context = getContext(parametros);

		try {
			// A non-blank templateBd takes priority over nomeTemplate, and its placeholder markup
			// is expanded before processing.
			if (StringUtils.isNotBlank(templateBd))
				return engine.process(replaceTemplate(templateBd), context);

			String arquivoRelativoClasspath = Arquivo
					.lerResourceRelativoClasspathString(DIRETORIO_TEMPLATES + nomeTemplate);

			// A null, empty or whitespace-only resource returns null instead of an empty
			// rendering.
			if (!StringUtils.isNotBlank(arquivoRelativoClasspath))
				return null;

			return engine.process(arquivoRelativoClasspath, context);
		} catch (IOException e) {
			log.error("Erro ao enviar e-mail, template não encontrado.");
			return null;
		}
	}

	/**
	 * Unlike aplicarTemplate, this method processes templateBd as given, without replaceTemplate,
	 * and it does not catch exceptions.
	 */
	public static String aplicarTemplateBd(String templateBd, Map<String, Object> parametros) {
		Context context = getContext(parametros);
		return engine.process(templateBd, context);
	}

	/**
	 * The map must not be null, because iterating over it would throw NullPointerException.
	 */
	private static Context getContext(Map<String, Object> parametros) {
		Context context = new Context();
		for (Map.Entry<String, Object> param : parametros.entrySet()) {
			context.setVariable(param.getKey(), param.getValue());
		}
		return context;
	}

	/**
	 * Performs literal, non-regex replacements of exact markup snippets and leaves the template
	 * unchanged where a snippet is absent. The duplicata placeholder becomes a table with a "no
	 * duplicatas" row. The order-number heading opens a th:block that depends on
	 * informacoesPedido, and the dadosPedido lines close that block.
	 */
	private static String replaceTemplate(String template) {

		// Tabela de duplicatas
		template = template.replace("<span th:text=\"${entidade.duplicatas}\"/>",
				"<table>" + "<tbody>"
				+ "<tr th:if=\"${entidade.duplicatas == null or #lists.isEmpty(entidade.duplicatas)}\">"
						+ "<td colspan=\"2\"> Não há duplicatas </td>" + "</tr>"
						+ "<tr th:each=\"duplicata : ${entidade.duplicatas}\">" + "<td>"
							+ "<span th:text=\"${duplicata.duplicata}\"/>" + "</td>" + "<td>"
							+ "<span th:text=\"${#dates.format(duplicata.duplicataVencimento, 'dd/MM/yyyy')}\"/>"
						+ "</td>" + "<td>"
							+ "<span th:text=\"${#numbers.formatDecimal(duplicata.duplicataValor, 0, 'POINT', 2, 'COMMA')}\"/>"
						+ "</td>" + "</tr>" + "</tbody>" + "</table>");

		// Verifica Pedidos
		template = template.replace("<span style=\"font-size: 10px;color: #348eda;\">NÚMERO PEDIDO</span><br/>",
									"<th:block th:if=\"${entidade.informacoesPedido != null}\"><span style=\"font-size: 10px;color: #348eda;\">NÚMERO PEDIDO</span><br/>");

		// Same heading as above, with the accented letter written as an HTML entity.
		template = template.replace("<span style=\"font-size: 10px;color: #348eda;\">N&Uacute;MERO PEDIDO</span><br/>",
									"<th:block th:if=\"${entidade.informacoesPedido != null}\"><span style=\"font-size: 10px;color: #348eda;\">N&Uacute;MERO PEDIDO</span><br/>");

		// These three variants differ only in the spacing and the closing span before </strong>.
		// Each one binds to informacoesPedido and closes the th:block.
		template = template.replace("th:text=\"${entidade.dadosPedido}\"/> </span></strong></span><br/>",
									"th:text=\"${entidade.informacoesPedido}\"/></strong></span><br/></th:block>");

		template = template.replace("th:text=\"${entidade.dadosPedido}\"/></strong></span><br/>",
									"th:text=\"${entidade.informacoesPedido}\"/></strong></span><br/></th:block>");

		template = template.replace("th:text=\"${entidade.dadosPedido}\"/> </strong></span><br/>",
									"th:text=\"${entidade.informacoesPedido}\"/></strong></span><br/></th:block>");

		return template;
	}

}
