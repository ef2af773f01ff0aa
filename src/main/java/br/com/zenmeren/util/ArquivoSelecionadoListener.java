/*
 * Single-method callback taking a File; implementors decide what to do with it.
 */
package br.com.zenmeren.util;

import java.io.File;

public interface ArquivoSelecionadoListener {

	void arquivoSelecionado(File arquivo);
}
