package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import javax.jms.Message;
import javax.jms.TextMessage;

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

	/** Waits up to 30 s for the condition, then asserts it. */
	static void esperar(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 600 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}
}
