/*
 * Round-trips a map through toJson and mapStringFromJson, and parses a JSON string literal into a
 * String.
 */
package br.com.zenmeren.util.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

	@Test
	void idaEVolta() {
		assertEquals("1", JsonUtils.mapStringFromJson(JsonUtils.toJson(Map.of("a", "1"))).get("a"));
		assertEquals("x", JsonUtils.fromJson("\"x\"", String.class));
	}
}
