package br.com.zenmeren.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base64 sobre java.util.Base64, sem exceções verificadas.
 */
public final class Base64
{
	private Base64()
	{
	}

	public static String encodeBytes(byte[] bytes)
	{
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * @throws IllegalArgumentException se o texto não for Base64.
	 */
	public static byte[] decodeString(String texto)
	{
		return java.util.Base64.getDecoder().decode(texto);
	}

	/**
	 * Serializa o objeto (serialização Java) e devolve os bytes em Base64.
	 */
	public static String encodeObject(Serializable objeto)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(objeto);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return encodeBytes(bytes.toByteArray());
	}
}
