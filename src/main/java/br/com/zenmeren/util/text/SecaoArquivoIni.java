package br.com.zenmeren.util.text;

import java.util.Properties;

/**
 * One [SECAO] of an INI text: its name (upper case, as LeitorArquivoIni reads it) and its keys.
 */
public class SecaoArquivoIni {

	private final String nome;
	private final Properties propriedades;

	public SecaoArquivoIni(String nome, Properties propriedades) {
		this.nome = nome;
		this.propriedades = propriedades;
	}

	public String getNome() {
		return nome;
	}

	public String getProperty(String chave) {
		return propriedades.getProperty(chave);
	}
}
