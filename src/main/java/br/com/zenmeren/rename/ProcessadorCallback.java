package br.com.zenmeren.rename;

import java.io.File;
import java.io.FileFilter;

/**
 * Esta interface &eacute; para ser passada para o caminhador (ou seja, para a classe File) de diret&oacute;rios.
 * A classe "recebe" uma lista de arquivos novos, filtra e processa.
 */
public interface ProcessadorCallback extends FileFilter {

	/**
	 * Processa um unico arquivo.
	 * @param distribuicao Configuracao do diretorio final.
	 * @param origem Arquivo original com caminho completo.
	 * @param destino Arquivo final, seguindo o padrao configurado e a estrutura relativa dos diretorios.
	 * @return Se o processamento foi bem sucedido.
	 */
	boolean processar(DiretorioFinal distribuicao, File origem, File destino);
}
