/*
 * Runs a loopback HTTP server with Basic authentication under /motor that echoes the URL-decoded
 * form body, and tests ClienteHttp posts against it directly and through ProxyLocal. The shared
 * comunicadorAutenticado helper borrows a client from ClienteHttp's pool and gives it matching
 * credentials; status checks read InvalidResponseCodeException.getCodigo.
 */
package br.com.zenmeren.util.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.http.exception.InvalidResponseCodeException;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClienteHttpTest {

	static HttpServer server;
	static String urlBase;

	@BeforeAll
	static void iniciar() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Contexts match by path prefix, so /motor/erro also reaches this handler.
		server.createContext("/motor", ex -> {
			String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A form body msg=ola+mundo is decoded to "msg=ola mundo", giving "recebido msg=ola
			// mundo".
			byte[] resposta = ("recebido " + URLDecoder.decode(corpo, "UTF-8")).getBytes(StandardCharsets.UTF_8);
			// Any path ending in /erro answers 503 with the same body; all others answer 200.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/erro") ? 503 : 200, resposta.length);
			ex.getResponseBody().write(resposta);
			ex.close();
		}).setAuthenticator(new BasicAuthenticator("motor") {
			@Override
			public boolean checkCredentials(String usuario, String senha) {
				// Only requests with these exact credentials pass; the authenticator answers 401
				// to the rest.
				return "cliente".equals(usuario) && "segredo".equals(senha);
			}
		});
		server.start();
		urlBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/motor";
	}

	@AfterAll
	static void parar() {
		server.stop(0);
	}

	static ClienteHttp comunicadorAutenticado() {
		ClienteHttp cliente = ClienteHttp.borrowComunicador(urlBase);
		ClienteHttpAuthProviderBean auth = new ClienteHttpAuthProviderBean();
		auth.setAuthenticated(true);
		// Realm and credentials match the server's BasicAuthenticator.
		auth.setRealm("motor");
		auth.setUsername("cliente");
		auth.setPassword("segredo");
		cliente.setAuthProvider(auth);
		return cliente;
	}

	@Test
	void postDeFormularioComAutenticacao() throws Exception {
		ClienteHttp cliente = comunicadorAutenticado();
		// The expected text shows that the MSG parameter is named "msg".
		assertEquals("recebido msg=ola mundo", cliente.post(Collections.singletonMap(ClienteHttp.REQ_PARAMS.MSG.getNome(), "ola mundo")));

		InvalidResponseCodeException erro = assertThrows(InvalidResponseCodeException.class,
				() -> cliente.post("/erro", Collections.singletonMap("msg", "x")));
		assertEquals(503, erro.getCodigo());

		assertEquals(401, assertThrows(InvalidResponseCodeException.class,
				() -> new ClienteHttp(urlBase).post(Collections.singletonMap("msg", "x"))).getCodigo());
		ClienteHttp.returnComunicador(urlBase, cliente);
	}

	@Test
	void postPeloProxy() throws Exception {
		try (ProxyLocal proxy = new ProxyLocal("usuarioProxy", "senhaProxy")) {
			ClienteHttp cliente = comunicadorAutenticado();
			ClienteHttpProxyProviderBean proxyBean = new ClienteHttpProxyProviderBean();
			proxyBean.setUsarProxy(true);
			proxyBean.setProxyHost("127.0.0.1");
			proxyBean.setProxyPort(proxy.getPorta());
			proxyBean.setProxyRequerAutenticacao(true);
			proxyBean.setProxyUsername("usuarioProxy");
			proxyBean.setProxyPassword("senhaProxy");
			cliente.setProxyProvider(proxyBean);

			assertEquals("recebido msg=via proxy", cliente.post(Collections.singletonMap("msg", "via proxy")));
			// ProxyLocal counts only requests it forwarded, so 2 means the origin server was
			// reached twice for this one post.
			assertEquals(2, proxy.repassadas.get());

			// no proxy credentials: only the header sent up front gets through
			ClienteHttp forcado = comunicadorAutenticado();
			// The same bean is reused with its username and password still set; only the two flags
			// change.
			proxyBean.setProxyRequerAutenticacao(false);
			proxyBean.setForcarHeader(true);
			forcado.setProxyProvider(proxyBean);
			assertEquals("recebido msg=cabecalho forcado", forcado.post(Collections.singletonMap("msg", "cabecalho forcado")));
		}
	}
}
