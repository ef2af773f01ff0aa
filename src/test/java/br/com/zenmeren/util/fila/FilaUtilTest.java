/*
 * Checks FilaUtil.montarMessageSelector: each entry becomes "(key = value)", with the value copied
 * as given, quotes included, and entries are joined by " AND ". An empty map gives null.
 */
package br.com.zenmeren.util.fila;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FilaUtilTest {

	@Test
	void montaSeletorComTodasAsPropriedades() {
		Map<String, String> props = new LinkedHashMap<>();
		props.put("tipo", "'nfe'");
		props.put("versao", "4");
		assertEquals("(tipo = 'nfe') AND (versao = 4)", FilaUtil.montarMessageSelector(props));
		assertNull(FilaUtil.montarMessageSelector(Map.of()));
	}
}
