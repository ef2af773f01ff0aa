/*
 * Turns user-written e-mail templates and subjects with bracketed placeholders such as [numero]
 * into Thymeleaf markup, or into plain text filled from an object's getters. The template variants
 * differ in the prefix put before the variable name and in chains of field renames. The panel
 * variant then rewrites href attributes that contain variables into th:href link expressions, and
 * the NF-e variant builds on the panel output. Subjects are resolved by reflection through
 * ReflectionUtil, with placeholders collected by StringMethodsUtils.findAll.
 */
package br.com.zenmeren.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TemplateEmailPersonalizadoUtil {
	
	private static final Logger LOGGER = Logger.getLogger(TemplateEmailPersonalizadoUtil.class);

	public static final String TEMPLATE = "template";
	public static final String ASSUNTO = "assunto";
	public static final String DOCUMENTO_DESTINATARIO = "documentoDestinatario";

	/**
	 * Captures word characters and dots between brackets: "[emitente.nome]" captures
	 * "emitente.nome"; empty brackets "[]" also match.
	 */
	private static final String REGEX_VARIAVEL_TEMPLATE = "\\[([\\w.]*)]";
	/**
	 * The lazy group stops at the first closing quote followed by ">", so only an href written as
	 * the last attribute of its tag is caught.
	 */
	private static final String REGEX_HREF = "href=\"(.*?)\">";
	private static final String REGEX_HREF_CONTEUDO = "\\$\\{([^}]*)\\}";
	
	private TemplateEmailPersonalizadoUtil() {

	}

	public static String unbindTemplatePersonalizadoToTemplateEvento(String templatePersonalizado) {
		// "[numero]" becomes <span th:text="${numero}"/>.
		templatePersonalizado = templatePersonalizado.replaceAll(REGEX_VARIAVEL_TEMPLATE, "\\<span th:text=\"\\$\\{$1\\}\"\\/\\>");
		return templatePersonalizado;
	}

	public static String unbindTemplatePersonalizadoToTemplateEnvioPainel(String templatePersonalizado) {
		// The renames are plain substring replacements applied in order to the whole text, not
		// only to variables. For example "[cnpjEmit]" becomes ${dfe.cnpjEmit}, then
		// ${dfe.documentoEmitente}, and finally ${documentoEmitente} once the dfe. prefix is
		// stripped further down the chain.
		templatePersonalizado = templatePersonalizado.replaceAll(REGEX_VARIAVEL_TEMPLATE, "\\<span th:text=\"\\$\\{dfe\\.$1\\}\"\\/\\>")
		        .replace("razaoSocialEmit", "razaoSocialEmitente").replace("razaoSocialDest", "razaoSocialDestinatario")
				.replace("cnpjTomador", "documentoTomador")
				.replace("cpfTomador", "documentoTomador")
				.replace("razaoSocialTomador", "nomeTomador")
				.replace("cnpjEmit", "documentoEmitente")
				.replace("cnpjDest", "documentoDestinatario")
				.replace("cpfDest", "documentoDestinatario")
				.replace("numeroNota", "numero")
		        .replace("dfe.informacoesPedido", "dadosPedido")
				.replace("dfe.valorTotal", "valorTotal")
				.replace("dfe.documentoEmitente", "documentoEmitente")
				.replace("dfe.documentoDestinatario", "documentoDestinatario")
				.replace("dfe.municipio", "municipio")
				.replace("dfe.uf.sigla", "uf.sigla")
				.replace("dfe.dadosPedido", "dadosPedido").replace("<span th:text=\"${documentoDestinatarioType.cpfCnpj}\"/>", "")
		        .replace("<span th:text=\"${documentoEmitenteType}\"/>", "")
		        .replace("<br>", "<br/>");
		// Runs last because it looks for the span tags produced above inside href values.
		return ajustandoTagsHrefParaTemplate(templatePersonalizado);
	}

	public static String unbindTemplatePersonalizadoToTemplateEnvioPainelNfse(String templatePersonalizado) {
		return templatePersonalizado.replaceAll(REGEX_VARIAVEL_TEMPLATE, "\\<span th:text=\"\\$\\{$1\\}\"\\/\\>");
	}

	public static String unbindTemplatePersonalizadoToTemplateEnvio(String templatePersonalizado) {
		templatePersonalizado = templatePersonalizado.replaceAll(REGEX_VARIAVEL_TEMPLATE, "\\<span th:text=\"\\$\\{entidade\\.$1\\}\"\\/\\>");
		return templatePersonalizado;
	}

	public static String unbindAssuntoPersonalizadoToTemplateEnvio(String template, Object object) {
		return unbindAssuntoPersonalizado(template, object);
	}

	private static String unbindAssuntoPersonalizado(String template, Object object) {
		for (String value : getParametrosTemplate(template)) {
			try {
				// findAll yields whole matches including brackets, so "[valorTotal]" becomes
				// "valorTotal".
				String desc = value.replaceAll("\\[|]", "");
				// Skipping "[]" keeps substring(0, 1) below from failing on an empty name.
				if (desc.isEmpty()) {
					continue;
				}
				// "valorTotal" becomes "getValorTotal". A name with no matching public getter, a
				// dotted one included, gives a null method, so the placeholder is replaced with an
				// empty string.
				String nomeMetod = "get" + desc.substring(0, 1).toUpperCase().concat(desc.substring(1));
				Method method = ReflectionUtil.getMetodo(object.getClass(), nomeMetod);
				Object obj = ReflectionUtil.invocarMetodo(method, object);
				// String.replace substitutes every occurrence, so a repeated placeholder is filled
				// on its first pass.
				template = template.replace(value, obj != null ? obj.toString() : "");
			} catch (IllegalAccessException | InvocationTargetException e) {
				LOGGER.error("Não foi possível montar o assunto personalizado para o envio do e-mail", e);
				// Any reflection failure discards the whole subject and returns null, not a
				// partially filled text.
				return null;
			}
		}
		return template;
	}
	
	public static String unbindAssuntoPersonalizadoToTemplateEnvioPainel(String template, Object object) {
        // Applies the same renames as the panel template, but to bracket text before reflection:
        // "[cnpjEmit]" becomes "[documentoEmitente]" and is read through getDocumentoEmitente.
        template = template.replace("razaoSocialEmit", "razaoSocialEmitente")
		        .replace("razaoSocialDest", "razaoSocialDestinatario")
				.replace("cnpjTomador", "documentoTomador")
				.replace("cpfTomador", "documentoTomador")
				.replace("razaoSocialTomador", "nomeTomador")
				.replace("cnpjEmit", "documentoEmitente")
				.replace("cnpjDest", "documentoDestinatario")
				.replace("cpfDest", "documentoDestinatario")
                .replace("numeroNota", "numero")
				.replace("dfe.informacoesPedido", "dadosPedido")
				.replace("dfe.valorTotal", "valorTotal")
				.replace("dfe.documentoEmitente", "documentoEmitente")
				.replace("dfe.documentoDestinatario", "documentoDestinatario");
		return unbindAssuntoPersonalizado(template, object);
	}

	private static List<String> getParametrosTemplate(String template) {
		return StringMethodsUtils.findAll(template, REGEX_VARIAVEL_TEMPLATE);
	}

	public static String unbindTemplatePersonalizadoToTemplateEnvioNfe(String templatePersonalizado) {
		// After the panel conversion, "[duplicatas]" has become <span
		// th:text="${dfe.duplicatas}"/>, which is exactly the text the next replacement looks for.
		templatePersonalizado = unbindTemplatePersonalizadoToTemplateEnvioPainel(templatePersonalizado);
		// Swaps that span for a table that loops over duplicatas, showing a single message row
		// when the list is null.
		templatePersonalizado = templatePersonalizado.replace("<span th:text=\"${dfe.duplicatas}\"/>",
						"<table><tbody><tr th:if=\"${duplicatas == null}\"><td colspan=\"2\"> Não há duplicatas </td></tr>"
								+ "<tr th:each=\"duplicata : ${duplicatas}\">"
								+ "<td><span th:text=\"${duplicata.nDup}\"/></td><td><span th:text=\"${duplicata.dVenc}\"/></td>"
								+ "<td><span th:text=\"${#numbers.formatDecimal(duplicata.vDup, 0, 'POINT', 2, 'COMMA')}\"/></td>"
								+ "</tr></tbody></table>")
				.replace("<span style=\"font-size: 10px;color: #348eda;\">NÚMERO PEDIDO</span><br/>", "<th:block th:if=\"${dadosPedido != null}\"><span style=\"font-size: 10px;color: #348eda;\">NÚMERO PEDIDO</span><br/>")
				.replace("<span style=\"font-size: 10px;color: #348eda;\">N&Uacute;MERO PEDIDO</span><br/>", "<th:block th:if=\"${dadosPedido != null}\"><span style=\"font-size: 10px;color: #348eda;\">N&Uacute;MERO PEDIDO</span><br/>")
				.replace("th:text=\"${dadosPedido}\"/></strong></span><br/>", "th:text=\"${dadosPedido}\"/></strong></span><br/></th:block>")
				.replace("th:text=\"${dadosPedido}\"/> </span></strong></span><br/>", "th:text=\"${dadosPedido}\"/></strong></span><br/></th:block>")
				.replace("th:text=\"${dadosPedido}\"/> </strong></span><br/>", "th:text=\"${dadosPedido}\"/></strong></span><br/></th:block>");

		return templatePersonalizado;
	}	
	
	private static String ajustandoTagsHrefParaTemplate(String templatePersonalizado) {
		// Matches are found in the input text while replacements go into the working copy, so each
		// matched href string is replaced wherever it appears.
		Matcher matcherHref = Pattern.compile(REGEX_HREF).matcher(templatePersonalizado);
		while (matcherHref.find()) {
		 	String href = matcherHref.group(0);
		 	// Links without variables are left as plain href attributes.
		 	if (href.contains("<span th:text") || href.contains("${")) {
		 		String hrefModificado = modificarHref(href);
		 		templatePersonalizado = templatePersonalizado.replace(href, hrefModificado);
		 	}
		}
		return templatePersonalizado;
	}
	
	private static String modificarHref(String href) {
		// Traced: href="<span th:text="${link}"/>"> becomes th:href="@{${link}">, and the steps
		// below finish it as th:href="@{{link}(link=${link})}">.
		String hrefModificado = href.replace("href=\"", "th:href=\"@{")
				  .replace("<span th:text=\"", "").replace("\"/>", "");
		// The matcher is bound to the text before the dollar signs are stripped, so it still finds
		// the ${...} names.
		Matcher matcherHrefConteudo = Pattern.compile(REGEX_HREF_CONTEUDO).matcher(hrefModificado);
		
		// The set drops a name used twice, and HashSet makes the order of the parameters
		// unspecified.
		Set<String> params = new HashSet<>();
		hrefModificado = hrefModificado.replaceAll("\\$", "");
		while(matcherHrefConteudo.find()) {
			params.add(matcherHrefConteudo.group(1));
	    }
		
		final StringBuilder thParam = new StringBuilder();
		for(String p : params) {
			// The first parameter opens the list with "(", and each later one is preceded by a
			// comma.
			thParam.append(StringUtils.isBlank(thParam) ? "(" : ",");
			thParam.append(p).append("=${").append(p).append("}");			
		}
		
		thParam.append(")");
		
		// Inserts the parameter list and the closing brace of the link expression before the
		// closing quote.
		hrefModificado = hrefModificado.replace("\">", thParam + "}\">"); 
		
		return hrefModificado;
		
	}
}
