/*
 * Wraps a stream so that a leading byte order mark is detected and skipped. init runs once, on the
 * first read or getEncoding call. It reads up to four bytes, matches them against the known marks,
 * and pushes back the bytes after the mark so later reads see the content unchanged.
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Descarta a marca de ordem de bytes (BOM) UTF-8, UTF-16 ou UTF-32 do início do stream.
 * A codificação indicada pela marca, ou a padrão quando não há marca, fica em getEncoding().
 * A marca é lida na primeira leitura (ou em getEncoding()).
 */
public class UnicodeInputStream extends InputStream
{
	private static final int TAMANHO_BOM = 4;

	private final PushbackInputStream in;
	private final String defaultEnc;
	private String encoding;
	private boolean iniciado;

	public UnicodeInputStream(InputStream in, String defaultEnc)
	{
		this.in = new PushbackInputStream(in, TAMANHO_BOM);
		this.defaultEnc = defaultEnc;
	}

	public String getDefaultEncoding()
	{
		return defaultEnc;
	}

	public String getEncoding() throws IOException
	{
		init();
		return encoding;
	}

	private void init() throws IOException
	{
		if (iniciado)
		{
			return;
		}
		iniciado = true;
		byte[] bom = new byte[TAMANHO_BOM];
		int n = 0;
		int lidos;
		// Loops because one read may return fewer bytes. A stream shorter than four bytes leaves n
		// below four, and each branch's length check keeps the leftover zeros in bom from
		// matching.
		while (n < TAMANHO_BOM && (lidos = in.read(bom, n, TAMANHO_BOM - n)) > 0)
		{
			n += lidos;
		}
		int tamanhoBom;
		// UTF-32LE is tested before UTF-16LE because FF FE 00 00 also starts with FF FE.
		if (n >= 4 && bom[0] == 0 && bom[1] == 0 && (bom[2] & 0xFF) == 0xFE && (bom[3] & 0xFF) == 0xFF)
		{
			encoding = "UTF-32BE";
			tamanhoBom = 4;
		}
		else if (n >= 4 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE && bom[2] == 0 && bom[3] == 0)
		{
			encoding = "UTF-32LE";
			tamanhoBom = 4;
		}
		else if (n >= 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF)
		{
			encoding = "UTF-8";
			tamanhoBom = 3;
		}
		else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF)
		{
			encoding = "UTF-16BE";
			tamanhoBom = 2;
		}
		else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE)
		{
			encoding = "UTF-16LE";
			tamanhoBom = 2;
		}
		else
		{
			encoding = defaultEnc;
			tamanhoBom = 0;
		}
		if (n > tamanhoBom)
		{
			// Only the bytes after the mark go back. With no mark, all n bytes do, so "AB" pushes
			// back two.
			in.unread(bom, tamanhoBom, n - tamanhoBom);
		}
	}

	@Override
	public int read() throws IOException
	{
		init();
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		init();
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException
	{
		in.close();
	}
}
