/*
 * Checks that the MD5 of "abc" comes out as the standard test vector in lower-case hex.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HashUtilTest {

	@Test
	void md5EmHexadecimal() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.gerarHashMD5("abc"));
		// A second call must give the same result, so no state from the first call leaks into it.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.gerarHashMD5("abc"));
	}
}
