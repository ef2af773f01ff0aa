/*
 * Static reflection helpers: looking up public methods by name (exact or case-insensitive,
 * optionally with a parameter count), invoking them, listing subtypes through the Reflections
 * library, and reading a declared field. Method lookups return the first hit from getMethods(),
 * whose order is unspecified, or null when none matches. invocarMetodo turns a null Method into a
 * null result, so a missing method yields null rather than an exception.
 */
package br.com.zenmeren.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;

public final class ReflectionUtil {

	private ReflectionUtil() {

	}

	public static Method getMetodo(Class<?> clazz, String nomeDoMetodo) {
		return getMetodo(clazz, nomeDoMetodo, false);
	}

	public static Method getMetodo(Class<?> clazz, String nomeDoMetodo, boolean ignoreCase) {
		// getMethods() covers public methods, inherited ones included; for overloaded names,
		// whichever overload comes first is returned.
		for (Method metodo : clazz.getMethods()) {
			if (equalsMethodName(metodo, nomeDoMetodo, ignoreCase)) {
				return metodo;
			}
		}
		return null;
	}

	public static Method getMetodo(Class<?> clazz, String nomeDoMetodo, int quantidadeParametros) {
		return getMetodo(clazz, nomeDoMetodo, false, quantidadeParametros);
	}

	public static Method getMetodo(Class<?> clazz, String nomeDoMetodo, boolean ignoreCase, int quantidadeParametros) {
		for (Method metodo : clazz.getMethods()) {
			if (equalsMethodName(metodo, nomeDoMetodo, ignoreCase) && metodo.getParameterCount() == quantidadeParametros) {
				return metodo;
			}
		}
		return null;
	}
	
	private static boolean equalsMethodName(Method metodo, String nomeDoMetodo, boolean ignoreCase) {
		return ignoreCase ? metodo.getName().equalsIgnoreCase(nomeDoMetodo) : metodo.getName().equals(nomeDoMetodo);
	}

	public static Object invocarMetodo(Method metodo, Object instancia, Object... params)
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		return (metodo != null) ? metodo.invoke(instancia, params) : null;
	}

	public static Object invocarMetodo(String nomeMetodo, Class<?> classeMetodo, Object instancia, Object... params)
			throws IllegalAccessException, InvocationTargetException {
		// Matches on the number of arguments only, not their types, so two overloads with the same
		// arity are indistinguishable here.
		return invocarMetodo(ReflectionUtil.getMetodo(classeMetodo, nomeMetodo, params.length), instancia, params);
	}

	public static <T> Set<Class<? extends T>> getSubTypesOf(Class<T> type) {
		// Builds a new Reflections scanner over the whole Java class path on every call.
		Reflections reflections = new Reflections(ClasspathHelper.forJavaClassPath());
		return reflections.getSubTypesOf(type);
	}

	public static <T> Set<Class<? extends T>> getSubTypesOf(Class<T> type, String classPackage) {
		Reflections reflections = new Reflections(classPackage);
		return reflections.getSubTypesOf(type);
	}
	
	public static <T> Object getAttribute(T instance, String fieldName) throws NoSuchFieldException, IllegalAccessException {
		Class<?> clazz = instance.getClass();
		// getDeclaredField sees only fields declared on the runtime class itself, not inherited
		// ones, and throws NoSuchFieldException otherwise; setAccessible then allows reading
		// private fields.
		Field field = clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(instance);
	}
}
