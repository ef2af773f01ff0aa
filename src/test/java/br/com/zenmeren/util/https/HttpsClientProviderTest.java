/*
 * Builds a mutual-TLS setup with keytool in a temp folder: a server key and a client key, each
 * self-signed, and two trust stores holding the other side's certificate. A loopback HttpsServer
 * requires a client certificate and answers /quem with the client's subject name. The test reaches
 * it through SSLContextUtils with and without a client key, then through both clients of
 * HttpsClientProvider, which read trust from the javax.net.ssl system properties set just before
 * it is built.
 */
package br.com.zenmeren.util.https;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.SSLContextUtils;
import br.com.zenmeren.util.TrustManagerUtils;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpsClientProviderTest {

	/**
	 * One password opens every keystore and private key created here.
	 */
	static final String SENHA = "senha123";

	/**
	 * Runs the JDK's keytool with the given arguments in dir; stderr is merged into stdout, and a
	 * nonzero exit fails the test with that output as the message.
	 */
	static void keytool(File dir, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read before waitFor so the process cannot block on a full pipe.
		String saida = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), saida);
	}

	static KeyStore carregar(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(f)) {
			ks.load(is, SENHA.toCharArray());
		}
		return ks;
	}

	static String ler(InputStream is) throws IOException {
		return new String(is.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void httpsComCertificadoCliente(@TempDir Path tmp) throws Exception {
		File dir = tmp.toFile();
		for (String nome : new String[] { "servidor", "cliente" }) {
			keytool(dir, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", nome, "-dname", "CN=" + nome,
					"-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", nome + ".p12",
					"-storepass", SENHA, "-keypass", SENHA);
			keytool(dir, "-exportcert", "-alias", nome, "-keystore", nome + ".p12", "-storepass", SENHA, "-file", nome + ".cer");
		}
		// Each trust store holds only the other side's certificate: the server trusts the client,
		// the client trusts the server.
		keytool(dir, "-importcert", "-noprompt", "-alias", "cliente", "-file", "cliente.cer", "-storetype", "PKCS12",
				"-keystore", "confia-cliente.p12", "-storepass", SENHA);
		keytool(dir, "-importcert", "-noprompt", "-alias", "servidor", "-file", "servidor.cer", "-storetype", "PKCS12",
				"-keystore", "confia-servidor.p12", "-storepass", SENHA);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(carregar(new File(dir, "servidor.p12")), SENHA.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(carregar(new File(dir, "confia-cliente.p12")));
		SSLContext contextoServidor = SSLContext.getInstance("TLS");
		// Server key plus trust in the client certificate alone, so only that client can complete
		// the handshake.
		contextoServidor.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server.setHttpsConfigurator(new HttpsConfigurator(contextoServidor) {
			@Override
			public void configure(HttpsParameters params) {
				// Applied per connection: needClientAuth makes the handshake fail when the client
				// sends no certificate.
				SSLParameters exigeCertificado = contextoServidor.getDefaultSSLParameters();
				exigeCertificado.setNeedClientAuth(true);
				params.setSSLParameters(exigeCertificado);
			}
		});
		server.createContext("/quem", ex -> {
			// The first peer certificate is the client's own; with the keys made above its subject
			// name is CN=cliente.
			byte[] nome = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0])
					.getSubjectX500Principal().getName().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, nome.length);
			ex.getResponseBody().write(nome);
			ex.close();
		});
		server.start();
		String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/quem";
		try {
			// SSLContextUtils with the client key and a trust store of its own (the JVM's does not know the server)
			SSLContext ctx = SSLContextUtils.createSSLContext(SSLContextUtils.TLSV12, carregar(new File(dir, "cliente.p12")), SENHA,
					carregar(new File(dir, "confia-servidor.p12")));
			HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
			con.setSSLSocketFactory(ctx.getSocketFactory());
			assertEquals("CN=cliente", ler(con.getInputStream()));

			// without a client certificate the server refuses the handshake
			HttpsURLConnection semCertificado = (HttpsURLConnection) new URL(url).openConnection();
			semCertificado.setSSLSocketFactory(SSLContextUtils.createSSLContext(null, null,
					TrustManagerUtils.getTrustManagers(carregar(new File(dir, "confia-servidor.p12")))).getSocketFactory());
			// The refused handshake surfaces as an IOException when the response is read.
			assertThrows(IOException.class, () -> ler(semCertificado.getInputStream()));

			// HttpsClientProvider trusts the JVM's trust store: point it at the server's certificate
			System.setProperty("javax.net.ssl.trustStore", new File(dir, "confia-servidor.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", SENHA);
			// The arguments are the client keystore path, its password and a base URL.
			HttpsClientProvider provider = new HttpsClientProvider(new File(dir, "cliente.p12").getPath(), SENHA, "https://127.0.0.1");

			try (CloseableHttpResponse resposta = provider.getCloseableHttpClientDefault().execute(new HttpGet(url))) {
				assertEquals("CN=cliente", EntityUtils.toString(resposta.getEntity()));
			}

			// the commons-httpclient client is bound to port 443: the same protocol, on the test's port
			HttpClient client = provider.getHttpClientDefault();
			HostConfiguration host = new HostConfiguration();
			// Keeps the protocol of the provider's configured host and replaces only host and
			// port.
			host.setHost("127.0.0.1", server.getAddress().getPort(), client.getHostConfiguration().getProtocol());
			GetMethod get = new GetMethod("/quem");
			assertEquals(200, client.executeMethod(host, get));
			assertEquals("CN=cliente", get.getResponseBodyAsString());
		} finally {
			server.stop(0);
		}
	}
}
