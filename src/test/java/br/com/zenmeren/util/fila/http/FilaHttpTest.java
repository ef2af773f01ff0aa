package br.com.zenmeren.util.fila.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.memoria.FilaMemoriaLocalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Send: FilaFactory.getInstance("http") gives FilaHttp, whose EnfileiradorHttp posts to the servlet,
 * which queues on the in-memory queue that fila.properties names.
 */
class FilaHttpTest {

	@RegisterExtension
	static final ServidorFilaHttp servidor = new ServidorFilaHttp("fila.classe=" + FilaMemoriaLocalFactory.class.getName());

	@Test
	void enfileiraSimplesCompactadoEComPropriedades() throws Exception {
		Enfileirador enfileirador = FilaFactory.getInstance("http").getEnfileirador("pedidos");
		Consumidor filaDoServidor = FilaFactory.getInstance().getConsumidor("pedidos");

		// plain; "TEST" is also valid Base64, and must not be taken for a zip
		enfileirador.enfileirar("TEST");
		TextMessage simples = (TextMessage) filaDoServidor.consumir(1000);
		assertEquals("TEST", simples.getText());
		assertEquals(ServidorFilaHttp.USUARIO, simples.getStringProperty(ConstantesFilaHttp.PROP_USUARIO_HTTP));

		((EnfileiradorHttp) enfileirador).enfileirar("<nota>ação</nota>", new HashMap<>(Map.of("tipo", "nfe")), true);
		TextMessage compactada = (TextMessage) filaDoServidor.consumir(1000);
		assertEquals("<nota>ação</nota>", compactada.getText());
		assertEquals("nfe", compactada.getStringProperty("tipo"));
		assertEquals(ServidorFilaHttp.USUARIO, compactada.getStringProperty(ConstantesFilaHttp.PROP_USUARIO_HTTP));

		// um Map.of, que o XStream nao serializa no Java 17
		enfileirador.enfileirar("<nota/>", Map.of("tipo", "cte"));
		assertEquals("cte", ((TextMessage) filaDoServidor.consumir(1000)).getStringProperty("tipo"));
	}
}
