/*
 * Fetches the resource at a URL, either straight into a file or byte array through the static
 * methods, or lazily through an instance that caches what it reads. An instance holds one open
 * stream and one byte array. getInputStream opens the stream once and hands out that same stream.
 * getBytes and getContents drain it into the array the first time and reuse the array afterwards.
 * All copying goes through copyStream, which closes both streams when it is done.
 */
package br.com.zenmeren.util.general;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadURL {
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	/**
	 * Only sets the initial capacity of the buffer that readURL fills; the copy itself always
	 * reads in 4096-byte chunks.
	 */
	private final int bufferSize;
	private final URL url;
	/**
	 * Stays null until openStream runs, and is set back to null once readURL has consumed it.
	 */
	private InputStream stream;
	private byte[] bytes;

	public DownloadURL(String url) throws MalformedURLException {
		this.url = new URL(url);
		bufferSize = DEFAULT_BUFFER_SIZE;
	}
	
	public DownloadURL(URL url) {
		this.url = url;
		bufferSize = DEFAULT_BUFFER_SIZE;
	}
	
	public DownloadURL(URL url, int bufferSize) {
		this.url = url;
		this.bufferSize = bufferSize;
	}
	
	public DownloadURL(String url, int bufferSize) throws MalformedURLException {
		this.url = new URL(url);
		this.bufferSize = bufferSize;
	}
	
	public static void download(String url, File destino) throws IOException {
		download(new URL(url), destino);
	}
	
	public static byte[] download(String url) throws MalformedURLException, IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
		copyStream(new URL(url).openStream(), baos);
		return baos.toByteArray();
	}
	
	public void download(File destination) throws IOException {
		download(url, destination);
	}

	/**
	 * FileOutputStream creates or overwrites the destination file, and copyStream closes it after
	 * the copy.
	 */
	public static void download(URL url, File destino) throws IOException {
		InputStream in = url.openStream();
		try {
			copyStream(in, new FileOutputStream(destino));
		} finally {
			in.close();
		}
	}
	
	/**
	 * Copies until read signals end of stream, then closes both streams in every case, so callers
	 * must not reuse either one. Any exception is printed and then rethrown unchanged.
	 */
	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			in.close();
			out.close();
		}
	}

	public InputStream getInputStream() throws IOException {
		openStream();
		return this.stream;
	}

	private void openStream() throws IOException {
		if (stream == null) {
			stream = url.openStream();
		}
	}

	public String getContents() throws IOException {
		readURL();
		return new String(bytes, "UTF-8");
	}

	private void readURL() throws IOException {
		if (bytes == null) {
			openStream();
			// The field is cleared before copying because copyStream closes the stream; a later
			// getInputStream call then opens a new connection instead of returning a closed
			// stream.
			InputStream in = stream;
			stream = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
			copyStream(in, baos);
			bytes = baos.toByteArray();
		}
	}

	public String getContents(String encoding) throws IOException {
		readURL();
		return new String(bytes, encoding);
	}

	/**
	 * Returns the cached array itself, so any change the caller makes to it shows up in later
	 * getContents calls.
	 */
	public byte[] getBytes() throws IOException {
		readURL();
		return bytes;
	}

	public String getUrlPath() {
		return this.url.toString();
	}
}
