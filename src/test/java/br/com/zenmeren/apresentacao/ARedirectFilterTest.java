/*
 * Starts an embedded Jetty server on a local port with ARedirectFilter in front of a servlet that
 * always answers 200. It then checks that a path matching the filter's one rule gets a 302 to the
 * configured target, while any other path passes through to the servlet.
 */
package br.com.zenmeren.apresentacao;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

class ARedirectFilterTest {

	@Test
	void redirecionaRegraEPassaORestoAdiante() throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port; the real one is read back through getLocalPort
		// once the server has started.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler contexto = new ServletContextHandler();
		contexto.setContextPath("/principal");
		FilterHolder filtro = new FilterHolder(ARedirectFilter.class);
		// The parameter name is the pattern and its value the target; the 302 below must end with
		// this target, without the request's own x=1 query.
		filtro.setInitParameter("/velho/.*\\.jsf", "/principal/novo.jsf?t=2");
		contexto.addFilter(filtro, "/*", EnumSet.of(DispatcherType.REQUEST));
		contexto.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
				resp.setStatus(200);
			}
		}), "/*");
		server.setHandler(contexto);
		server.start();
		try {
			String base = "http://127.0.0.1:" + connector.getLocalPort() + "/principal";
			HttpURLConnection velho = abrir(base + "/velho/pagina.jsf?x=1");
			assertEquals(302, velho.getResponseCode());
			assertTrue(velho.getHeaderField("Location").endsWith("/principal/novo.jsf?t=2"));
			assertEquals(200, abrir(base + "/outra.jsf").getResponseCode());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	private static HttpURLConnection abrir(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// With redirects not followed, the 302 and its Location header reach the test instead of
		// the target's response.
		c.setInstanceFollowRedirects(false);
		return c;
	}
}
