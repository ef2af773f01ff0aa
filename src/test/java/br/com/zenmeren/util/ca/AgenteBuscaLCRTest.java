/*
 * Checks that AgenteBuscaLCR downloads each CA's revocation list at start and schedules the next
 * download from the list's next-update time. The fake server hands out an expired list first and a
 * fresh one after that, counting every download.
 */
package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.util.config.ConfigPool;

import java.io.File;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AgenteBuscaLCRTest {

	@Test
	void agendaEExecutaAtualizacoes(@TempDir Path dir) throws Exception {
		KeyPair kpAc = CertificadosTeste.parChaves();
		// a primeira LCR ja venceu (a atualizacao agendada roda na hora); a seguinte vence daqui a 2 dias
		X509CRL vencida = CertificadosTeste.lcr(kpAc.getPrivate(), CertificadosTeste.dias(-1));
		X509CRL nova = CertificadosTeste.lcr(kpAc.getPrivate(), CertificadosTeste.dias(2));
		AtomicInteger downloads = new AtomicInteger();
		byte[][] lcrs = { vencida.getEncoded(), nova.getEncoded() };
		// The first request gets the expired list, and every later request gets the new one.
		HttpServer servidor = CertificadosTeste.servir("/ac.crl", () -> lcrs[downloads.incrementAndGet() == 1 ? 0 : 1]);
		try {
			CertificadosTeste.keystoreDasAcs(dir, CertificadosTeste.ALIAS_AC, CertificadosTeste.ac(kpAc,
					"http://127.0.0.1:" + servidor.getAddress().getPort() + "/ac.crl"));
			File dirLcr = dir.resolve("lcr").toFile();
			ConfigPool.getConfig("agente_ac").setProperty("diretorio-lcr", dirLcr.getPath());

			AgenteBuscaLCR.main(new String[0]);

			// Polls up to 200 times at 50 ms, about 10 s in all, for the second download. It then
			// waits one more second so that any extra download would also be counted.
			for (int i = 0; i < 200 && downloads.get() < 2; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(1000);
			// baixada ao iniciar e uma vez pela atualizacao agendada, que se reagenda para a nova LCR
			assertEquals(2, downloads.get());
			assertEquals(nova.getNextUpdate(),
					LCR.getCRL(new File(dirLcr, CertificadosTeste.ALIAS_AC + "_0.crl")).getNextUpdate());
		} finally {
			// Cancels the scheduled updates so they do not outlive this method and hit a stopped
			// server.
			UpdateTask.cancelarAtualizacoes();
			servidor.stop(0);
		}
	}
}
