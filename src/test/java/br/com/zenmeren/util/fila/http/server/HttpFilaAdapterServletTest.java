/*
 * Checks HttpFilaAdapterServlet through the Jetty server that the ServidorFilaHttp extension
 * starts, with the in-memory queue behind it. A ping answers "pong". Per-queue validators refuse
 * enqueueing and consuming on "restrita" until they are removed, and a message accepted meanwhile
 * stays queued.
 */
package br.com.zenmeren.util.fila.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaPermissaoFilaException;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.http.ServidorFilaHttp;
import br.com.zenmeren.util.fila.memoria.FilaMemoriaLocalFactory;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The servlet's validators and ping, with the in-memory queue behind it.
 */
class HttpFilaAdapterServletTest {

	@RegisterExtension
	static final ServidorFilaHttp servidor = new ServidorFilaHttp("fila.classe=" + FilaMemoriaLocalFactory.class.getName());

	@Test
	void pingRespondePong() throws Exception {
		// Sent with no login token, yet the test expects an answer.
		try (var in = new URL(servidor.url + "?jha_a=P").openStream()) {
			assertEquals("pong", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void validadoresRecusamEDepoisDeRemovidosDeixamPassar() throws Exception {
		// Refuses only the text "proibida" on "restrita".
		ValidadorAcessoFila recusaEnfileirar = (nomeFila, user, msg, propriedades, saida) -> {
			if ("restrita".equals(nomeFila) && "proibida".equals(msg)) {
				throw new ValidacaoAcessoFilaException("sem acesso: " + user);
			}
		};
		// Refuses every consume on "restrita", naming the user.
		ValidadorConsumoFila recusaConsumir = (nomeFila, user, selector, tipoConsumo, propriedades) -> {
			if ("restrita".equals(nomeFila)) {
				throw new ValidacaoAcessoFilaException("sem consumo: " + user);
			}
		};
		HttpFilaAdapterServlet.addValidadorEnfileiramento("restrita", recusaEnfileirar);
		HttpFilaAdapterServlet.addValidadorConsumo("restrita", recusaConsumir);
		var enfileirador = FilaFactory.getInstance("http").getEnfileirador("restrita");
		Consumidor consumidor = FilaFactory.getInstance("http").getConsumidor("restrita");

		// On the client, a refused enqueue surfaces as FalhaPermissaoFilaException. A refused
		// consume surfaces as EnfileiramentoException carrying the validator's text with user
		// "cliente".
		assertThrows(FalhaPermissaoFilaException.class, () -> enfileirador.enfileirar("proibida"));
		enfileirador.enfileirar("permitida");
		EnfileiramentoException recusa = assertThrows(EnfileiramentoException.class, consumidor::consumirString);
		assertEquals(true, recusa.getMessage().contains("sem consumo: cliente"));

		// Removal takes the same instances that were added.
		HttpFilaAdapterServlet.removeValidadorEnfileiramento("restrita", recusaEnfileirar);
		HttpFilaAdapterServlet.removeValidadorConsumo("restrita", recusaConsumir);
		enfileirador.enfileirar("proibida");
		// "permitida" survived the refused consume and comes out before "proibida".
		assertEquals("permitida", consumidor.consumirString());
		assertEquals("proibida", consumidor.consumirString());
	}
}
