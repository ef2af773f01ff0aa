/*
 * Checks that InfinityThreadPoolExecutor runs its task again both after it returns and after it
 * throws; the latch reaches zero only after four runs, two of which fail.
 */
package br.com.zenmeren.util.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class InfinityThreadPoolExecutorTest {

	@Test
	void tarefaVoltaAFilaAoTerminarOuFalhar() throws Exception {
		CountDownLatch execucoes = new CountDownLatch(4);
		InfinityThreadPoolExecutor executor = new InfinityThreadPoolExecutor(() -> {
			execucoes.countDown();
			// After each countDown the count is 3, 2, 1, 0, so the first and third runs throw.
			if (execucoes.getCount() % 2 == 1) {
				throw new IllegalStateException("falha simulada");
			}
		}, "infinita");
		try {
			assertTrue(execucoes.await(10, TimeUnit.SECONDS));
		} finally {
			executor.shutdownNow();
		}
	}
}
