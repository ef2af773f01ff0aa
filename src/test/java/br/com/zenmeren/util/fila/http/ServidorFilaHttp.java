package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.http.server.HttpFilaAdapterServlet;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import servicotoken.ServicoToken;

/**
 * Test support: the settings files in a folder that config lookup reads first, and Jetty on
 * 127.0.0.1 (free port) with HttpFilaAdapterServlet at /fila behind the token stand-in
 * (/fila/nonce, /fila/login and its filter).
 */
public class ServidorFilaHttp implements AutoCloseable, BeforeAllCallback, AfterAllCallback {

	public static final String REALM = "fila";
	public static final String USUARIO = "cliente";
	public static final String SENHA = "s3nh@";

	/** What the provider named in filahttp.properties hands to FilaHttp. */
	static EnfileiradorConnectionConfig config;

	public static class Provedor implements FilaHttpConnectionConfigProvider {
		@Override
		public EnfileiradorConnectionConfig getConfig() {
			return config;
		}
	}

	private final long validadeTokenMs;
	private final String[] fila;
	private Path pasta;
	private Server server;
	public String url;

	/**
	 * Writes fila.properties (the queue behind the servlet: the given lines), fila-http.properties
	 * (the client side, FilaFactory.getInstance("http")), filahttp.properties and versao.properties
	 * into pasta, and loads every file there. ConfigPool looks up "/id.properties" on the context class loader.
	 */
	public static void configurar(Path pasta, String... fila) throws Exception {
		escrever(pasta, "fila", fila);
		escrever(pasta, "fila-http", "fila.classe=" + FilaHttp.class.getName());
		escrever(pasta, "filahttp", "config.provider.class=" + Provedor.class.getName());
		escrever(pasta, "versao", "versao.cliente=1.0");
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { pasta.toUri().toURL() },
				ServidorFilaHttp.class.getClassLoader()) {
			@Override
			public URL getResource(String nome) {
				URL url = findResource(nome.replaceFirst("^/", ""));
				return url != null ? url : super.getResource(nome);
			}
		});
		try (Stream<Path> arquivos = Files.list(pasta)) {
			arquivos.forEach(arquivo -> ConfigPool.getConfig(arquivo.getFileName().toString().replace(".properties", "")));
		}
	}

	/**
	 * Writes another settings file for configurar to load.
	 */
	public static void escrever(Path pasta, String id, String... linhas) throws Exception {
		Files.write(pasta.resolve(id + ".properties"), String.join("\n", linhas).getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Starts at once, on the settings that configurar wrote.
	 */
	public ServidorFilaHttp(long validadeTokenMs) throws Exception {
		this.validadeTokenMs = validadeTokenMs;
		this.fila = null;
		iniciar();
	}

	/**
	 * As a test class's @RegisterExtension: before its tests, configurar in a temporary folder with
	 * these lines of fila.properties, then start with tokens that last an hour; after them, stop and
	 * delete the folder.
	 */
	public ServidorFilaHttp(String... fila) {
		this.validadeTokenMs = 3600_000L;
		this.fila = fila;
	}

	@Override
	public void beforeAll(ExtensionContext contexto) throws Exception {
		pasta = Files.createTempDirectory("fila-http");
		configurar(pasta, fila);
		iniciar();
	}

	@Override
	public void afterAll(ExtensionContext contexto) throws Exception {
		close();
		FileUtils.deleteDirectory(pasta.toFile());
	}

	private void iniciar() throws Exception {
		ServicoToken token = new ServicoToken(REALM, Map.of(USUARIO, SENHA), validadeTokenMs);
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler contexto = new ServletContextHandler();
		contexto.addServlet(new ServletHolder(new HttpFilaAdapterServlet()), "/fila");
		contexto.addServlet(new ServletHolder(token.getNonceServlet()), "/fila/nonce");
		contexto.addServlet(new ServletHolder(token.getLoginServlet()), "/fila/login");
		contexto.addFilter(new FilterHolder(token.getFiltro()), "/fila", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(contexto);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/fila";
		config = novaConfig(SENHA, false);
	}

	public EnfileiradorConnectionConfig novaConfig(String senha, boolean compactar) {
		EnfileiradorConnectionConfig c = new EnfileiradorConnectionConfig();
		c.setUrl(url);
		c.setRealm(REALM);
		c.setUsuario(USUARIO);
		c.setSenha(senha);
		c.setCompactar(compactar);
		c.setTimeout(2000L);
		return c;
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
