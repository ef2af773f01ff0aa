package br.com.zenmeren.util.ca;

import br.com.zenmeren.entidade.fcd.ECertificado;
import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.email.SimpleMail;
import br.com.zenmeren.util.general.TemplateThymeleafUtil;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 Classe do agente que atualiza o  certificado no cacert o default java
 */
public class AgenteBuscaAC extends TimerTask {

	private static final String URL_CERTIFICADO_RAIZ = "http://acraiz.icpbrasil.gov.br/CertificadoACRaiz.crt";
	private static Logger log = Logger.getLogger("gov.sefaz.util.ca");
	private static Config config = ConfigPool.getConfig("agente_ac");
	private static String raizIcpBrasil = "http://acraiz.icpbrasil.gov.br"; 
	private static SimpleMail mailer;
	private static boolean inited = false;
	static {
		init();
	}

	/**
	 
	 * @return the config
	 */
	public static Config getConfig() {
		return config;
	}

	/**
	 Inicializacao
	 
	 */
	public static void main(String[] args) {
		init();
		Timer timer = new Timer(AgenteBuscaAC.class.getSimpleName(), false);
		// valor default
		long iperiodoHoras = 24;
		// valor definido no arquivo agente_ac.properties
		String periodoHoras = config.getProperty("periodo.atualizacao_AC.horas");
		if (periodoHoras != null) {
			try {
				iperiodoHoras = Long.parseLong(periodoHoras);
			} catch (NumberFormatException e) {
				log.warn("Propriedade 'periodo.atualizacao_AC.horas' com valor invalido: " + periodoHoras);
			}
		}
		timer.scheduleAtFixedRate(new AgenteBuscaAC(), 0, 3600000 * iperiodoHoras); // ms
	}

	public static void init() {
		if (!inited) {
			String hostName = config.getProperty("mail.smtp.host");
			String from = config.getProperty("mail.from");
			if ("true".equalsIgnoreCase(config.getProperty("mail.autenticar"))) {
				mailer = new SimpleMail(hostName, from, config.getProperty("mail.username"), config.getProperty("mail.password"));
			} else {
				mailer = new SimpleMail(hostName, from);
			}
			inicializaRede();
			inited = true;
		}
	}
	
	public static void inicializaRede() {

		String proxySet = config.getProperty("proxySet");
		if ("true".equalsIgnoreCase(proxySet)) {
			String proxyHost = config.getProperty("proxyHost");
			String proxyPort = config.getProperty("proxyPort");
			if (proxyHost == null || proxyPort == null) {
				throw new MissingResourceException("Se o parametro 'proxySet' tiver o valor 'true', os parametros 'proxyHost' e 'proxyPort' sao obrigatorios",
						"agente_ac.properties", "proxyHost");
			}
			
			System.getProperties().put("proxySet", proxySet);
			System.getProperties().put("proxyHost", proxyHost);
			System.getProperties().put("proxyPort", proxyPort);
		}
	}

	@Override
	public void run() {
		try {
			List listaECertificados = buscarCAs();
			Map mapaNovo = Certificado.getCertificados(listaECertificados);
			acrescentarCertsAdicionais(mapaNovo, listaECertificados);
			removerExpirados(mapaNovo);
			Map retirados = new HashMap();
			Map acrescidos = new HashMap();
			separarMudancas(Certificado.getCertificadosKeystorePadrao(), mapaNovo, retirados, acrescidos);
			notificarMudancaCacerts(retirados, acrescidos);
		} catch (Exception e) {
			log.error("Erro na atualizacao das ACs: " + e.getMessage(), e);
		}
	}

	
	/**
	 Remove todos os certificados expirados do mapa do cacerts
	 
	 */
	private void removerExpirados(Map certs) {
		Iterator iter = certs.values().iterator();
		while (iter.hasNext()) {
			X509Certificate cert = (X509Certificate) iter.next();
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				log.info("Encontrado certificado expirado: " + cert.getSubjectDN().getName());
				iter.remove();
			} catch (CertificateNotYetValidException e) {
				// precisa ser inserido ainda assim, pois entrara em vigor...
				log.warn("Encontrado certificado que ainda nao entrou em vigor (sera incluido no keystore).");
			} catch (RuntimeException ex) {
				// para nao atrapalhar a atualizacao
				log.error("Erro inesperado, continuando: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 Notifica de modificacoes efetuadas no cacerts
	 
	 * @throws FalhaEmailException
	 */
	public void notificarMudancaCacerts(Map retirados, Map acrescidos) throws FalhaEmailException {
		Map map = new HashMap();
		map.put("retirados", retirados.keySet());
		map.put("acrescidos", acrescidos.keySet());
		String mensagem = TemplateThymeleafUtil.aplicarTemplate(map, "template-notivicacao.vm");
		String dest = config.getProperty("notificacao.para");
		log.debug("Enviando email para " + dest);
		mailer.textEmail(new String[] { dest }, config.getProperty("notificacao.assunto"), mensagem);
	}

	/**
	 Separa os certificados que foram retirados e acrescidos depois da chamada do agente
	 
	 * @param mapaAntigo
	 * @param mapaNovo
	 * @param retirados
	 * @param acrescidos
	 */
	private void separarMudancas(Map mapaAntigo, Map mapaNovo, Map retirados, Map acrescidos) {
		if (mapaAntigo == null) {
			acrescidos.putAll(mapaNovo);
			return;
		}
		Iterator it = mapaAntigo.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!mapaNovo.containsKey(entry.getKey())) {
				retirados.put(entry.getKey(), entry.getValue());
			}
		}

		it = mapaNovo.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!mapaAntigo.containsKey(entry.getKey())) {
				acrescidos.put(entry.getKey(), entry.getValue());
			}
		}

	}

	/**
	 Obtem a lista dos ECertificados a serem utilizados na UI
	 
	 * @return Lista de ECertificado
	 */
	public List buscarCAs() throws IOException, SAXException, CertificateException {
		// obtem a lista principal de ECertificado
		Document doc = parseHtml(raizIcpBrasil + "/entidadescredenciadas.htm");

		// obtem a lista de hrefs desta lista
		Element tabelaHtmlCert = getTabelaHtmlCertificados(doc);
		List listaUrlsCert = getURLsRelativasCAs(tabelaHtmlCert);
		absolutizar(raizIcpBrasil, listaUrlsCert);
		
		// adiciona o ECertificado Raiz
		Element hrefCertRaiz = ((Element) listaUrlsCert.get(0)).createCopy();
		hrefCertRaiz.addAttribute("href", URL_CERTIFICADO_RAIZ);
		listaUrlsCert.add(0, hrefCertRaiz);

		// remove 'hrefs' repetidos
		limparHrefsRepetidos(listaUrlsCert);

		// gera a lista final de ECertificado
		List lista = gerarListaECertificado(listaUrlsCert);

		return lista;
	}

	/**
	 Realiza o parse do documento html
	 
	 * @param url
	 *            url do arquivo HTML
	 * @return o dom4j Document
	 * @throws IOException
	 * @throws SAXException
	 */
	private Document parseHtml(String url) throws IOException, SAXException {
		URL realurl = new URL(url);
		Document doc = XMLParseUtil.dom4jParseHtml(realurl.openStream());
		log.debug("Documento:\n" + doc.asXML());
		return doc;
	}

	/**
	 Obtem somente a tabela de certificados
	 
	 * @param doc
	 *            o dom4j doc
	 * @return o Element correspondente
	 */
	private Element getTabelaHtmlCertificados(Document doc) {
		return (Element) doc.selectSingleNode("//A[contains(@href,'.crt')]/ancestor::TABLE");
	}

	/**
	 Obtem os Elements href que correspondem a todos os links para os certificados
	 
	 * @param tabela
	 *            a tabela com os links
	 * @return uma lista com os Elements
	 */
	private List getURLsRelativasCAs(Element tabela) {
		List retorno = new ArrayList();
		List trs = tabela.selectNodes("TBODY/TR | TR");
		for (int i = 1; i < trs.size(); i++) {
			List links = ((Element) trs.get(i)).selectNodes("TD[1]//A");
			links = filtraListaLinks(links);
			retorno.addAll(links);
		}
		return retorno;
	}

	/**
	 Absolutiza links atraves de uma base
	 
	 * @param raiz
	 *            base de referencia
	 * @param links
	 *            lista de links relativos (Elements)
	 */
	private void absolutizar(String raiz, List links) {
		Iterator it = links.iterator();
		while (it.hasNext()) {
			Element link = (Element) it.next();
			String href = link.attributeValue("href");
			link.addAttribute("href", absolutizar(raiz, href));
		}
	}

	/**
	 Remove elementos href repetidos
	 
	 * @param listaUrls
	 */
	private void limparHrefsRepetidos(List listaUrls) {
		Iterator it = listaUrls.iterator();
		Set set = new HashSet();
		while (it.hasNext()) {
			Element href = (Element) it.next();
			String attributeValue = href.attributeValue("href");
			if (set.contains(attributeValue)) {
				it.remove();
			} else {
				set.add(attributeValue);
			}
		}
	}

	/**
	 Gera a lista de ECertificado a partir da lista de elements href
	 
	 * @param listaUrls
	 * @return
	 * @throws IOException
	 */
	private List gerarListaECertificado(List listaUrls) throws IOException {
		List retorno = new ArrayList(listaUrls.size());
		Iterator it = listaUrls.iterator();
		while (it.hasNext()) {
			ECertificado ecert = new ECertificado();
			Element link = (Element) it.next();
			// URL
			String url = link.attributeValue("href");
			log.debug("gerando ecertificado com url: " + url);
			Certificado cert = null;
			try {
				cert = new Certificado(new URL(url));
				ecert.setCertificado(cert.getX509certificate());
			} catch (IOException ex) {
				log.error("Erro obtendo certificado na URL: " + url.toString(), ex);
				continue;
			} catch (CertificateException ex) {
				log.error("Erro obtendo certificado na URL: " + url.toString(), ex);
				continue;

			}
			int version = cert.getX509certificate().getVersion();
			if (version != 3) {
				log.warn("Certificado com versao diferente de 3: " + version);
			}
			ecert.setUrlCrt(url);
			// NOME
			ecert.setAlias(cert.getAlias());
			// DATA EMISSAO
			ecert.setDataEmissao(obterDataEmissao(link.getText()));
			// URLS LCR
			ecert.setUrlsLCR(LCR.obterUrlsLCR(ecert.getCertificado()));

			retorno.add(ecert);
		}
		return retorno;
	}

	/**
	 Filtra uma lista de links que obtidos das linhas da tabela html e remove a maior
	 insonsistencia do site: 
	 O hyperlink de uma linha inclui o TD seguinte...
	 
	 * @param lista de links (Elements)
	 * @return a lista sem os links repetidos e com o texto corrigido
	 */
	private List filtraListaLinks(List lista) {
		if (lista.size() == 0) {
			return lista;
		}
		Iterator it = lista.iterator();
		Element link = (Element) it.next();
		String url = link.selectSingleNode("@href").getText();
		List resposta = new ArrayList(lista.size());
		boolean cabou = false;
		do {
			// remove os links repetidos atraves da mudanca de url
			String newurl = null;
			StringBuffer texto = new StringBuffer(100);
			Element novoLink = link;
			do {
				// acumula o texto
				texto.append(XMLParseUtil.getAllText(novoLink)).append(" ");
				if (!it.hasNext()) {
					cabou = true;
					break;
				}
				// encontra a proxima URL válida
				do {
					novoLink = (Element) it.next();
				} while (novoLink.selectSingleNode("@href") == null);
				newurl = novoLink.selectSingleNode("@href").getText();
			} while (url.equals(newurl));
			// flat o texto
			link.setText(flatString(texto.toString()));
			// verifica se o link nao eh vazio e nao eh o link ignorado, e adiciona
			if (!"".equals(link.getText().trim()) && !link.attributeValue("href").equals("https://thor.serpro.gov.br/cgi-bin/VirtualCA/ACPRA3/Customer/DownloadCACert.cgi?-issuer_dn=5813&-serial=4&-cert_format=3"))
			{
				resposta.add(link);
			}
			link = novoLink;
			url = newurl;
		} while (!cabou);
		return resposta;
	}

	/**
	 Absolutiza um link em relacao a uma raiz
	 
	 * @param raiz
	 *            a raiz onde o link sera inserido se relativo
	 * @param linkRelativo
	 *            o link a ser transformado em absoluto
	 * @return o link completo
	 */
	private String absolutizar(String raiz, String linkRelativo) {
		if (!linkRelativo.matches("https?://.*")) {
			if (linkRelativo.startsWith("/")) {
				linkRelativo = raiz + linkRelativo;
			} else {
				linkRelativo = raiz + "/" + linkRelativo;
			}
		}
		return linkRelativo.replaceAll(" ", "%20");
	}

	/**
	 Obtem a data de emissao impressa no texto após "emitido em ".
	 <BR>
	 Retorna null se o texto nao contiver "emitido em " seguido da data.
	 
	 * @param texto
	 *            texto contendo "emitido em " seguido da data;
	 * @return a data em formato Date
	 */
	private Date obterDataEmissao(String texto) {
		/* EXEMPLO */
		/* (Certificado "AC SOLUTI MULTIPLA v3" emitido em 02/09/2009) */

		// localiza o indice da primeira letra
		int indice = texto.indexOf("emitido em ");
		if (indice < 0) {
			return null;
		}
		indice += 11;
		StringTokenizer tok = new StringTokenizer(texto.substring(indice, Math.min(indice + 11, texto.length())), " )");
		if (!tok.hasMoreTokens()) {
			return null;
		}
		return Data.toDate(tok.nextToken(), "dd/MM/yyyy");
	}

	/**
	 Remove espacos em branco, tabs, etc duplos
	 
	 * @param str
	 *            a string a ser limpa
	 * @return a string positivamente limpa ;-)
	 */
	private String flatString(String str) {
		StringTokenizer tok = new StringTokenizer(str, " \n\r\t");
		if (!tok.hasMoreTokens()) {
			return "";
		}
		StringBuffer sb = new StringBuffer(str.length());
		sb.append(tok.nextToken());
		while (tok.hasMoreTokens()) {
			sb.append(" ").append(tok.nextToken());
		}
		return sb.toString();
	}

	/**
	 Insere certificados adicionais definidos no arquivo de configuracao
	 
	 * @param mapECertificados
	 * @param listaECertificados
	 * @throws CertificateException
	 * @throws IOException
	 */
	private void acrescentarCertsAdicionais(Map<String, X509Certificate> mapECertificados, List<ECertificado> listaECertificados) throws CertificateException, IOException {

		String paths = config.getProperty("certificados-adicionais");
		if (paths == null) {
			log.debug("nenhum certificado adicional");
			return;
		}
		File[] fCerts = getCertificadosAdicionais();
		if (fCerts.length <= 0) {
			return;
		}
		for (int i = 0; i < fCerts.length; i++) {
			Certificado cert = new Certificado(fCerts[i]);
			mapECertificados.put(cert.getAlias(), cert.getX509certificate());
			ECertificado ecert = new ECertificado();
			ecert.setAlias(cert.getAlias());
			ecert.setCertificado(cert.getX509certificate());
			listaECertificados.add(ecert);
		}
		
	}
	
	
	/**
	 * @return a array with all aditional certificates from config.
	 */
	private File[] getCertificadosAdicionais() {
		String paths = config.getProperty("certificados-adicionais");
		if (paths == null) {
			log.debug("nenhum certificado adicional");
			return new File[0];
		}
		StringTokenizer st = new StringTokenizer(paths,";");
		int count = st.countTokens();
		File[] certs = new File[count];
		if (certs.length == 0) {
			log.debug("nenhum certificado adicional");
			return certs;
		}
		log.debug(certs.length + " certificado(s) adicional(is):");
		int i = 0;
		while (st.hasMoreElements()){
			String path = (String)st.nextElement();
			log.debug("cert adicional: " + path);
			certs[i++] = new File(path);
		}
		return certs;
	}

	
}
