package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Classe que encapsula um ou mais logotipos/figuras para seus cnpjs e
 * salva figuras upadas.
 *
 */
public class CnpjPastaResourceFinder {


	private final File dirResources;
	private final String prefix;
	private final File resourcePadrao;
	private final String sufix;

	/**
	 * Resource files are named prefix + unmasked CPF/CNPJ + sufix inside dirResources.
	 */
	public CnpjPastaResourceFinder(File dirResources, String prefix, String sufix, File resourcePadrao) {
		this.dirResources = dirResources;
		this.prefix = prefix;
		this.sufix = sufix;
		this.resourcePadrao = resourcePadrao;
	}

	/**
	 * Obtem o arquivo resource (figura) correspondente a um
	 * CPF/CNPJ.
	 * 
	 * Primeiro tenta encontrar arquivo exato para o CNPJ
	 * Se nao achar e for CNPJ completo, 
	 * tenta encontrar pelo CNPJ base.
	 * Se nao achar, retorna o padrao indicado.
	 * 
	 * @param cnpj
	 * @return
	 * @throws FileNotFoundException 
	 */
	public File getResource(UCpfCnpj cnpj) throws FileNotFoundException {
		if(cnpj == null) {
			return getResourcePadrao(null);
		}
		File file = getFile(cnpj);
		if(file.isFile()) {
			return file;
		}
		// The fallback to the CNPJ base is tried only for a full CNPJ.
		if(cnpj.isCnpjCompleto()) {
			file = getFile(cnpj.getCnpjBase());
			if(file.isFile()) {
				return file;
			}
		}
		return getResourcePadrao(cnpj);
	}

	public File getResourcePadrao(UCpfCnpj cnpj) throws FileNotFoundException {
		if (resourcePadrao == null || ! resourcePadrao.isFile()) {
			throw new FileNotFoundException(String.format("Nao encontrei o arquivo com prefixo '%s' e sufixo '%s' para o CPF/CNPJ '%s' nem existe um arquivo padrao configurado '%s'.", prefix, sufix,
											cnpj != null ? cnpj.getNoMask() : "", resourcePadrao == null ? "null" : resourcePadrao.getAbsolutePath()));
		} 
		return resourcePadrao;
	}


	private File getFile(UCpfCnpj cnpj) {
		return new File(dirResources, prefix+cnpj.getNoMask()+sufix);
	}
	
	
	/**
	 * Always saves under the exact CPF/CNPJ name, never the base, so getResource finds it first.
	 */
	public void saveResource(File fileOrigem, UCpfCnpj cnpj) throws IOException {
		Arquivo.copiarArquivoBinario(fileOrigem, getFile(cnpj));
	}

}
