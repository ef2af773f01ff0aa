package br.com.zenmeren.rename;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Verifica periodicamente um diret&oacute;rio e distribui os arquivos para 1 ou mais diret&oacute;rios,
 * conforme os padr&otilde;es de nome configurados.
 */
public class VerificaDiretorioInicial implements Runnable {

	private static final Logger LOG = Logger.getLogger(VerificaDiretorioInicial.class);

	private DiretorioInicial diretorioInicial;
	private File diretorioRaiz;
	/**
	 * The key is the destination directory path and the value is its compiled file name pattern.
	 * Two destinations with the same path keep only the last pattern.
	 */
	private Map<String,Pattern> patterns = new HashMap<String, Pattern>();
	private boolean stop = false;

	/**
	 * O construtor apenas compila os padr&otilde;es e coloca o diret&oacute;rio raiz.
	 * @param diretorioInicial Configura&ccedil;&atilde;o do diret&oacute;rio inicial e dos diret&oacute;rios finais.
	 */
	public VerificaDiretorioInicial(DiretorioInicial diretorioInicial) {
		this.diretorioRaiz = new File(diretorioInicial.getValue());
		this.diretorioInicial = diretorioInicial;
		for (DiretorioFinal diretorioFinal : diretorioInicial.getDiretoriosFinais()) {
			// Patterns are compiled once; an invalid expression throws here, before any thread
			// starts.
			this.patterns.put(diretorioFinal.getValue(), Pattern.compile(diretorioFinal.getExpression()));
		}
	}

	/**
	 * Executa o diret&oacute;rio inicial informado no construtor.
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		long waitTime;
		while (!this.stop) {
			long startTime = System.currentTimeMillis();
			LOG.debug("Varrendo diretorio(s) - inicio");
			this.varrerDiretorio();
			LOG.debug("Varrendo diretorio(s) - fim");
			// Espera o restante do intervalo configurado
			waitTime = Long.valueOf(this.diretorioInicial.getIntervaloMs()) - System.currentTimeMillis() + startTime;
			if (waitTime > 0) {
				// Se o intervalo ja passou, segue imediatamente
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop goes on.
					LOG.error("Erro inesperado (ignoravel): " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Inicia a varredura recursiva a partir do diretorio raiz.
	 */
	private void varrerDiretorio() {
		this.varrerDiretorio(this.diretorioRaiz, 0);
	}

	/**
	 * Varre recursivamente a partir do diret&oacute;rio, movendo os arquivos cujo nome casa com algum padr&atilde;o.
	 * Os subdiret&oacute;rios, ainda que varios n&iacute;veis abaixo, s&atilde;o varridos da mesma forma.
	 * @param dir Diret&oacute;rio atual.
	 * @param nivel Quantos subdiret&oacute;rios ele tem de descer, recursivamente, para chegar at&eacute; aqui.
	 */
	private void varrerDiretorio(File dir, int nivel) {

		LOG.debug(dir.getPath());
		File[] files;
		// Aqui trava por 100ms a cada listfiles! muito ruim!
		synchronized (this) { // NOSONAR
			files = dir.listFiles();
		}
		try { // NOSONAR
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// interrupcao ignorada
		}

		// listFiles returns null when the path is not a directory or cannot be read. This covers
		// the root and every subdirectory.
		if (files == null) {
			// Se nao existe ou nao eh um diretorio, aborta.
			LOG.warn("O diretorio de entrada aparentemente nao existe.");
			return;
		}

		// Fase dos arquivos: Processa os arquivos
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				// A file that matches several patterns is moved by the first match in HashMap
				// order. Later matches no longer find it at its original path.
				for (String key : this.patterns.keySet()) {
					Pattern pattern = this.patterns.get(key);
					
					if (pattern.matcher(files[i].getName()).matches()) {
						// O padrao dessa fila 'casou':
						// Este diretorio de destino configurado no xml ou relativo ao local onde foi iniciada a aplicacao!
						File destino = new File(key);
						try {
							Arquivo.garantirExistencia(destino, true);
						} catch (IOException e) {
							// A failure here is only printed; mover tries again for the
							// subdirectory and throws if that fails.
							e.printStackTrace();
						}
						File diretorioDestino = determinarDiretorioDestino(destino, files[i], nivel);
						LOG.debug("Movendo " + files[i].getPath() + " para " + diretorioDestino.getPath());
						try {
							mover(files[i], diretorioDestino);
						} catch (RuntimeException e) {
							LOG.error("Erro ao mover " + files[i].getPath() + ": " + e.getMessage(), e);
						}
					}
				}
			}
		}

		// Fase dos diretorios: Prossegue recursivamente para todos os subdiretorios
		File[] subdirs = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		if (subdirs == null) {
			// Se nao existe ou nao eh um diretorio, aborta.
			LOG.warn("O diretorio de entrada aparentemente nao existe.");
			return;
		}

		for (int i = 0; i < subdirs.length; i++) {
			this.varrerDiretorio(subdirs[i], nivel + 1);
		}
	}

	/**
	 * Determina o diret&oacute;rio que ser&aacute; a base para o arquivo 
	 * {@code File arqOrigem} processado. &Eacute; importante para manter o relacionamento
	 * dos diret&oacute;rios de entrada para o de sa&iacute;da.
	 * @param dirBaseDestino Diret&oacute;rio que ser&aacute; a raiz para onde os arquivos ser&atilde;o distribuidos. 
	 * @param arqOrigem File original com todo o caminho.
	 * @param nivel N&uacute;mero de subdiret&oacute;rios at&eacute; este diret&oacute;rio de origem.
	 * @return Novo path para o arquivo processado.
	 */
	private static File determinarDiretorioDestino(File dirBaseDestino, File arqOrigem, int nivel) {

		/* A partir do arquivo, sobe 'nivel' diretorios, montando o caminho relativo.
		 */
		String subdir = "";
		// Eh uma variavel de trabalho (pode ser refeita a partir do level), mas as outras nao!
		File faux = arqOrigem.getParentFile();
		// For example, with root /in, file /in/a/b/x.xml and nivel 2, subdir becomes "a/b/",
		// giving /out/a/b.
		for (int i = 0; i < nivel; i++) {
			subdir = faux.getName() + File.separatorChar + subdir;
			faux = faux.getParentFile();
		}
	
		return new File(dirBaseDestino, subdir);
	}

	/**
	 * Tenta mover fisicamente o arquivo, seguindo o esquema:
	 * <ul>
	 * <li>Tenta mover para {@code dirDestino/arquivoOrigem}</li>
	 * <li>Caso j&aacute; exista, tenta de -1 a -99 (antes da extens&atilde;o) at&eacute; encontrar uma posi&ccedil;&atilde;o livre para ele.
	 * </ul>
	 * 
	 * Os diret&oacute;rios inexistentes de destino ser&atilde;o criados.
	 * 
	 * @param f Arquivo que sera movido.
	 * @param dirDest Diret&oacute;rio para onde o arquivo ser&aacute; movido (se n&atilde;o existir, ser&aacute; criado).
	 * @return File estrutura final que o arquivo ficou (pode nao ser o nome
	 * anterior, devido ao ajuste anti-duplicado).
	 */
	private static File mover(File f, File dirDest) {

		// Se nao existir o dir de destino, cria.
		try {
			Arquivo.garantirExistencia(dirDest, true);
		} catch (IOException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// Tentar mover para "dirDest/f" e depois ir mudando o nome do arquivo, testando se nao existe
		String nome = f.getName();

		File newFile = new File(dirDest, nome);

		// The suffix is always built from the original name: "nota.xml" becomes "nota-1.xml", then
		// "nota-2.xml", up to "nota-99.xml". If all of them exist, the file stays where it is.
		for (int i=1; (newFile.exists() && i < 100); i++) {
			int lastDot = nome.lastIndexOf('.');
			// A name without a dot gets the suffix at the end ("arquivo-1"). ".oculto" has its dot
			// at 0, giving "-1.oculto".
			if (lastDot < 0) {
				// Sem extensao: o sufixo vai no final do nome
				lastDot = nome.length();
			}
			StringBuilder sb = new StringBuilder(nome.length()+3);
			sb.append(nome.substring(0, lastDot))
			.append('-')
			.append(i)
			.append(nome.substring(lastDot));
			newFile = new File(dirDest, sb.toString());
		}

		if (newFile.exists()) {
			LOG.error("Nenhum nome livre para " + f.getPath() + " em " + dirDest.getPath());
			return f;
		}

		// The target path is returned whether or not renameTo succeeded.
		f.renameTo(newFile);
		return newFile;
	}
}
