/*
 * Starts an embedded Jetty server on the loopback address with Basic authentication, plus a
 * servlet that prints ELUtils' answers for the request, then calls it once with valid credentials.
 * The expected body holds the system id matching the context init parameter and the results of two
 * role checks, one for a role the user has and one for a role it lacks. The server is stopped in
 * finally even when an assertion fails.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.security.Credential;
import org.junit.jupiter.api.Test;

class ELUtilsTest {

	@Test
	void papelDoUsuarioESistemaDaRequisicao() throws Exception {
		Server server = new Server();
		// No port is set, so the connector binds a free one, read back later with getLocalPort.
		ServerConnector conector = new ServerConnector(server);
		conector.setHost("127.0.0.1");
		server.addConnector(conector);
		ServletContextHandler contexto = new ServletContextHandler(
			ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		contexto.setInitParameter("idSistema", "NFE");
		// Mapped to every path, the servlet writes the id, the admin check and the auditor check
		// separated by "|".
		contexto.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				resp.getWriter().print(ELUtils.getIdSistema(req) + "|" + ELUtils.isUserInRole(req, "admin")
					+ "|" + ELUtils.isUserInRole(req, "auditor"));
			}
		}), "/*");

		UserStore usuarios = new UserStore();
		// The only user has the admin role and not auditor, which gives "true|false" in the
		// response.
		usuarios.addUser("ana", Credential.getCredential("senha"), new String[] {"admin"});
		HashLoginService login = new HashLoginService("teste");
		login.setUserStore(usuarios);
		// ANY_AUTH with authentication required lets any logged-in user reach the mapped paths.
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintMapping mapeamento = new ConstraintMapping();
		mapeamento.setConstraint(constraint);
		mapeamento.setPathSpec("/*");
		ConstraintSecurityHandler seguranca = (ConstraintSecurityHandler) contexto.getSecurityHandler();
		seguranca.setLoginService(login);
		seguranca.setAuthenticator(new BasicAuthenticator());
		seguranca.addConstraintMapping(mapeamento);
		server.setHandler(contexto);
		server.start();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + conector.getLocalPort() + "/")
				.openConnection();
			// Credentials are sent up front in the header, so no 401 challenge round trip is
			// needed.
			con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("ana:senha".getBytes(StandardCharsets.UTF_8)));
			assertEquals(200, con.getResponseCode());
			assertEquals("NFE|true|false", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			server.stop();
		}
	}
}
