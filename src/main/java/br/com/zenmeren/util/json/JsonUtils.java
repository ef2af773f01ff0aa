package br.com.zenmeren.util.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

/**
 * Classe utilitária para Json.
 *
 */
public final class JsonUtils {

	/**
	 * Gson instances are thread-safe, so one shared instance serves every call.
	 */
	private static final Gson GSON = new Gson();

	private JsonUtils() {
	}

	/**
	 * Obtém o Json corresponde a um objeto.
	 *
	 * @param object o objeto original.
	 * @return o json correspondente ao objeto.
	 */
	public static String toJson(Object object) {
		return GSON.toJson(object);
	}

	/**
	 * Obtém o objeto correspondente a uma String em Json.
	 *
	 * @param json       o json no formato de String.
	 * @param objectType o tipo de objeto.
	 * @return o objeto correspondente o json.
	 */
	public static <T> T fromJson(String json, Class<T> objectType) {
		// Gson returns null for null or empty input instead of throwing.
		return GSON.fromJson(json, objectType);
	}

	/**
	 * Obtém uma collection correspondente com o json.
	 *
	 * @param json           o json no formato de String.
	 * @param collectionType o tipo de collection a ser criado.
	 * @return a collection correspondente ao json.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> collectionFromJson(String json, Type collectionType) {
		// The result is cast unchecked to Collection<T>. collectionType must describe a collection
		// of T, typically taken from a TypeToken.
		return GSON.fromJson(json, collectionType);
	}

	/**
	 * Obtém o map de String e String correspondente a um Json.
	 *
	 * @param json o json.
	 * @return o map correspondente ao json passado.
	 */
	public static Map<String, String> mapStringFromJson(String json) {
		// The anonymous TypeToken subclass keeps the generic arguments, so Gson builds a
		// Map<String, String> and not a raw map.
		Type type = new TypeToken<Map<String, String>>() {
		}.getType();
		return mapFromJson(json, type);
	}

	/**
	 * Obtém o map com chaves do tipo K e valores no tipo V a partir do json.
	 *
	 * @param json    o json.
	 * @param mapType o tipo do map.
	 * @return o map do tipo correspondente.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> mapFromJson(String json, Type mapType) {
		// Unchecked cast: mapType must match K and V, or the mismatch surfaces later at the
		// caller.
		return GSON.fromJson(json, mapType);
	}
}
