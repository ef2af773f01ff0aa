package br.com.zenmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reader que descarta a marca de ordem de bytes (BOM) e decodifica com a codificação que ela indica,
 * ou com a padrão quando não há marca.
 */
public class UnicodeReader extends Reader
{
	private final UnicodeInputStream in;
	private InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEnc)
	{
		this.in = new UnicodeInputStream(in, defaultEnc);
	}

	public String getEncoding() throws IOException
	{
		return in.getEncoding();
	}

	private Reader getReader() throws IOException
	{
		if (reader == null)
		{
			String enc = in.getEncoding();
			reader = (enc == null) ? new InputStreamReader(in) : new InputStreamReader(in, enc);
		}
		return reader;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		return getReader().read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException
	{
		if (reader != null)
		{
			reader.close();
		}
		else
		{
			in.close();
		}
	}
}
