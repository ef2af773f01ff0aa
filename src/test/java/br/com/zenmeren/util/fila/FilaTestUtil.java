package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.jms.Message;
import javax.jms.TextMessage;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

/** Shared by the consumer tests on the in-memory queue. */
final class FilaTestUtil {

	private FilaTestUtil() {
	}

	static String texto(Message m) {
		try {
			return ((TextMessage) m).getText();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Records each message's text, and asks for the first to be queued again. */
	static ConsumidorListener reenfileirarAPrimeira(List<String> recebidas) {
		return (fila, m) -> {
			recebidas.add(texto(m));
			if (recebidas.size() == 1) {
				throw new ReenfileirarException("depois");
			}
			return true;
		};
	}

	/** Waits up to 30 s for the condition, then asserts it. */
	static void esperar(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}
}
