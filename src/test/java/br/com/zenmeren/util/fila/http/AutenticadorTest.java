package br.com.zenmeren.util.fila.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.util.fila.memoria.FilaMemoriaLocalFactory;

import com.auth0.jwt.JWT;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Token login (nonce, HMAC answer, JWT) against the token stand-in, and its refresh.
 */
class AutenticadorTest {

	@RegisterExtension
	static final ServidorFilaHttp servidor = new ServidorFilaHttp("fila.classe=" + FilaMemoriaLocalFactory.class.getName());

	@Test
	void obtemReutilizaERenovaToken() throws Exception {
		Autenticador autenticador = Autenticador.getInstance(servidor.novaConfig(ServidorFilaHttp.SENHA, false));
		String token = autenticador.getToken();
		assertEquals(ServidorFilaHttp.USUARIO, JWT.decode(token).getSubject());

		// another config replaces the shared instance; this one keeps and checks its own token
		Autenticador.getInstance(servidor.novaConfig(ServidorFilaHttp.SENHA, true));
		assertEquals(token, autenticador.getToken());

		// a token due within ten minutes is fetched again
		try (ServidorFilaHttp curto = new ServidorFilaHttp(60_000L)) {
			Autenticador renovando = Autenticador.getInstance(curto.novaConfig(ServidorFilaHttp.SENHA, false));
			assertNotEquals(renovando.getToken(), renovando.getToken());
		}
	}

	@Test
	void senhaErradaNaoTemTokenEOConsumoNaoDevolveNada() throws Exception {
		EnfileiradorConnectionConfig errada = servidor.novaConfig("errada", false);
		assertNull(Autenticador.getInstance(errada).getToken());
		assertNull(new ConsumidorHttp(errada, "pedidos", true, null).consumir());
	}
}
