/*
 * Sends 21 error events through a log4j appender carrying Log4jMinutelyFrequencyFilter and expects
 * only the first 20 to be written, since the loop runs well within one minute.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class Log4jMinutelyFrequencyFilterTest {

	@Test
	void vigesimoPrimeiroEventoNoMinutoEDescartado() {
		StringWriter saida = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), saida);
		appender.addFilter(new Log4jMinutelyFrequencyFilter());
		Logger logger = Logger.getLogger("teste.frequencia");
		// With additivity off, the events stay out of parent appenders, so only this writer sees
		// them.
		logger.setAdditivity(false);
		logger.addAppender(appender);
		for (int i = 1; i <= 21; i++) {
			logger.error("evento " + i);
		}
		// \R splits on any line break, so the count does not depend on the platform separator that
		// %n writes.
		String[] linhas = saida.toString().split("\\R");
		assertEquals(20, linhas.length);
		assertEquals("evento 20", linhas[19]);
	}
}
