/*
 * Checks that ProxyUtils.setProxy lets an HTTP client get through a local proxy that demands a
 * user and password, by sending the proxy authorization header up front. A plain server from
 * CertificadosTeste answers "ok" at the root. ProxyLocal sits between the client and that server.
 * The request must return 200 with that body.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.http.ProxyLocal;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class ProxyUtilsTest {

	@Test
	void cabecalhoDeAutenticacaoForcadoNoProxy() throws Exception {
		HttpServer destino = CertificadosTeste.servir("/", () -> "ok".getBytes(StandardCharsets.US_ASCII));
		try (ProxyLocal proxy = new ProxyLocal("usuario", "senha")) {
			HttpClientBuilder builder = HttpClientBuilder.create();
			// no credentials provider: only the forced header can get through the proxy
			ProxyUtils.setProxy(builder, false, "usuario", "senha", "127.0.0.1", proxy.getPorta(), false, true);
			try (CloseableHttpClient client = builder.build();
					CloseableHttpResponse resposta = client.execute(new HttpGet("http://127.0.0.1:" + destino.getAddress().getPort() + "/"))) {
				assertEquals(200, resposta.getStatusLine().getStatusCode());
				assertEquals("ok", EntityUtils.toString(resposta.getEntity()));
			}
			// repassadas counts the requests the proxy forwarded, so 1 shows the single GET went
			// through the proxy and not around it.
			assertEquals(1, proxy.repassadas.get());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server's port
			// bound.
			destino.stop(0);
		}
	}
}
