/*
 * Serves 20000 fixed pseudo-random bytes over local HTTP and checks that DownloadURL returns them
 * unchanged by all three routes: to a file, through the static download, and through getBytes with
 * 512 given.
 */
package br.com.zenmeren.util.general;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import br.com.zenmeren.util.ca.CertificadosTeste;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadURLTest {

	@Test
	void baixaParaArquivoEParaBytes(@TempDir Path dir) throws Exception {
		byte[] conteudo = new byte[20000];
		// The fixed seed 7 makes the content the same on every run.
		new Random(7).nextBytes(conteudo);
		HttpServer server = CertificadosTeste.servir("/lcr.crl", () -> conteudo);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lcr.crl";
			File destino = dir.resolve("lcr.crl").toFile();
			new DownloadURL(url).download(destino);
			assertArrayEquals(conteudo, Files.readAllBytes(destino.toPath()));
			assertArrayEquals(conteudo, DownloadURL.download(url));
			assertArrayEquals(conteudo, new DownloadURL(url, 512).getBytes());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
