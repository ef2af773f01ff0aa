/*
 * Checks the Args argument guards. Each one returns the value when it is valid and otherwise
 * throws IllegalArgumentException, with a message built from the argument name, or in check from a
 * format string and its values.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ArgsTest {

	@Test
	void verificaArgumentos() {
		assertEquals("x", Args.notBlank("x", "nome"));
		assertEquals("nome nao deveria ser nulo",
			assertThrows(IllegalArgumentException.class, () -> Args.notNull(null, "nome")).getMessage());
		assertEquals("nome nao deveria estar em branco",
			assertThrows(IllegalArgumentException.class, () -> Args.notBlank(" ", "nome")).getMessage());
		assertThrows(IllegalArgumentException.class, () -> Args.containsNoBlanks("a b", "nome"));
		assertThrows(IllegalArgumentException.class, () -> Args.notEmpty(Collections.emptyList(), "lista"));
		assertThrows(IllegalArgumentException.class, () -> Args.positive(0, "n"));
		// Zero passes notNegative but fails positive, two lines above.
		assertEquals(0, Args.notNegative(0L, "n"));
		assertEquals("7 invalido",
			assertThrows(IllegalArgumentException.class, () -> Args.check(false, "%s invalido", 7)).getMessage());
	}
}
