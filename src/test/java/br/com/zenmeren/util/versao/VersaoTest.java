/*
 * Checks that the Versao singleton reports client version 1.0.
 */
package br.com.zenmeren.util.versao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VersaoTest {

	@Test
	void versaoDoCliente() {
		assertEquals("1.0", Versao.getInstance().getVersaoCliente());
	}
}
