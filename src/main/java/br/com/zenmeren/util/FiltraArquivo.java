/*
 * Swing file-chooser filter. It accepts directories and files whose lowercased name ends with any
 * of the given extensions, and accepts everything when no extensions are set.
 */
package br.com.zenmeren.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtra JFileChooser
 *
 * 
 */
public class FiltraArquivo extends FileFilter {

	private String[] extensao;
	private String descricao;

	public FiltraArquivo(String extensao) {
		this(new String[] { extensao }, null);
	}

	public FiltraArquivo(String[] extensao, String descricao) {
		if (extensao != null) {
			// Extensions are stored lowercased, so matching ignores case: "TXT" matches
			// "nota.txt".
			this.extensao = new String[extensao.length];
			for (int i = extensao.length - 1; i >= 0; i--) {
				this.extensao[i] = extensao[i].toLowerCase();
			}
		}
		definirDescricao(extensao, descricao);
	}

	private void definirDescricao(String[] extensao, String descricao) {
		if (descricao == null) {
			if (extensao != null) {
				// The default description uses the first extension as passed, keeping its original
				// case.
				this.descricao = extensao[0] + " arquivos";
			} else {
				this.descricao = "Nenhum arquivo";
			}
		} else {
			this.descricao = descricao;
		}
	}

	@Override
	public boolean accept(File file) {
		// Directories always pass, so the chooser can still be navigated.
		if (file.isDirectory() || extensao == null || extensao.length == 0) {
			return true;
		}
		String nome = file.getName().toLowerCase();
		for (int i = extensao.length - 1; i >= 0; i--) {
			if (nome.endsWith(extensao[i])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return descricao;
	}
}
