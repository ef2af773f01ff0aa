/*
 * Checks that one SingleInstanceUtil can register a message handler on a port, and that a separate
 * instance querying that port gets the handler's reply.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class SingleInstanceUtilTest {

	@Test
	void segundaInstanciaConversaComAPrimeira() throws Exception {
		int porta;
		// Port 0 lets the OS pick a free port, and the socket is closed at once. Nothing listens
		// there yet, so the first query must fail with IOException.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		SingleInstanceUtil siu = new SingleInstanceUtil();
		assertThrows(IOException.class, () -> siu.consultarInstancia(porta, "ping"));

		siu.registrarInstancia(msg -> "ping".equals(msg) ? "pong" : "?", porta);
		assertEquals("pong", new SingleInstanceUtil().consultarInstancia(porta, "ping"));
		assertEquals("?", new SingleInstanceUtil().consultarInstancia(porta, "outra"));
	}
}
