package br.com.zenmeren.util.exception;

import java.io.IOException;

/**
 * O arquivo está vazio, não existe ou passa do tamanho limite.
 */
public class FileSizeException extends IOException
{
	private static final long serialVersionUID = 1L;

	public FileSizeException(String message)
	{
		super(message);
	}
}
