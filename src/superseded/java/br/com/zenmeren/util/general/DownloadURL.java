/*
 * Fetches the content behind a URL, either as a stream, as cached bytes or text, or by saving it
 * to a file. An instance opens its connection lazily and keeps one pending stream. The first call
 * to getBytes or getContents takes that stream (opening one if needed), reads it fully into memory
 * and caches the bytes, so later calls reuse them without touching the network. The static
 * download methods and download(File) open their own connection each time and ignore that cached
 * state.
 */
package br.com.zenmeren.util.general;

import br.com.zenmeren.util.Arquivo;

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
     * Used only as the starting capacity of the in-memory buffer in readURL; reads go in chunks of
     * DEFAULT_BUFFER_SIZE.
     */
    private final int bufferSize;
    private final URL url;
    /**
     * The pending stream, shared by getInputStream and readURL; null once readURL has taken it.
     */
    private InputStream stream;
    /**
     * Full content cached after the first read; null until then.
     */
    private byte[] bytes;

    public DownloadURL(String url) throws MalformedURLException {
        this.url = new URL(url);
        this.bufferSize = DEFAULT_BUFFER_SIZE;
    }

    public DownloadURL(URL url) {
        this.url = url;
        this.bufferSize = DEFAULT_BUFFER_SIZE;
    }

    public DownloadURL(URL url, int bufferSize) {
        this.url = url;
        this.bufferSize = bufferSize;
    }

    public DownloadURL(String url, int bufferSize) throws MalformedURLException {
        this.url = new URL(url);
        this.bufferSize = bufferSize;
    }

    /**
     * Copies until read returns 0 or -1 and always closes both streams, even on failure. Non-IO
     * exceptions are wrapped so callers only see IOException.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Opens the connection only on the first call. Later calls, including getInputStream, get the
     * same stream object until readURL consumes it.
     */
    private void openStream() throws IOException {
        if (stream == null) {
            stream = url.openStream();
        }
    }

    /**
     * If getInputStream was called before, this reads that same stream, starting from wherever the
     * caller left it.
     */
    private void readURL() throws IOException {
        if (bytes == null) {
            openStream();
            InputStream in = stream;
            // Clearing the field before copying means a later getInputStream opens a new
            // connection instead of returning the closed stream.
            stream = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferSize);
            copyStream(in, baos);
            bytes = baos.toByteArray();
        }
    }

    public void download(File destination) throws IOException {
        download(url, destination);
    }

    public InputStream getInputStream() throws IOException {
        openStream();
        return stream;
    }

    public String getContents() throws IOException {
        readURL();
        return new String(bytes, "UTF-8");
    }

    public String getContents(final String encoding) throws IOException {
        readURL();
        return new String(bytes, encoding);
    }

    public byte[] getBytes() throws IOException {
        readURL();
        return bytes;
    }

    /**
     * The destination is prepared through Arquivo before the connection is opened; copyStream
     * closes both the connection stream and the file stream.
     */
    public static void download(URL url, File destino) throws IOException {
        Arquivo.garantirExistencia(destino);
        InputStream in = url.openStream();
        try {
            copyStream(in, new FileOutputStream(destino));
        } finally {
            in.close();
        }
    }

    public static void download(String url, File destino) throws IOException {
        download(new URL(url), destino);
    }

    /**
     * Reads the whole response into memory without caching; each call fetches again.
     */
    public static byte[] download(String url) throws MalformedURLException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(DEFAULT_BUFFER_SIZE);
        copyStream(new URL(url).openStream(), baos);
        return baos.toByteArray();
    }

    public String getUrlPath() {
        return url.toString();
    }
}
