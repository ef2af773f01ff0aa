package br.com.zenmeren.apresentacao;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Este filtro redireciona urls.
 * 
 * <p>Cada init-param eh uma regra: o nome eh uma expressao regular para a uri de origem (sem o contextPath)
 * e o valor eh a url de destino inteira. O filtro tenta primeiro casar a uri com a query string
 * (por exemplo "/pacote/dados/salvar.jsf?x=0") e depois apenas a uri ("/pacote/dados/salvar.jsf").
 * A primeira regra que casar ser&aacute; usada. Se n&atilde;o casar nenhuma regra, devidamente logado (warning),
 * o request eh passado adiante.
 * 
 * <p>Configurando no web.xml (falta o start element):
 * <pre>
 * 	&lt;filter-name&gt;aredirect&lt;/filter-name&gt;
 * 	&lt;filter-class&gt;br.com.zenmeren.apresentacao.ARedirectFilter&lt;/filter-class&gt;
 * 		&lt;init-param&gt;
 * 			&lt;param-name&gt;/algumControlador.do&lt;/param-name&gt;
 * 			&lt;param-value&gt;/implementadores/empresa.jsf&lt;/param-value&gt;
 * 		&lt;/init-param&gt;
 * 		&lt;init-param&gt;
 * 			&lt;param-name&gt;/implementadores/industria.jsf&lt;/param-name&gt;
 * 			&lt;param-value&gt;/implementadores/empresa.jsf&lt;/param-value&gt;
 * 		&lt;/init-param&gt;
 * 		&lt;init-param&gt;
 * 			&lt;param-name&gt;/implementadores/doverejeiro.jsf&lt;/param-name&gt;
 * 			&lt;param-value&gt;/contatoInteressante.jsf?t=2&lt;/param-value&gt;
 * 		&lt;/init-param&gt;
 * &lt;/filter&gt;
 * </pre>
 */
public class ARedirectFilter implements Filter {

	/**
	 * Each key is a regular expression and each value is the destination URL. A HashMap keeps no
	 * order, so when several patterns match, which one wins follows the hash iteration order, not
	 * the order in web.xml.
	 */
	private Map<String,String> mapaRedirect = new HashMap<String,String>(20);

	private static final Logger log = Logger.getLogger(ARedirectFilter.class);
	
	public void destroy() {
		// After destroy the map is null, so doFilter must not run again on this instance.
		mapaRedirect = null;
	}
	
	/**
	 * Efetua o redirecionamento propriamente dito.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		/* Precisamos mascarar o contextPath logo no inicio! Senao, se:
		 * contextPath = /principal
		 * url = /implementadores/doverejeiro.jsf
		 * as regras seriam comparadas incluindo o contextPath.
		 */
				
		String queryString = httpRequest.getQueryString();
		// This is empty when there is no query string; otherwise it is prefixed with "?", so the
		// combined form reads like "/x.jsf?a=1".
		queryString = ((queryString == null) ? "" : "?"+queryString);
		
		// O request mascarado:
		String completeRequest = httpRequest.getRequestURI() + queryString;
		// The context path is cut off by length. For example, contextPath "/principal" (10 chars)
		// and URI "/principal/implementadores/doverejeiro.jsf" give
		// "/implementadores/doverejeiro.jsf".
		int length = httpRequest.getContextPath().length();
		completeRequest = completeRequest.substring(length);
		String partialRequest = httpRequest.getRequestURI().substring(length);
		
		String redirect = match(completeRequest);
		
		// This second try lets rules written without a query string match requests that carry one.
		if (redirect == null) {
			// Sem a query string
			redirect = match(partialRequest);
		}
		
		if (redirect == null) {
			log.warn("Redirecionamento desconhecido! Passando adiante");
			chain.doFilter(request, response);
		} else {
			// O destino eh usado como configurado, sem acrescentar o contextPath.
			HttpServletResponse httpResponse = (HttpServletResponse)response;
			// encodeRedirectURL may append the session id when the client does not use cookies.
			httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirect));
		}
	}

	/**
	 * Tenta casar a uri atual com qualquer regra de redirect.
	 * @param request Parte com o pattern, uriAtualGetParametros.
	 * @return A url para redirecionar, ou nulo se nao casou.
	 */
	private String match(String request) {
		Iterator<Entry<String,String>> iterator = this.mapaRedirect.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String,String> entry = iterator.next();
			// String.matches must match the whole string, so "/a.jsf" does not match "/a.jsf?x=0".
			// Keys are regexes, so an unescaped "." matches any character.
			if (request.matches(entry.getKey().toString())) {
				// Casou com este pattern
				return entry.getValue().toString();
			}
		}
		return null;
	}
	
	/**
	 * Le o FilterConfig e adiciona os mapeamentos naturais URI:URI.
	 */
	public void init(FilterConfig fc) throws ServletException {
		Enumeration<String> params = fc.getInitParameterNames();
		while (params.hasMoreElements()) {
			String param = params.nextElement();
			String value = fc.getInitParameter(param);
			this.mapaRedirect.put(param, value);
		}
	}

}
