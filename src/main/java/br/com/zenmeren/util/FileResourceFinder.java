package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Classe que encapsula um arquivo de resource e
 * salva arquivos enviados.
 *
 */
public class FileResourceFinder {


	private final File dirResources;
	private final String nomeArquivo;
	private final File resourcePadrao;
	private final String sufix;

	public FileResourceFinder(File dirResource, String nomeArquivo, String sufix, File resourcePadrao) {
		this.dirResources = dirResource;
		this.nomeArquivo = nomeArquivo;
		this.resourcePadrao = resourcePadrao;
		this.sufix = sufix;
	}

	/**
	 * Obtem o arquivo resource salvo ou, se nao existir, o arquivo resource padrao.
	 *
	 * @return
	 * @throws FileNotFoundException
	 */
	public File getResource() throws FileNotFoundException {
		// The saved file when present, otherwise the configured default; neither existing is an error.
		File file = getFile();
		if (file.exists()) {
			return file;
		}
		File padrao = getResourcePadrao();
		if (padrao == null || !padrao.exists()) {
			throw new FileNotFoundException("Resource nao encontrado: " + file.getPath());
		}
		return padrao;
	}

	public File getResourcePadrao() throws FileNotFoundException {
		return resourcePadrao;
	}

	public File saveResource(byte[] bytes) throws IOException {
		File file = getFile();
		Arquivo.salvarArquivoBinario(file, bytes);
		return file;
	}

	/**
	 * Both saveResource overloads write to this same path.
	 */
	private File getFile() {
		return new File(dirResources, nomeArquivo + sufix);
	}

	public File saveResource(File fileOrigem) throws IOException {
		File file = getFile();
		Arquivo.copiarArquivoBinario(fileOrigem, file);
		return file;
	}
}
