/*
 * Reads classpath-relative resources through NIO. Arquivo resolves a relative path to a URL, which
 * becomes a URI and then a Path. The file is then read whole, as bytes or as decoded text. UTF-8
 * is the charset used when none is given.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Utilitarios para sistema de arquivos (arquivos locais).
 * 
 * 
 */
public final class ArquivoNioUtil {

	/**
	 * The private constructor stops instantiation; callers use only the static methods.
	 */
	private ArquivoNioUtil() { }

	public static File getFile(String caminhoRelativo) throws URISyntaxException {
		return getPath(caminhoRelativo).toFile();
	}
	
	public static Path getPath(String caminhoRelativo) throws URISyntaxException {
		// Paths.get(URI) needs a file-system provider for the URI's scheme, so a resource packed
		// inside an archive fails unless such a provider is installed.
		return Paths.get(getURI(caminhoRelativo));
	}

	private static URI getURI(String caminhoRelativo) throws URISyntaxException {
		return Arquivo.getURLRelativaClasspath(caminhoRelativo).toURI();
	}


	
	
	public static String getStringFromFile(String caminhoRelativo) throws IOException, URISyntaxException {
		return getStringFromFile(caminhoRelativo, StandardCharsets.UTF_8);
	}
	
	public static String getStringFromFile(String caminhoRelativo, Charset charset) throws IOException, URISyntaxException {
		return new String(getBytesFromFile(caminhoRelativo), charset);
	}
	
	
	/**
	 * This overload takes a File directly and skips the classpath lookup.
	 */
	public static String getStringFromFile(File file, Charset charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}
	
	public static byte[] getBytesFromFile(String caminhoRelativo) throws IOException, URISyntaxException {
		return Files.readAllBytes(getPath(caminhoRelativo));
	}
}
