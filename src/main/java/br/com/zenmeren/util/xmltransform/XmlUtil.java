package br.com.zenmeren.util.xmltransform;

import br.com.zenmeren.util.StringMethodsUtils;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlUtil {

	private static final Logger LOG = LoggerFactory.getLogger(XmlUtil.class);

	private static final String TIPOS_DFE = "NFe|CTe|MDFe|CFe|NF3e";
	private static final Pattern PATTERN_VERSAO_INFDFE = Pattern.compile(
			"<(?:\\w+:)?inf(?:" + TIPOS_DFE + "){1}(?:[ \\t\\r\\n]+Id=\"(?:" + TIPOS_DFE + "){1}\\d*\")?[ \\t\\r\\n]+versao=[\\\"|\\'](?:[\\s]*)([0-9.]+)(?:[\\s]*)[\\\"|\\']");
	private static final Pattern PATTERN_VERSAO = Pattern.compile("versao=[\"']([0-9.]+)");
	private static final Pattern PATTERN_CHAVE_ACESSO_FROM_ID = Pattern.compile("(?<=Id=\"(?:" + TIPOS_DFE + "))(\\d{44})");
	private static final Pattern PATTERN_MODELO = Pattern.compile("<[\\w:]*mod>(\\d+)</[\\w:]*mod>");
	/**
	 * Reads the model from a ch<type> tag holding exactly 44 digits. It skips 20 digits and
	 * captures the next 2, the same positions 20-21 used on the raw key.
	 */
	private static final Pattern PATTERN_MODELO_FROM_CH_ACESSO = Pattern.compile(
			"<(?:\\w+:)?ch(?:" + TIPOS_DFE + ")>\\d{20}(\\d{2})\\d{22}</(?:\\w+:)?ch(?:" + TIPOS_DFE + ")>");
	private static final String TAG_NAME = "#NOME_TAG#";
	private static final String ATTR_NAME = "#ATTR_NAME#";
	private static final String TAG_PATTERN = "<\\s*[/]?[\\s\\w\\.\\s:\\s]*" + TAG_NAME + "(?:\\s+[^<]*|\\s*)" + ATTR_NAME + "[\\s*]?>";
	private static final String ANY_VALUE_PATTERN = "(.*?)";
	private static final String GENER_ATTR_PATTERN = ATTR_NAME + "=[\"']?((?:.(?![\"']?\\s+(\\S+)=|[>\"']))*[^\"'])[\"']?";
	private static final String CLOSE_TAG_PATTERN = "<\\s*/(?:[\\w\\.]+:)?" + TAG_NAME + "\\s*>";
	private static final String ANY_TAG_PATTERN = TAG_PATTERN + ANY_VALUE_PATTERN + CLOSE_TAG_PATTERN;
	private static final Pattern PATTERN_TAG_RAIZ = Pattern.compile("(<\\?[^?]*\\?>)?([ \\t\\r\\n]*)(<)([^ \\r\\n\\t]+)([ \\r\\n\\t])");
	private static final String TAG_PATTERN_STRING_FORMAT = "(<%s[^>]*>)(.*?)(</%s>)";
	private static final int INDEX_GROUP_TAG_VALUE = 1;

	private static final int TAMANHO_MAXIMO_DOCUMENTO = 14;

	private static final String NAO_NUMERO_PATTERN = "\\D+";

	private XmlUtil() {
	}

	/**
	 * Retorna o nome da tag Raiz do XML, que no XSD está como o elemento de chave
	 */
	public static String getNomeTagRaiz(String xml) {
		Matcher m = PATTERN_TAG_RAIZ.matcher(xml);
		if (!m.find()) return null;
		// Group 4 is the text between the first '<' after an optional <?...?> declaration and the
		// next whitespace.
		String raiz = m.group(4);
		if (raiz.charAt(0) == '!') raiz = raiz.replaceAll("\\![ \\r\\n\\t]*(--.*--[ \\r\\n\\t]*)\\>\\<", ""); //remove um comentário xml que precede a tag raiz
		return raiz;
	}

	/**
	 * Dado o Xml e: 1) o nome da Tag Pai 2) o nome da Tag Filho.
	 * <p>
	 * O retorno dentro do String é o valor da primeira tag [nomeTag]. Porém, para que essa tag seja retornada é necessário que ela esteja dentro do Xml
	 * e também dentro do conteúdo da Tag [nomeTagPai].
	 * 
	 * @see XmlUtil#getConteudoPrimeiraTag(String, String)
	 * @param xml - Documento XML completo.
	 * @param nomeTag - Nome da tag que se deseja o valor da tag.
	 * @param nomeTagPai - Nome da tag superior a tag 'nomeTag'.
	 * @return O primeiro valor da tag 'nomeTag' dentro do conteudo de 'nomeTagPai'.
	 */
	public static String getConteudoPrimeiraTagComTagPai(String xml, String nomeTag, String nomeTagPai) {
		String conteudoTagPai = getConteudoPrimeiraTag(xml, nomeTagPai);
		// If the parent tag is missing, its content is "", and the child lookup returns "" for
		// blank input.
		return getConteudoPrimeiraTag(conteudoTagPai, nomeTag);
	}

	/**
	 * Captura o valor do atributo indicado em todas as tags.
	 * 
	 * @param xml - a tag xml.
	 * @param atributoTag - o nome do atributo.
	 * @return os valores (não nulo) encontrados dentro da tag indicada por atributoTag. Caso não encontre, será retornado uma lista vazia.
	 * @throws IllegalArgumentException caso atributoTag seja null ou vazio.
	 */
	public static List<String> getConteudoAtributoTag(String xml, String atributoTag) {
		return getConteudoAtributoTag(xml, null, atributoTag);
	}

	/**
	 * Captura o valor do atributo "atributoTag" dentro da tag cujo seu nome foi indicado na variável nomeTag.
	 * 
	 * @param xml - a tag xml.
	 * @param nomeTag - o nome da tag onde se deseja saber o valor do atributo.
	 * @param atributoTag - o nome do atributo.
	 * @return os valores (não nulo) encontrados dentro da tag indicada por atributoTag. Caso não encontre, será retornado uma lista vazia.
	 * @throws IllegalArgumentException caso atributoTag seja null ou vazio.
	 */
	public static List<String> getConteudoAtributoTag(String xml, String nomeTag, String atributoTag) {
		if (StringUtils.isBlank(atributoTag)) throw new IllegalArgumentException("Atributo da tag é obrigatório");
		// A blank nomeTag leaves the name part empty, so the attribute is collected from any tag.
		String regex = TAG_PATTERN.replace(TAG_NAME, StringUtils.isNotBlank(nomeTag) ? nomeTag : "");
		regex = regex.replace(ATTR_NAME, GENER_ATTR_PATTERN);
		regex = regex.replace(ATTR_NAME, atributoTag);
		final Pattern pattern = Pattern.compile(regex + "?");
		final Matcher matcher = pattern.matcher(xml);
		List<String> values = new ArrayList<>();
		while (matcher.find()) {
			String value = matcher.group(1);
			values.add(value.trim());
		}
		return values;
	}

	/**
	 * Pega a primeira ocorrencia da tag indicada e altera o seu conteúdo de acordo com a função.
	 * 
	 * <pre>
	 * alterarTagConteudo("&lt;TAG&gt;value.xml.01&lt;/TAG&gt;", "TAG", (val) -&gt; {
	 * 	return val.toUpperCase();
	 * });
	 * </pre>
	 * 
	 * Irá retornar: <code>&lt;TAG&gt;VALUE.XML.01&lt;/TAG&gt;</code>. Note que mesmo com o replace é executado somente na primeira tag encontrada.
	 * 
	 * @param xml - o xml.
	 * @param tagName - o nome da tag a ser alterado.
	 * @param handler - função que altera o conteúdo.
	 * @return o novo xml.
	 */
	public static String alterarTagConteudo(String xml, String tagName, Function<String, String> handler) {
		// tagName goes into the regex unquoted. The lazy (.*?) with DOTALL stops at the first
		// matching close tag, so nested tags of the same name end early.
		String patternFormat = String.format(TAG_PATTERN_STRING_FORMAT, tagName, tagName);
		Pattern pattern = Pattern.compile(patternFormat, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(xml);
		if (matcher.find()) {
			String newContent = handler.apply(matcher.group(2));
			return matcher.replaceFirst("$1" + Matcher.quoteReplacement(newContent) + "$3");
		}
		return xml;
	}

	/**
	 * Altera o conteudo de todas as tag que o nome seja "tagName" de acordo com a função.
	 * 
	 * @see XmlUtil#alterarTagConteudo(String, String, Function)
	 */
	public static String alterarConteudoTags(String xml, String tagName, Function<String, String> handler) {
		String xmlHandled = xml;
		String patternFormat = String.format(TAG_PATTERN_STRING_FORMAT, tagName, tagName);
		Pattern pattern = Pattern.compile(patternFormat, Pattern.DOTALL);
		Matcher matcher = pattern.matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String newContent = handler.apply(matcher.group(2));
			matcher.appendReplacement(sb, "$1" + Matcher.quoteReplacement(newContent) + "$3");
		}
		matcher.appendTail(sb);
		xmlHandled = sb.toString();
		return xmlHandled;
	}

	/**
	 * Atualiza a tag [tagName] com o novo valor informado, desde que exista no xml.
	 * 
	 * @see XmlUtil#alterarConteudoTags(String, String, Function)
	 * @param xml Conteúdo do xml.
	 * @param tagName nome da tag que o valor dela será alterado.
	 * @param newValue novo valor da tag.
	 * 
	 * @return O conteúdo alterado do xml. Caso ocorra algum erro, é retornado o xml sem alteração nenhuma.
	 */
	public static String alterarTagConteudo(String xml, String tagName, String newValue) {
		if (StringUtils.isAnyBlank(xml, tagName)) return xml;
		try {
			// Empty ATTR_NAME lets the opening tag carry any attributes. Under DOTALL the lazy
			// (.*?) stops at the first closing tag of exactly that name.
			String patternFormat = TAG_PATTERN.replace(TAG_NAME, tagName.trim()).replace(ATTR_NAME, "") + ANY_VALUE_PATTERN
					+ CLOSE_TAG_PATTERN.replace(TAG_NAME, tagName.trim());
			Pattern pattern = Pattern.compile(patternFormat, Pattern.DOTALL);
			Matcher matcher = pattern.matcher(xml);
			if (!matcher.find()) {
				return xml;
			}
			return new StringBuilder(xml).replace(matcher.start(1), matcher.end(1), newValue).toString();
		} catch (final Exception e) {
			LOG.error("FALHA AO ALTERAR CONTEUDO DA TAG {} COM NOVO VALOR: {} DO XML: {}, ENTRE EM CONTATO COM N3!!!", tagName, newValue, xml, e);
			return xml;
		}
	}

	/**
	 * Faz a leitura da versão xml, de acordo com a versão de layout XML, de e-docs fiscais. Para mais informações, verificar o objeto PATTERN_VERSAO_INFDFE
	 *
	 * @param xml - documento xml.
	 * @return versão do layout fiscal.
	 */
	public static String lerVersaoEmInfDFe(String xml) {
		Matcher m = PATTERN_VERSAO_INFDFE.matcher(xml);
		// The inf<type> element is checked first. Otherwise the first versao attribute anywhere in
		// the document is used, which may belong to an enclosing element.
		return m.find() ? m.group(1) : lerVersaoXmlQualquer(xml);
	}

	public static String lerVersaoXmlQualquer(String xml) {
		Matcher m = PATTERN_VERSAO.matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	public static String lerModeloXmlQualquer(String xml) {
		// Order of sources: an explicit <mod> tag, then a ch<type> key tag, then a key read from
		// Id or infEvento.
		Matcher m = PATTERN_MODELO.matcher(xml);
		if (m.find()) {
			return m.group(1);
		} else {
			m = PATTERN_MODELO_FROM_CH_ACESSO.matcher(xml);
			if (m.find()) {
				return m.group(1);
			} else {
				String chAcesso = lerChaveAcessoXmlQualquer(xml);
				// Fallback when neither pattern matched: characters 20 and 21 of a 44-digit key
				// are the model. Keys of any other length give null.
				return StringUtils.isNotBlank(chAcesso) && chAcesso.length() == 44 ? chAcesso.substring(20, 22) : null;
			}
		}
	}

	/**
	 * Indiferente do documento fiscal eletronico do XML (CTe, NFe, CF-e, MDFe, NF3e), consegue capturar chave acesso. <br>
	 * Eventos possuem uma chave acesso diferente do documento.<br>
	 * 
	 * @return a chave acesso. String vazia caso XML não possuir uma chave acesso.
	 */
	public static String lerChaveAcessoXmlQualquer(String xml) {
		String chAcesso = StringMethodsUtils.find(xml, PATTERN_CHAVE_ACESSO_FROM_ID);
		return chAcesso.length() > 0 ? chAcesso : lerChaveAcessoEvento(xml);
	}

	private static String lerChaveAcessoEvento(String xml) {
		String tagInfEvento = getConteudoPrimeiraTag(xml, "infEvento");
		// Takes 44 digits right after a document type name, case-insensitive, with an optional '>'
		// in between. This covers both <chNFe>...</chNFe> and attribute values such as
		// Id="NFe...".
		return StringMethodsUtils.find(tagInfEvento, "(?i)(?<=(NFe|CTe|MDFe|CFe|NF3e)>?)\\d{44}");
	}

	/**
	 * Caso a tag possua atributos, vai pegar o valor somente dentro da tag.
	 * <p>
	 * Ex: {@code <CTeOS xmlns="http://www.portalfiscal.inf.br/cte">}
	 *
	 * @return o conteúdo da primeira tag encontrada. String vazia caso não encontre.
	 */
	public static String getConteudoPrimeiraTag(String xml, String nomeTag) {
		if (StringUtils.isBlank(xml)) return "";
		// Fast path for a plain tag with no attributes and no prefix. An empty tag returns "" here
		// without trying the regex. Tags with attributes or namespace prefixes fall through to the
		// regex search.
		String conteudo = StringUtils.substringBetween(xml, "<" + nomeTag + ">", "</" + nomeTag + ">");
		if (conteudo != null) return conteudo;
		return getConteudoPrimeiraTagViaRegex(xml, nomeTag);
	}

	public static String getConteudoPrimeiraTagViaRegex(String xml, String nomeTag) {
		if (StringUtils.isBlank(xml)) return "";
		List<String> conteudos = getConteudoTag(xml, nomeTag, true);
		return conteudos.isEmpty() ? "" : conteudos.get(0);
	}

	public static String getPrimeiraTagAberturaViaRegex(String xml, String nomeTag) {
		List<String> tags = getAllTagsAberturaViaRegex(xml, nomeTag);
		return CollectionUtils.isEmpty(tags) ? "" : tags.get(0);
	}

	public static List<String> getAllTagsAberturaViaRegex(String xml, String nomeTag) {
		List<String> items = new ArrayList<>();
		if (StringUtils.isBlank(xml)) return items;
		// Matches only the bare name followed by '>' or a space. Prefixed names and "<name/>"
		// without a space are not returned.
		final String tagPattern = "<" + nomeTag + ">|<" + nomeTag + " [^>]*>";
		final Matcher matcher = Pattern.compile(tagPattern).matcher(xml);
		while (matcher.find()) {
			items.add(matcher.group(0));
		}
		return items;
	}

	public static List<String> getConteudoTag(String xml, String nomeTag, boolean apenasPrimeiraTag) {
		if (StringUtils.isBlank(nomeTag)) throw new IllegalArgumentException("Nome da tag é obrigatório");
		String regex = ANY_TAG_PATTERN.replace(TAG_NAME, nomeTag.trim()).replace(ATTR_NAME, "");
		return getConteudoViaRegex(xml, regex, apenasPrimeiraTag, INDEX_GROUP_TAG_VALUE);
	}

	public static List<String> getConteudoViaRegex(String xml, String regex, boolean apenasPrimeiraTag, int indexGroup) {
		if (StringUtils.isBlank(regex)) throw new IllegalArgumentException("Regex da tag é obrigatório");
		final Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		final Matcher matcher = pattern.matcher(xml);
		List<String> values = new ArrayList<>();
		while (matcher.find()) {
			String group = matcher.group(indexGroup);
			values.add(group.trim());
			// With apenasPrimeiraTag the loop stops after the first match, so the list has at most
			// one element.
			if (apenasPrimeiraTag) break;
		}
		return values;
	}

	public static SortedSet<String> getTagsFromValue(final String conteudoXml, final String valorTag) {
		// valorTag goes into the regex quoted. The result is the names of tags whose whole
		// content equals it: with "35", <cUF>35</cUF> gives "cUF". The TreeSet removes duplicates
		// and sorts the names.
		final String regex = "\\w+(?=>valorTag</)".replace("valorTag", Pattern.quote(valorTag));
		final List<String> tags = StringMethodsUtils.findAll(conteudoXml, regex);
		return new TreeSet<>(tags);
	}

	/**
	 * Pode utilizar uma nota fiscal de saída, cancelamento de nota, inutilização de nota fiscal
	 */
	public static String obtemNumeroDfeFromXml(String xml, final int maxChars) {
		// Any occurrence of "infInut" anywhere in the text switches the parent tag, not only a
		// root element of that name.
		final String tagPai = xml.contains("infInut") ? "infInut" : "ide";
		final String conteudoTagPai = getConteudoPrimeiraTag(xml, tagPai);
		// Case-insensitive. Matches nNF, nCT or nMDF, optionally with an Ini or Fin suffix for
		// voiding ranges. Only the first match is kept, so in a range the start number wins.
		String numDfe = StringMethodsUtils.find(conteudoTagPai, "(?i)(?<=<(nNF|nCT|nMDF)(Ini|Fin)?>)\\d+");
		if (numDfe.isEmpty()) {
			final String chNfe = lerChaveAcessoXmlQualquer(xml);
			if (chNfe.length() == 44) {
				// In a 44-digit key, characters 25 to 33 are the nine-digit number. The number
				// comes from here only when no nNF, nCT or nMDF tag was found.
				numDfe = StringMethodsUtils.convertePraNumero(chNfe.substring(25, 34));
			}
		}
		return StringUtils.substring(numDfe, 0, maxChars);
	}

	/**
	 * Pode utilizar uma nota fiscal de saída, cancelamento de nota, inutilização de nota fiscal
	 */
	public static String obtemSerieDfeFromXml(String xml, final int maxChars) {
		final String tagPai = xml.contains("infInut") ? "infInut" : "ide";
		String serie = getConteudoPrimeiraTagComTagPai(xml, "serie", tagPai);
		if (serie.isEmpty()) {
			final String chNfe = lerChaveAcessoXmlQualquer(xml);
			if (chNfe.length() == 44) {
				// In a 44-digit key, characters 22 to 24 are the three-digit series.
				serie = StringMethodsUtils.convertePraNumero(chNfe.substring(22, 25));
			}
		}
		return StringUtils.substring(serie, 0, maxChars);
	}

	/**
	 * Obtem CpfCnpj do emitente do xml, seja de nota fiscal ou de inutilização de nota fiscal.
	 */
	public static String obtemDocumentoEmitenteFromXml(String xml) {
		String tagPai = xml.contains("infInut") ? "infInut" : "emit";
		// CNPJ is tried before CPF. The access key is the last resort.
		String documentoInteressado = getConteudoPrimeiraTagComTagPai(xml, "CNPJ", tagPai);
		if (StringUtils.isEmpty(documentoInteressado)) {
			documentoInteressado = getConteudoPrimeiraTagComTagPai(xml, "CPF", tagPai);
		}
		if (StringUtils.isEmpty(documentoInteressado)) {
			String chNfe = lerChaveAcessoXmlQualquer(xml);
			if (chNfe.length() == 44) {
				documentoInteressado = getCpfCnpj(chNfe);
			}
		}

		// Strips every non-digit, so a formatted value like 12.345.678/0001-90 becomes 14 digits.
		// A null becomes "".
		documentoInteressado = Optional.ofNullable(documentoInteressado)
				.map(s -> s.replaceAll(NAO_NUMERO_PATTERN, ""))
				.orElse("");

		// Capped at 14 digits, the length of a CNPJ.
		if (documentoInteressado.length() > TAMANHO_MAXIMO_DOCUMENTO) {
			documentoInteressado = documentoInteressado.substring(0, TAMANHO_MAXIMO_DOCUMENTO);
		}

		return documentoInteressado;
	}

	/**
	 * The 14 characters at positions 6 to 19 of the key are the issuer's CNPJ slot. A CPF issuer
	 * is stored there with three leading zeros, so for example "000" followed by 11 digits is cut
	 * to those 11 digits. That happens only when the 14 digits do not form a valid CNPJ and the 11
	 * do form a valid CPF.
	 */
	private static String getCpfCnpj(String chaveAcesso) {
		String cpfCnpj = chaveAcesso.substring(6, 20);
		if (cpfCnpj.startsWith("000") && !UCpfCnpj.isValidCNPJ(cpfCnpj)) {
			if (UCpfCnpj.isValidCpf(cpfCnpj.substring(3))) {
				cpfCnpj = cpfCnpj.substring(3);
			}
		}
		return cpfCnpj;
	}

	public static Integer obtemAnoFromInutilizacaoXml(String xml) {
		String ano = getConteudoPrimeiraTagComTagPai(xml, "ano", "infInut");
		if (StringUtils.isBlank(ano)) return null;
		// Blank content gives null. Non-numeric content makes Integer.valueOf throw
		// NumberFormatException.
		return Integer.valueOf(ano);
	}

	public static Integer obtemCodigoUfFromInutilizacaoXml(String xml) {
		String ano = getConteudoPrimeiraTagComTagPai(xml, "cUF", "infInut");
		if (StringUtils.isBlank(ano)) return null;
		return Integer.valueOf(ano);
	}

	public static String obtemDataEmissaoFromXml(String xml) {
		return getConteudoPrimeiraTagComTagPai(xml, "dhEmi", "ide");
	}

	/**
	 * Verifica se o xml possui uma determinada tag.
	 * 
	 * @param xml o conteúdo do xml.
	 * @param nomeTag o nome da tag a ser verificada
	 * @return verdadeiro se contiver a tag no xml. Caso contrário falso.
	 * @throws IllegalArgumentException caso o nomeTag seja null ou vazio.
	 */
	public static Boolean isTagInXml(String xml, String nomeTag) {
		if (StringUtils.isBlank(nomeTag)) throw new IllegalArgumentException("Nome da tag é obrigatório");
		String regex = ANY_TAG_PATTERN.replace(TAG_NAME, nomeTag.trim()).replace(ATTR_NAME, "");
		final Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		final Matcher matcher = pattern.matcher(xml);
		return matcher.find();
	}
}
