/*
 * Exercises the lookups in ReflectionUtil: finding a method from a differently cased name and an
 * argument count, and invoking a method by name on a target. It also reads a non-public field by
 * name and scans for subtypes with and without a package prefix.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.env.DefaultPropertyEnvironment;
import br.com.zenmeren.env.PropertySource;
import br.com.zenmeren.env.SystemPropertiesPropertySource;

import org.junit.jupiter.api.Test;

class ReflectionUtilTest {

	@Test
	void buscaEInvocaMetodosCamposESubtipos() throws Exception {
		// The upper-case name still resolves to substring when called with true and the count 2.
		assertEquals("substring", ReflectionUtil.getMetodo(String.class, "SUBSTRING", true, 2).getName());
		assertNull(ReflectionUtil.getMetodo(String.class, "naoExiste"));
		assertEquals("bc", ReflectionUtil.invocarMetodo("substring", String.class, "abcdef", 1, 3));
		// A null method name yields null rather than an exception.
		assertNull(ReflectionUtil.invocarMetodo(null, "abc"));

		SystemPropertiesPropertySource fonte = new SystemPropertiesPropertySource();
		assertSame(System.getProperties(), ReflectionUtil.getAttribute(fonte, "properties"));
		assertTrue(ReflectionUtil.getSubTypesOf(PropertySource.class, "br.com.zenmeren.env")
			.contains(DefaultPropertyEnvironment.class));
		assertTrue(ReflectionUtil.getSubTypesOf(PropertySource.class).contains(DefaultPropertyEnvironment.class));
	}
}
