/*
 * Writes a proxy.xml with two proxies, exposes it through the thread's context class loader, and
 * checks that ProxyProvider hands them out in turn and that a connection through the first reaches
 * a local server via ProxyLocal.
 */
package br.com.zenmeren.util.http.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.http.ProxyLocal;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProxyProviderTest {

	@Test
	void alternaOsProxiesDoProxyXmlEConectaPorEles(@TempDir Path dir) throws Exception {
		HttpServer destino = CertificadosTeste.servir("/", () -> "ok".getBytes(StandardCharsets.US_ASCII));
		try (ProxyLocal proxy = new ProxyLocal("usuario", "sen,ha")) {
			// The first proxy has credentials with a comma in the password; the second, on port
			// 3128, has none.
			Files.write(dir.resolve("proxy.xml"), ("<proxies><proxy><host>127.0.0.1</host><porta>" + proxy.getPorta()
					+ "</porta><usuario>usuario</usuario><senha>sen,ha</senha></proxy>"
					+ "<proxy><host>127.0.0.1</host><porta>3128</porta></proxy></proxies>").getBytes(StandardCharsets.UTF_8));
			// The null parent means this loader sees only the temp folder, where the provider is
			// expected to find proxy.xml.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, null));

			ProxyProvider provider = ProxyProvider.getInstance();
			ProxyBean primeiro = provider.next();
			assertEquals(proxy.getPorta(), primeiro.getPorta());
			assertEquals("usuario", primeiro.getUsuario());
			ProxyBean segundo = provider.next();
			assertEquals(3128, segundo.getPorta());
			assertNull(segundo.getSenha());
			// With two entries, the third next wraps back to the first, and current returns the
			// one last handed out.
			assertSame(primeiro, provider.next());
			assertSame(primeiro, provider.current());

			URL url = new URL("http://127.0.0.1:" + destino.getAddress().getPort() + "/");
			try (InputStream is = url.openConnection(ProxyConnectionProvider.getProxyConnnection(primeiro)).getInputStream()) {
				assertEquals("ok", new String(is.readAllBytes(), StandardCharsets.US_ASCII));
			}
			// The proxy forwarded exactly one request to the destination.
			assertEquals(1, proxy.repassadas.get());
		} finally {
			destino.stop(0);
		}
	}
}
