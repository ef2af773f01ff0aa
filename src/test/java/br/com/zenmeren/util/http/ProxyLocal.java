/*
 * Accepts proxy-style requests on a loopback port, checks the Proxy-Authorization header against a
 * precomputed Basic value, and replays each accepted request to its absolute URL over a direct
 * connection. The origin's status, body and WWW-Authenticate header go back to the caller, and
 * repassadas counts each request that got past the check.
 */
package br.com.zenmeren.util.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an HTTP proxy, on 127.0.0.1: asks for Basic proxy credentials when given some and
 * forwards each request to the absolute URL it names.
 */
public final class ProxyLocal implements AutoCloseable {
	private final HttpServer server;
	/**
	 * Full header value expected from clients; null turns the check off.
	 */
	private final String credencial;
	/**
	 * Incremented only after a forwarded request gets its response, never for a 407 refusal.
	 */
	public final AtomicInteger repassadas = new AtomicInteger();

	public ProxyLocal(String usuario, String senha) throws IOException {
		// The user and password are joined with ":" and Base64-encoded after "Basic ", the exact
		// form a client sends.
		credencial = usuario == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((usuario + ":" + senha).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::repassar);
		server.start();
	}

	public int getPorta() {
		return server.getAddress().getPort();
	}

	private void repassar(HttpExchange ex) throws IOException {
		// Exact string comparison: a missing or different header gets 407 with a Basic challenge.
		if (credencial != null && !credencial.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
			ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
			// Length -1 sends the status with no body.
			ex.sendResponseHeaders(407, -1);
			ex.close();
			return;
		}
		// A proxy request carries the absolute URL; NO_PROXY keeps the forward from going through
		// any JVM-wide proxy setting.
		HttpURLConnection con = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
		con.setRequestMethod(ex.getRequestMethod());
		// Only these two headers are copied; every other request header is dropped.
		for (String nome : new String[] { "Authorization", "Content-Type" }) {
			if (ex.getRequestHeaders().containsKey(nome)) {
				con.setRequestProperty(nome, ex.getRequestHeaders().getFirst(nome));
			}
		}
		byte[] corpo = ex.getRequestBody().readAllBytes();
		if (corpo.length > 0) {
			con.setDoOutput(true);
			try (OutputStream os = con.getOutputStream()) {
				os.write(corpo);
			}
		}
		int codigo = con.getResponseCode();
		// For status 400 and above the body comes from the error stream, which can be null.
		InputStream is = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
		byte[] resposta = is == null ? new byte[0] : is.readAllBytes();
		// Relays the origin's challenge so the client can answer a 401 with credentials.
		if (con.getHeaderField("WWW-Authenticate") != null) {
			ex.getResponseHeaders().add("WWW-Authenticate", con.getHeaderField("WWW-Authenticate"));
		}
		repassadas.incrementAndGet();
		// HttpServer reads length 0 as a chunked body, so an empty body is sent as -1.
		ex.sendResponseHeaders(codigo, resposta.length == 0 ? -1 : resposta.length);
		ex.getResponseBody().write(resposta);
		ex.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
