package br.com.zenmeren.util.enums;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileNotFoundException;

public enum CONFIG_ARQUIVO {
	IMPRESSOES_PENDENTES("impressao-pendentes", new String[] { "config-motor.xml", "config-motor-impressao.xml" }, null,
			true);

	private final String nomeConfig;
	private final String[] configsParentDir;
	private final File dir;
	private final boolean deveCriar;

	/**
	 * Cached after the first successful lookup and shared by every use of the constant.
	 */
	private File parentDir;

	private CONFIG_ARQUIVO(String nomeConfig, String[] configsParentDir, File dir, boolean deveCriar) {
		this.nomeConfig = nomeConfig;
		this.configsParentDir = configsParentDir;
		this.dir = dir;
		this.deveCriar = deveCriar;
	}

	/**
	 * Obtém a configuração pelo nome, ou null se não existir.
	 */
	public static CONFIG_ARQUIVO fromNome(String nome) {
		// Exact, case-sensitive match; a null nome finds nothing and returns null.
		for (CONFIG_ARQUIVO config : values()) {
			if (config.nomeConfig.equals(nome)) {
				return config;
			}
		}
		return null;
	}

	public String getNomeConfig() {
		return nomeConfig;
	}

	public File getDir() {
		return dir;
	}

	public boolean isDeveCriar() {
		return deveCriar;
	}

	/**
	 * Tries the files in the listed order and keeps the first non-null parent, which is then never
	 * recomputed. A missing file passes on to the next one; only when the last is missing too is
	 * FileNotFoundException thrown.
	 */
	public File getParentDir() throws FileNotFoundException {
		/* tenta encontrar um arquivo que possa ser usado pra obter o parentDir */
		for (int i = 0; parentDir == null && i < configsParentDir.length; i++) {
			try {
				parentDir = Arquivo.getArquivoRelativoClasspath(configsParentDir[i]).getParentFile();
			} catch (FileNotFoundException e) {
				if (i == configsParentDir.length - 1) {
					throw e;
				}
			}
		}
		return (parentDir);
	}
}
