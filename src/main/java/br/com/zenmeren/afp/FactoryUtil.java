package br.com.zenmeren.afp;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Fábrica de instâncias únicas: cada classe é construída uma vez, pelo seu construtor sem argumentos
 * (mesmo privado), e a instância fica guardada.
 */
public final class FactoryUtil
{
	private static final FactoryUtil FACTORY = new FactoryUtil();

	private final Map<Class<?>, Object> instancias = new HashMap<Class<?>, Object>();

	private FactoryUtil()
	{
	}

	public static FactoryUtil getFactory()
	{
		return FACTORY;
	}

	public synchronized Object get(Class<?> classe)
	{
		Object instancia = instancias.get(classe);
		if (instancia == null)
		{
			try
			{
				Constructor<?> construtor = classe.getDeclaredConstructor();
				construtor.setAccessible(true);
				instancia = construtor.newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Não foi possível criar " + classe.getName(), e);
			}
			instancias.put(classe, instancia);
		}
		return instancia;
	}
}
