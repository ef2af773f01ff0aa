package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringMethodsUtilsTest {

	@Test
	void trataEspacosEBuscas() {
		assertEquals(" a b ", StringMethodsUtils.removeEspacosEmBrancoSobressalentes("  a \t b  "));
		assertEquals("123", StringMethodsUtils.find("nota 123 serie 1", "\\d+"));
		assertEquals("1.50", StringMethodsUtils.convertePraNumero(" 1.50 "));
		assertEquals("0042", StringMethodsUtils.zeroPaddingLeft("42", 4));
	}

	@Test
	void removeControlesInvalidosEmXml() {
		assertEquals("a\tb\nc\rdefg",
			StringMethodsUtils.removeInvalidC0ControlCharacters("a\tb\nc\r\u000Bd\u000Ce\u000Ef\u0000g\u0011"));
	}
}
