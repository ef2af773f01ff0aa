package br.com.zenmeren.util;

import br.com.zenmeren.util.config.ConfigPool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Classe utilitária para lidar com arquivos físicos.
 */

public class Arquivo implements FilenameFilter {
	
	/**
	 * This class serves for both the logger and classpath lookups, so resources resolve through
	 * this class's loader.
	 */
	private static final Class<Arquivo> LOADER_CLASS = Arquivo.class;

	private static final Logger log = Logger.getLogger(LOADER_CLASS);

	@Override
	public boolean accept(File dir, String name) {
		return nomeFiltro == null || name.startsWith(nomeFiltro);
	}

	public static void moverArquivo(final File file, final File filedest) throws IOException {
		// The destination's parent is created first, because a rename into a missing directory
		// fails. A destination given as a bare name has no parent and is rejected by
		// garantirExistencia.
		garantirExistencia(filedest.getParentFile(), true);
		// When the rename fails, the copy below is the fallback.
		if (!file.renameTo(filedest) && file.isFile()) {
			OutputStream os = new FileOutputStream(filedest);
			FileInputStream input = new FileInputStream(file);
			// The fallback holds the whole source in memory, with its length cast to int.
			byte[] arquivoTemp = new byte[(int) file.length()];
			input.read(arquivoTemp);
			os.write(arquivoTemp);
			os.flush();
			os.close();
			input.close();
			file.delete();
		}
	}

	public static boolean moverDiretorioBackup(final File dir) {
		final String sufix = "_bak" + Data.formatar(new Date(), "yyyyMMddTHH-mm-ss");
		String sufix2 = "";
		int i = 1;
		File bakDir;
		// The first attempt has no counter. Later attempts add "_1", "_2" and so on after the
		// backup suffix, stopping at the first free name.
		do {
			bakDir = new File(dir.getParentFile(), dir.getName() + sufix + sufix2);
			sufix2 = "_" + i++;
		} while (bakDir.exists());
		return dir.renameTo(bakDir);
	}

	public static void moverArquivo(final String origem, final String destino) throws IOException {
		File file = new File(origem);
		File filedest = new File(destino);
		moverArquivo(file, filedest);
	}

	public void gerarArquivo(final String xml, final String nomeArquivo, final InputStream input) throws Exception {
		OutputStream os = new FileOutputStream(nomeArquivo);
		byte[] arquivoTemp = IOUtils.toByteArray(input);
		os.write(arquivoTemp);
		os.flush();
		os.close();
		input.close();
	}

	/**
	 * CALCULA O INTERVALO ENTRE PÁGINAS E RETORNA PARTE DA LISTA
	 */
	public String[] listarPorPagina(final ArrayList<String> arrayFotos, int pagina) {
		final int qtdFotosPorPagina = 10;
		// Pages are 1-based and hold 10 names each. With 23 files, page 3 starts at index 20 and
		// returns an array of 3.
		int indice = (pagina - 1) * qtdFotosPorPagina;

		String[] lista;
		// QUANTIDADE_ARQUIVOS is set by the last call to listar on this instance, so listar must
		// run first, on the same list.
		if (QUANTIDADE_ARQUIVOS - indice >= qtdFotosPorPagina) {
			lista = new String[qtdFotosPorPagina];
		} else {
			lista = new String[QUANTIDADE_ARQUIVOS - indice];
		}

		int j = 0;

		for (int k = indice; k < (indice + 10) && k < QUANTIDADE_ARQUIVOS; k++, j++) {
			lista[j] = (String) arrayFotos.get(k);
		}
		return lista;
	}

	public ArrayList<String> listar(final String caminho) throws Exception {
		File arquivo = new File(caminho);

		File[] lista = arquivo.listFiles();
		if (lista == null)
			throw new Exception("O diretório informado não existe.");

		// An empty directory throws, but a directory holding only subdirectories returns an empty
		// list.
		if (lista.length == 0)
			throw new Exception("Não foi encontrado nenhum arquivo.");

		ArrayList<String> listaArquivos = new ArrayList<String>();

		for (int i = 0; i < lista.length; i++) {
			if (!lista[i].isDirectory())
				listaArquivos.add(lista[i].getName());
		}

		// Only regular files are counted. Subdirectories are left out of both the list and the
		// count.
		QUANTIDADE_ARQUIVOS = listaArquivos.size();

		return listaArquivos;
	}

	public void compactar(final String arqSaida, final String caminhoArq) {
		final int TAMANHO_BUFFER = 2048; // 2Kb
		String[] arquivos;
		byte[] dados = new byte[TAMANHO_BUFFER];
		File f = null;
		BufferedInputStream origem = null;
		FileInputStream streamDeEntrada = null;
		FileOutputStream destino = null;
		ZipOutputStream saida = null;
		ZipEntry entry = null;

		try {
			// Cria um arquivo zip
			destino = new FileOutputStream(arqSaida);
			saida = new ZipOutputStream(new BufferedOutputStream(destino));

			// Obtém a lista de arquivos na pasta
			f = new File(caminhoArq);
			arquivos = f.list();
			// Comprime cada um dos arquivos
			for (int i = 0; i < arquivos.length; i++) {
				// Verificar se o objeto é um arquivo ou um diretório
				File arquivo = new File(caminhoArq + arquivos[i]);
				if (arquivo.isFile()) {
					System.out.println("Compactando: " + arquivos[i]);

					streamDeEntrada = new FileInputStream(arquivo);
					origem = new BufferedInputStream(streamDeEntrada,
							TAMANHO_BUFFER);
					entry = new ZipEntry(caminhoArq + arquivos[i]);
					saida.putNextEntry(entry);
					int cont;
					while ((cont = origem.read(dados, 0, TAMANHO_BUFFER)) != -1) {
						saida.write(dados, 0, cont);
					}
					origem.close();
				}
			}
			saida.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			IOUtils.closeQuietly(origem);
			IOUtils.closeQuietly(saida);
			IOUtils.closeQuietly(destino);
		}
	}

	public String descompactar(final String nomeArquivoZipado) {
		String nomeArquivo = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(nomeArquivoZipado);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) entries.nextElement();

				// Entries are extracted relative to the process working directory. A rejected
				// entry throws IOException, which the catch below turns into a null result.
				File destinoEntrada = arquivoDentroDe(new File("."), entry.getName());
				if (entry.isDirectory()) {
					System.err.println("Descompactando diretório: " + entry.getName());
					destinoEntrada.mkdir();
				} else {
					// The returned name is that of the last file entry. It stays null when the
					// archive holds only directories.
					nomeArquivo = entry.getName();
					System.out.println("Descompactando arquivo:" + entry.getName());
					destinoEntrada.getParentFile().mkdirs();
					copyInputStream(zipFile.getInputStream(entry), new BufferedOutputStream(
							new FileOutputStream(destinoEntrada)));
				}
			}

			zipFile.close();
			return nomeArquivo;
		} catch (IOException ioe) {
			System.err.println("Erro ao descompactar:" + ioe.getMessage());
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Resolves a zip entry name under base and rejects any entry whose canonical path leaves base,
	 * such as "../x" or an absolute name. The check runs before anything is written for that
	 * entry.
	 */
	private static File arquivoDentroDe(final File base, final String nomeEntrada) throws IOException {
		File f = new File(base, nomeEntrada);
		String basePath = base.getCanonicalPath();
		// The separator is appended so that a base of "/dados/out" does not accept
		// "/dados/outros/x". A base that already ends with one, such as the filesystem root, is
		// used as it is.
		String prefixo = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		String path = f.getCanonicalPath();
		// A name that resolves to base itself, like "." or "", is allowed. The entry then points
		// at the destination directory.
		if (!path.equals(basePath) && !path.startsWith(prefixo)) {
			throw new IOException("A entrada do zip aponta para fora do diretorio de destino: " + nomeEntrada);
		}
		return f;
	}

	private static final void copyInputStream(final InputStream in, final OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	public void apagarArquivo(final String caminhoArquivo) {
		if (new File(caminhoArquivo).delete()) {
			System.out.println("Arquivo apagado com sucesso.");
		} else {
			System.out.println("Arquivo não pôde ser apagado.");
		}
	}

	/**
	 * Apaga um diretório físico do disco, juntamente com todas suas
	 * subpastas e arquivos. Caso o parâmetro informado seja um arquivo, uma
	 * IllegalArgumentException é lançada. Caso o diretório informado não
	 * exista, simplesmente será retornado <code>false</code> sem que uma
	 * exceção seja lançada.
	 *
	 * @param caminhoDiretorio
	 *            caminho completo do diretório a ser apagado.
	 * @return <code>true</code> caso o diretório tenha sido apagado com
	 *         sucesso; <code>false</code> caso contrário.
	 */
	public static boolean apagarDiretorio(final File caminhoDiretorio) {
		if (!Arquivo.esvaziarDiretorio(caminhoDiretorio)) {
			log.warn("Nao foi possivel esvaziar o diretorio: " + caminhoDiretorio.getAbsolutePath());
			return false;
		}
		// File.delete only removes an empty directory, which is why the contents are cleared
		// first.
		return caminhoDiretorio.delete();
	}

	/**
	 * Esvazia o conteúdo de um diretório físico do disco, juntamente com todas suas
	 * subpastas e arquivos. Não apaga o diretório, apenas o esvazia, ou seja, a pasta
	 * informada permanecerá vazia. Caso o parâmetro informado seja um arquivo, e não 
	 * uma pasta, uma IllegalArgumentException é lançada. Caso o diretório informado não
	 * exista, simplesmente será retornado <code>false</code> sem que nenhuma exceção seja lançada.
	 * 
	 * @param caminhoDiretorio
	 *            caminho completo do diretório a ser esvaziado.
	 * @return <code>true</code> caso o diretório tenha sido esvaziado com
	 *         sucesso; <code>false</code> caso contrário.
	 */
	public static boolean esvaziarDiretorio(File caminhoDiretorio) {
		// A missing path returns false with a warning, while a path that is a regular file throws.
		if (!caminhoDiretorio.isDirectory()) {
			if (caminhoDiretorio.isFile()) {
				throw new IllegalArgumentException("O parametro especificado aponta para um arquivo, e nao para um diretorio.");
			} else {
				log.warn("O diretorio nao existe para que seja apagado: " + caminhoDiretorio.getAbsolutePath());
				return false;
			}
		}

		File[] oldFiles = caminhoDiretorio.listFiles();
		for (int i = 0; i < oldFiles.length; i++) {
			if (oldFiles[i].isFile()) {
				if (!oldFiles[i].delete()) {
					log.warn("Nao foi possivel apagar o arquivo: " + oldFiles[i].getAbsolutePath());
				}
			} else {
				// Anything that is not a regular file is removed through apagarDiretorio, which
				// recurses back into this method.
				if (!Arquivo.apagarDiretorio(oldFiles[i])) {
					log.warn("Nao foi possivel apagar o subdiretorio:" + oldFiles[i].getAbsolutePath());
					return false;
				}
			}
		}

		// Files that cannot be deleted only log a warning inside the loop, and this final check is
		// what turns them into a false result. A subdirectory that cannot be removed stops the
		// loop at once.
		return caminhoDiretorio.listFiles().length == 0;
	}

	/**
	 * This constant is shared by the static stream readers. compactar declares its own local with
	 * the same name.
	 */
	private static final int TAMANHO_BUFFER = 2048;

	/**
	 * Lê todos os bytes de um objeto <code>ZipEntry</code>.
	 *
	 * @param in
	 *            entrada de um objeto <code>ZipInputStream</code>.
	 * @return array de bytes.
	 * @throws IOException
	 */
	public static byte[] lerZipEntry(final ZipInputStream in) throws IOException {
		return Arquivo.lerInputStream(in);
	}

	public static byte[] lerInputStream(final InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[TAMANHO_BUFFER];
		int bytesRead = -1;

		while ((bytesRead = in.read(buffer)) > 0) {
			baos.write(buffer, 0, bytesRead);
		}

		return baos.toByteArray();
	}

	public static void lerInputStream(final InputStream in, final OutputStream os) throws IOException {
		byte[] buffer = new byte[TAMANHO_BUFFER];
		int bytesRead = -1;

		while ((bytesRead = in.read(buffer)) > 0) {
			os.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Extrai o primeiro arquivo <code>.xml</code> de um arquivo zip.
	 *
	 * @param io
	 *            Input do arquivo zip.
	 * @param fileName
	 *            Nome do arquivo de destino da extração.
	 * @return
	 * @throws IOException
	 */
	public static FileOutputStream getFile(final InputStream io, final String fileName) throws IOException {
		// extrai zip
		byte[] buf = null;
		if (io instanceof ZipInputStream) {
			ZipInputStream zipInputStream = (ZipInputStream) io;
			ZipEntry entry = null;
			do {
				entry = zipInputStream.getNextEntry();
				// Entries are skipped until the first name ending in ".xml", compared
				// case-sensitively. The loop stops right after that entry is read.
				if (entry != null && entry.getName().endsWith(".xml")) {
					buf = Arquivo.lerZipEntry(zipInputStream);
				}
			} while (entry != null && !entry.getName().endsWith(".xml"));
		}
		if (buf == null) {
			throw new IOException("Nenhum arquivo .xml encontrado no zip.");
		}

		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(buf);
		fos.flush();
		fos.close();
		return fos;
	}

	public FileOutputStream getFile(final InputStream io, final File file) throws IOException {
		return getFile(io, file.getAbsolutePath());
	}

	/**
	 * Faz a leitura de um arquivo no disco físico local usando a codificação
	 * padrão da plataforma atual.
	 */
	public static String getConteudos(final File aFile) {
		return getConteudos(aFile, null, true);
	}

	/**
	 * Faz a leitura de um arquivo no disco físico local usando a codificação
	 * indicada pelo parâmetro. Caso o parâmetro seja <code>null</code>, será
	 * usada a codificação padrão da plataforma. Não deve ser usada para
	 * arquivos muito grandes, a menos que a memória da JVM tenha sido
	 * devidamente aumentada.
	 */
	public static String getConteudos(final File aFile, final String charset) {
		return getConteudos(aFile, charset, true);
	}

	/**
	 * Faz a leitura de um arquivo no disco físico local. Caso seja <code>true</code>
	 * o terceiro parâmetro, o arquivo será lido linha a linha e remontado com o separador
	 * de linhas da plataforma atual. Caso seja <code>false</code> e a JVM tenha memória RAM suficiente, o
	 * método irá carregar o arquivo inteiro na memória antes de ser convertido para String,
	 * o que tornará a execução mais rápida, porém consumirá seu tamanho em memória RAM.
	 * 
	 * @see #getConteudos(File, String)
	 * @param aFile arquivo.
	 * @param charset nome do charset (ou codificação) de caracteres para ler o arquivo.
	 * @param systemLineSeparator caso o conteúdo deva ser remontado de acordo com o separador
	 *        de linhas da plataforma.
	 * @return conteúdo do arquivo.
	 * 
	 * @throws IllegalArgumentException
	 */
	public static String getConteudos(final File aFile, final String charset, final boolean systemLineSeparator) {
		StringBuffer contents = new StringBuffer();

		BufferedReader input = null;
		FileInputStream fileInput = null;
		InputStreamReader reader = null;
		try {
			fileInput = new FileInputStream(aFile);
			if (charset != null) {
				reader = new InputStreamReader(fileInput, charset);
			} else {
				reader = new InputStreamReader(fileInput);
			}
			
			if (systemLineSeparator) {
				// use buffering, reading one line at a time
				input = new BufferedReader(reader);

				String line = null; // not declared within while loop
				/*
				 * readLine is a bit quirky : it returns the content of a line MINUS the newline.
				 * it returns null only for the END of the stream. it returns an empty String if two
				 * newlines appear in a row.
				 */
				while ((line = input.readLine()) != null) {
					contents.append(line);
					// Every line, the last one included, is followed by the platform separator:
					// "a\r\nb", read where the separator is "\n", becomes "a\nb\n".
					contents.append(System.getProperty("line.separator"));
				}
				
			} else {
				if (aFile.length() > Integer.MAX_VALUE) {
					throw new IllegalArgumentException("O tamanho do arquivo excede o limite maximo de "
							+ Integer.MAX_VALUE + " bytes");
				}
				// o tamanho em bytes é o limite superior da quantidade de caracteres
				char[] chars = new char[(int) aFile.length()];
				int lidos = reader.read(chars);
				// Math.max turns a -1 end-of-stream result into an empty string. The finally block
				// still closes the streams after this return.
				return new String(chars, 0, Math.max(lidos, 0));
			}
		} catch (FileNotFoundException ex) {
			// Read errors are only printed. The method then returns whatever was appended so far,
			// possibly an empty string, instead of throwing.
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (fileInput != null) {
					fileInput.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}

		return contents.toString();
	}

	public static void setConteudos(final File aFile, final String aContents) throws FileNotFoundException,
			IOException {
		if (aFile == null) {
			throw new IllegalArgumentException("File should not be null.");
		}
		if (!aFile.exists()) {
			throw new FileNotFoundException("File does not exist: " + aFile);
		}
		if (!aFile.isFile()) {
			throw new IllegalArgumentException("Should not be a directory: " + aFile);
		}
		if (!aFile.canWrite()) {
			throw new IllegalArgumentException("File cannot be written: " + aFile);
		}

		// use buffering
		Writer output = null;
		try {
			output = new BufferedWriter(new FileWriter(aFile));
			output.write(aContents);
		} finally {
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Obtém o tamanho limite do arquivo da configuração <code>config</code>
	 * e compara com o tamanho do arquivo informado
	 *
	 * @param arquivo
	 * @throws IOException
	 */
	public void validaTamanhoLimite(final File arquivo) throws IOException {
		// The property must hold a whole number of KB. A missing or non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		String tamanhoLimite = ConfigPool.getConfig("config").getProperty("tamanhoLimiteArquivo");
		this.validaTamanhoLimite(arquivo, Long.parseLong(tamanhoLimite));
	}

	/**
	 * Verifica se o tamanho do arquivo informado ultrapassa o tamanho limite,
	 * em KB, lançando uma exceção caso ultrapasse ou caso o arquivo esteja vazio.
	 *
	 * @param arquivo
	 * @param tamanhoLimiteKB
	 * @throws IOException
	 */
	public void validaTamanhoLimite(final File arquivo, final long tamanhoLimiteKB) throws IOException {
		long tamanho = arquivo.length();
		// File.length returns 0 both for an empty file and for one that does not exist, so this
		// one check rejects both.
		if (tamanho == 0) {
			throw new IOException("O arquivo " + arquivo.getName() + " é inexistente ou está vazio.");
		}

		// Integer division rounds down. With a 100 KB limit, a file of 103423 bytes counts as 100
		// KB and passes, while 103424 bytes counts as 101 KB and fails.
		int tamanhoKB = (int) (tamanho / 1024);

		if (tamanhoKB > tamanhoLimiteKB)
			throw new IOException("O arquivo ultrapassou o tamanho máximo de " + tamanhoLimiteKB + "KB estabelecido.");
	}

	/**
	 * Salva os bytes do array no arquivo informado, criando-o caso seja
	 * necessário. O arquivo informado pode ser do tipo binário ou outro formato
	 * qualquer.
	 *
	 * @param arquivo
	 *            o arquivo a ser salvo.
	 * @param content
	 *            conteúdo em binário do arquivo a ser salvo.
	 * @throws IOException
	 */
	public static void salvarArquivoBinario(final File arquivo, final byte[] content) throws IOException {
		Arquivo.garantirExistencia(arquivo);

		FileOutputStream fos = new FileOutputStream(arquivo);
		fos.write(content);
		fos.close();
	}

	/**
	 * Salva os bytes do <code>InputStream</code> no arquivo informado,
	 * criando-o fisicamente no disco, caso seja necessário. O arquivo informado
	 * pode ser do tipo binário ou qualquer outro formato.
	 *
	 * @param arquivo
	 *            arquivo a ser salvo.
	 * @param is
	 *            um <code>InputStream</code> com os bytes do arquivo a ser
	 *            salvo.
	 * @throws IOException
	 * @see #salvarArquivoBinario(File, byte[])
	 */
	public static void salvarArquivoBinario(final File arquivo, final InputStream is) throws IOException {
		Arquivo.garantirExistencia(arquivo);

		FileOutputStream fos = new FileOutputStream(arquivo);
		IOUtils.copy(is, fos);
		fos.close();
	}

	/**
	 * Salva um arquivo no diretório temporário a partir de um caminho relativo à raiz do classpath.
	 * 
	 * @param caminhoRelativo o caminho relativo ao classpath.
	 * @return o arquivo que foi criado.
	 * @throws IOException
	 */
	public static File salvarCaminhoRelativoTmp(final String caminhoRelativo) throws IOException {
		return salvarCaminhoRelativoTmp(caminhoRelativo, null);
	}

	/**
	 * Salva um arquivo em um diretório especificado a partir de um caminho relativo à raiz do classpath.
	 * 
	 * @param caminhoRelativo o caminho relativo ao classpath.
	 * @param dir o diretório de destino; <code>null</code> para usar o diretório temporário.
	 * @return o arquivo que foi criado.
	 * @throws IOException
	 */
	public static File salvarCaminhoRelativoTmp(final String caminhoRelativo, File dir) throws IOException {
		if (dir != null) {
			Arquivo.garantirExistencia(dir, true);
		}
		InputStream is = getInputStreamRelativoClasspath(caminhoRelativo);
		try {
			// With dir null, createTempFile uses the system temp directory. The temp file already
			// exists, so salvarArquivoBinario writes into it without creating anything.
			File f = File.createTempFile("prefix", ".ext", dir);
			Arquivo.salvarArquivoBinario(f, is);
			return f;
		} finally {
			is.close();
		}
	}

	/**
	 * Salva um arquivo de texto com o conteúdo informado, usando a codificação UTF-8.
	 * Se o arquivo não existir, ele será criado, caso contrário, será sobrescrito.
	 * 
	 * @param file
	 * @param conteudo
	 * @throws IOException
	 */
	public static void salvarArquivo(final File file, final String conteudo) throws IOException {
		salvarArquivo(file, conteudo, "UTF-8");
	}

	/**
	 * Salva um arquivo de texto com o conteúdo informado, usando a codificação
	 * especificada. Se o arquivo não existir, ele será criado, caso contrário, será sobrescrito.
	 * 
	 * @param file
	 * @param conteudo
	 * @param charset a codificação de caracteres do arquivo (<code>UTF-8, ISO-8859-1</code>, etc).
	 * @throws IOException
	 */
	public static void salvarArquivo(final File file, final String conteudo, final String charset) throws IOException {
		garantirExistencia(file);
		// FileOutputStream truncates an existing file, so older content is replaced, not appended
		// to.
		OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(file), charset);
		write.flush();
		write.write(conteudo);
		write.close();
	}

	/**
	 * Copia um arquivo de texto de um local para outro físico, em uma codificação especificada.
	 * Se o arquivo de origem não existir, será lançada uma exceção.
	 * 
	 * @param origem
	 * @param destino
	 * @param charset a codificação de caracteres do arquivo (<code>UTF-8, ISO-8859-1</code>, etc).
	 * @throws IOException
	 */
	public static void copiarArquivo(final File origem, final File destino, final String charset) throws IOException {
		if (!origem.isFile()) {
			throw new IllegalArgumentException("O arquivo de origem nao existe para ser copiado: " + origem);
		}
		garantirExistencia(destino);
		// The copy goes through getConteudos with line rebuilding. The destination therefore gets
		// the platform line separator on every line, including one after the last line.
		salvarArquivo(destino, getConteudos(origem, charset), charset);
	}

	/**
	 * Copia um arquivo de texto de um local para outro físico, usando a codificação UTF-8.
	 * Se o arquivo de origem não existir, será lançada uma exceção.
	 * 
	 * @param origem
	 * @param destino
	 * @throws IOException
	 */
	public static void copiarArquivo(final File origem, final File destino) throws IOException {
		copiarArquivo(origem, destino, "UTF-8");
	}

	/**
	 * Copia um arquivo binário de um local para outro no disco.
	 * Se o arquivo de origem não existir, será lançada uma exceção.
	 * 
	 * @param origem
	 * @param destino
	 * @throws IOException
	 */
	public static void copiarArquivoBinario(final File origem, final File destino) throws IOException {
		FileInputStream fis = new FileInputStream(origem);
		salvarArquivoBinario(destino, fis);
		fis.close();
	}

	/**
	 * Garante que o arquivo ou diretório informado exista no disco, criando-o caso necessário,
	 * indicando se o arquivo refere-se a um arquivo (documento), ou uma pasta (diretório).
	 *
	 * @param arquivo
	 * @param createDirectory <code>true</code> se deve garantir que o arquivo informado seja um (sub)diretório.
	 * @throws IOException
	 */
	public static void garantirExistencia(final File arquivo, final boolean createDirectory) throws IOException {
		if (arquivo == null) {
			throw new IllegalArgumentException("O arquivo nao pode ser null!");
		}
		// An existing path of the requested kind is left untouched, and one of the other kind
		// throws IOException.
		if (!arquivo.exists()) {
			if (createDirectory) {
				arquivo.mkdirs();
			} else {
				// A bare relative name has no parent, so only the file itself is created.
				if (arquivo.getParentFile() != null && !arquivo.getParentFile().isDirectory()) {
					arquivo.getParentFile().mkdirs();
				}
				arquivo.createNewFile();
			}
		} else {
			if (createDirectory && arquivo.isFile()) {
				throw new IOException("Existe um arquivo com o nome do diretorio cuja criacao foi solicitada: "
						+ arquivo.getAbsolutePath());
			} else if (!createDirectory && arquivo.isDirectory()) {
				throw new IOException("Existe uma pasta com o nome do arquivo cuja criacao foi solicitada.");
			}
		}
	}

	/**
	 * Garante que o arquivo (documento) informado exista no disco, criando-o caso necessário.
	 *
	 * @param arquivo
	 * @throws IOException
	 * @see #garantirExistencia(File, boolean)
	 */
	public static void garantirExistencia(final File arquivo) throws IOException {
		garantirExistencia(arquivo, false);
	}

	public static byte[] toByteArray(final File file) throws FileNotFoundException, IOException {
		byte[] b = new byte[(int) file.length()];
		FileInputStream fis = new FileInputStream(file);
		try {
			fis.read(b);
		} finally {
			fis.close();
		}
		return b;
	}

	public static byte[] toByteArray(final String caminhoArquivo) throws FileNotFoundException, IOException {
		return toByteArray(new File(caminhoArquivo));
	}

	/**
	 * Garante que o caminho informado, seja ele uma pasta ou um arquivo, tenha
	 * como início uma barra inicial.
	 *
	 * @param path caminho relativo ao disco ou á raiz do classpath.
	 */
	public static String garantirBarraInicio(String path) {
		// Paths that already start with a slash or backslash, or that hold a colon after the first
		// character such as "C:/x", are returned unchanged. Otherwise the added slash follows the
		// path's style: "conf/a.xml" becomes "/conf/a.xml" and "conf\a.xml" becomes "\conf\a.xml".
		if (!path.startsWith("/") && !path.startsWith("\\") && path.indexOf(":") <= 0) {
			path = (path.indexOf("\\") > 0 ? "\\" : "/") + path;
		}
		return path;
	}

	/**
	 * Garante que o caminho informado, seja ele uma pasta ou um arquivo, termine
	 * com uma barra, usando a barra invertida caso o caminho já contenha uma.
	 *
	 * @param dirPath caminho relativo ao disco ou à raiz do classpath.
	 */
	public static String garantirBarraFim(String dirPath) {
		if (dirPath == null) {
			throw new IllegalArgumentException("Parametro nao pode ser nulo");
		}

		// The regex must match the whole string, so in effect it tests only the last character.
		// "dir" becomes "dir/", "c:\tmp" becomes "c:\tmp\", and an empty string becomes "/".
		if (!dirPath.matches(".*[\\\\/]")) { // não termina com barra nem com barra invertida
			dirPath += (dirPath.indexOf('\\') >= 0 ? "\\" : "/");
		}
		return dirPath;
	}

	/**
	 * Retira a barra inicial, se ela for especificada.
	 *
	 * @param path
	 * @return
	 */
	public static String removerBarraInicio(String path) {
		// Only one leading slash is removed, so "//x" becomes "/x". A drive-style path loses
		// everything up to its first colon, so "C:/x" becomes "/x".
		if (path.startsWith("/") || path.startsWith("\\")) {
			path = path.substring(1);
		} else if (path.indexOf(":") > 0) {
			path = path.substring(path.indexOf(":") + 1);
		}
		return path;
	}

	/**
	 * Retorna o arquivo real no disco (caso exista) a partir de um caminho relativo á raiz do classpath.
	 * 
	 * @param caminhoRelativo
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getArquivoRelativoClasspath(String caminhoRelativo) throws FileNotFoundException {
		URL url = Arquivo.getURLRelativaClasspath(caminhoRelativo);
		if (url == null) {
			throw new FileNotFoundException(
					"O caminho especificado nao aponta para um arquivo ou diretorio existente relativo aa raiz do classpath: " + caminhoRelativo);
		}
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(url.getPath());
		}
	}

	public static URL getURLRelativaClasspath(String caminhoRelativo) {
		// Class.getResource resolves a name without a leading slash relative to this class's
		// package. The slash makes the search start at the classpath root.
		return LOADER_CLASS.getResource(garantirBarraInicio(caminhoRelativo));
	}

	/**
	 * Retorna a partir de um caminho relativo á raiz do classpath, um
	 * <code>InputStream</code> com o conteúdo do arquivo especificado.
	 * Este método funciona corretamente qualquer que seja o local de execução, seja em JAR, WEB ou um IDE. Se o caminho não existir realmente em lugar
	 * algum do <code>ClassPath</code>, será lançada uma exceção.
	 * 
	 * @param caminhoRelativo um caminho relativo ao classpath (raiz das classes).
	 * @return o <code>InputStream</code> do conteúdo do arquivo solicitado.
	 */
	public static InputStream getInputStreamRelativoClasspath(final String caminhoRelativo) throws FileNotFoundException {
		InputStream is = LOADER_CLASS.getResourceAsStream(garantirBarraInicio(caminhoRelativo));
		if (is == null) {
			throw new FileNotFoundException(
					"O caminho especificado nao aponta para um arquivo existente relativo aa raiz do classpath: " + caminhoRelativo);
		}
		return is;
	}

	/**
	 * Retorna o conteúdo compactado a partir de um <code>File</code> usando algoritmo ZIP.
	 * 
	 * @param file arquivo a ser compactado.
	 * @param level o nível de compressão (<code>1</code> - <code>9</code>);
	 *        0 para nenhuma compressão e 9 para compressão máxima.
	 * @return array de bytes compactado.
	 * @throws IOException
	 */
	public static byte[] zip(final File file, final int level) throws IOException {
		String entryName = file.getName();
		FileInputStream fis = new FileInputStream(file);
		return zip(fis, level, entryName);
	}

	/**
	 * Salva um arquivo compactado em um destino localizado no disco físico
	 * usando algoritmo ZIP. O arquivo especificado também fica inalterado no
	 * disco. Se o arquivo de destino indicado já existir, ele será reescrito.
	 * 
	 * @param in o arquivo a ser compactado.
	 * @param level o nível de compressão (<code>1</code> - <code>9</code>);
	 *        0 para nenhuma compressão e 9 para compressão máxima.
	 * @param dest o arquivo de destino para salvar a versão compactada.
	 * @throws IOException
	 */
	public static void zip(final File in, final int level, final File dest) throws IOException {
		garantirExistencia(dest);
		zip(new FileInputStream(in), level, in.getName(), new FileOutputStream(dest));
	}

	/**
	 * Compacta o conteúdo de um <code>InputStream</code> usando algoritmo ZIP.
	 * 
	 * @param is o <code>InputStream</code> a ser compactado (representando o arquivo não compactado).
	 * @param level o nível de compressão (<code>1</code> - <code>9</code>);
	 *        0 para nenhuma compressão e 9 para compressão máxima.
	 * @return o array de bytes compactados.
	 * @throws IOException
	 */
	public static byte[] zip(final InputStream is, final int level, final String entryName) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
		Arquivo.zip(is, level, entryName, baos);
		return baos.toByteArray();
	}

	/**
	 * Compacta um <code>InputStream</code> e salva no <code>OutputStream</code> especificado usando algoritmo ZIP.
	 * 
	 * @param is o <code>InputStream</code> a ser compactado (representando o arquivo não compactado).
	 * @param level o nível de compressão (<code>1</code> - <code>9</code>);
	 *        0 para nenhuma compressão e 9 para compressão máxima.
	 * @param os o <code>OutputStream</code> para salvar a versão compactada.
	 * @throws IOException
	 */
	public static void zip(final InputStream is, final int level, final String entryName, final OutputStream os) throws IOException {
		ZipOutputStream zipOutputStream = new ZipOutputStream(os);
		zipOutputStream.putNextEntry(new ZipEntry(entryName));
		zipOutputStream.setLevel(level);
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1) {
			zipOutputStream.write(buffer, 0, bytesRead);
		}
		// The caller's input stream and output stream are both closed here, so neither can be
		// reused after the call.
		is.close();
		zipOutputStream.close();
		os.close();
	}

	public static byte[] zipDir(File dir, int level) throws IOException {
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException("O parametro 'dir' nao eh um diretorio: " + dir.getAbsolutePath());
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
		ZipOutputStream zos = new ZipOutputStream(baos);
		zos.setLevel(level);
		addDir(zos, dir, dir);
		zos.close();
		return baos.toByteArray();
	}

	private static void addFile(ZipOutputStream zos, File baseDir, File file) throws IOException {
		// The entry name is the path below baseDir. With base "/dados/nfe", the file
		// "/dados/nfe/lote/a.xml" becomes "lote/a.xml", written with the platform separator.
		String zipPath = file.getAbsolutePath().substring(baseDir.getAbsolutePath().length() + 1);
		zos.putNextEntry(new ZipEntry(zipPath));

		FileInputStream is = new FileInputStream(file);
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = is.read(buffer)) != -1) {
			zos.write(buffer, 0, bytesRead);
		}
		zos.closeEntry();

		is.close();
	}

	/**
	 * Only files get entries, so an empty subdirectory leaves nothing in the archive.
	 */
	private static void addDir(ZipOutputStream zos, File baseDir, File dir) throws IOException {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				addFile(zos, baseDir, files[i]);
			} else {
				addDir(zos, baseDir, files[i]);
			}
		}
	}

	/**
	 * Descompacta o conteúdo de um <code>InputStream</code> de algoritmo ZIP para vários arquivos,
	 * em um diretório de destino especificado. Cada um dos arquivos compactados terá o mesmo nome
	 * de seu <code>zipEntry</code> correspondente.
	 * 
	 * @param is <code>InputStream</code> contendo o conteúdo compactado.
	 * @param dest diretório de destino dos arquivos descompactados.
	 * @throws IOException
	 */
	public static void unzipFiles(final InputStream is, final File dest) throws IOException {
		garantirExistencia(dest, true);
		ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry = null;
		while ((entry = zis.getNextEntry()) != null) {
			// Every entry passes through arquivoDentroDe before its file is created. Entries
			// extracted before a rejected one stay on disk, and the IOException reaches the
			// caller.
			File f = arquivoDentroDe(dest, entry.getName());
			if (entry.isDirectory()) {
				garantirExistencia(f, true);
			} else {
				final byte[] bytes = Arquivo.lerInputStream(zis);
				salvarArquivoBinario(f, bytes);
			}
			zis.closeEntry();
		}
	}

	/**
	 * Descompacta o conteúdo de um array de bytes de algoritmo ZIP para vários arquivos,
	 * em um diretório de destino especificado. Cada um dos arquivos compactados terá o mesmo nome
	 * de seu <code>zipEntry</code> correspondente.
	 * 
	 * @param zipBytes array de bytes com o conteúdo compactado.
	 * @param dest diretório de destino dos arquivos descompactados.
	 * @throws IOException
	 */
	public static void unzipFiles(byte[] zipBytes, File dest) throws IOException {
		unzipFiles(new ByteArrayInputStream(zipBytes), dest);
	}

	/**
	 * Descompacta o conteúdo de um arquivo localizado no disco físico de algoritmo ZIP para vários arquivos,
	 * em um diretório de destino especificado. Cada um dos arquivos compactados terá o mesmo nome
	 * de seu <code>zipEntry</code> correspondente.
	 * 
	 * @param zipFile arquivo com o conteúdo compactado.
	 * @param dest diretório de destino dos arquivos descompactados.
	 * @throws IOException
	 */
	public static void unzipFiles(File zipFile, File dest) throws FileNotFoundException, IOException {
		if (!zipFile.isFile()) {
			throw new IllegalArgumentException("O parametro 'dir' nao eh um arquivo: " + zipFile.getAbsolutePath());
		}
		FileInputStream fis = new FileInputStream(zipFile);
		try {
			unzipFiles(fis, dest);
		} finally {
			fis.close();
		}
	}

	public static void main(String[] args) throws IOException {
		//		    file       level    out
		zip(new File("D:\\Instaladores\\Desenvolvimento\\Java\\java_app_platform_sdk-5_06-windows-ml.exe"), 9, new File("d:\\Temp\\deleteme.zip"));
	}

	/**
	 * Retorna o conteúdo compactado
	 */
	public static byte[] zip(String string) {
		// Uses level 9, entry name "arquivo.txt" and UTF-8 text.
		return Arquivo.zip(string, 9, "arquivo.txt");
	}

	public static byte[] zip(String string, int level, String entryName) {
		return Arquivo.zip(string, level, entryName, "UTF-8");
	}

	public static byte[] zip(Map<String, String> nfes, int level) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);
			zos.setLevel(level);
			Iterator<String> iter = nfes.keySet().iterator();

			while (iter.hasNext()) {
				String key = (String) iter.next(); //nome do arquivo
				String xmlString = (String) nfes.get(key); //conteudo

				// Each value is encoded as UTF-8 and stored under its key plus ".xml", in the
				// map's key order. Any failure is printed and null is returned.
				byte[] bytes = xmlString.getBytes("UTF-8");

				zos.putNextEntry(new ZipEntry(key + ".xml"));
				zos.write(bytes);
			}
			zos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] zip(String string, int level, String entryName, String encoding) {
		try {
			// An unknown encoding name is rethrown as RuntimeException.
			return Arquivo.zip(string.getBytes(encoding), level, entryName);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public static byte[] zip(byte[] bytes, int level, String entryName) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
			ZipOutputStream zos = new ZipOutputStream(baos);
			zos.putNextEntry(new ZipEntry(entryName));
			zos.setLevel(level);
			zos.write(bytes);
			zos.close();
			return baos.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	/**
	 * Descompacta o conteúdo de um array de bytes de algoritmo ZIP para um array de bytes.
	 * 
	 * @see #unzip(InputStream)
	 * @param bytes
	 * @return
	 */
	public static byte[] unzip(final byte[] bytes) {
		try {
			return Arquivo.unzip(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	/**
	 * Only the first entry of zipFile is written to destino, which is overwritten.
	 */
	public static void unzip(final File zipFile, final File destino) throws IOException {
		garantirExistencia(destino);
		Arquivo.unzip(new FileInputStream(zipFile), new FileOutputStream(destino));
	}

	/**
	 * Descompacta o conteúdo do arquivo especificado dentro do próprio arquivo, ou seja,
	 * o substitui pelo conteúdo não compactado. 
	 * 
	 * @param zipFile arquivo zipado.
	 * @throws IOException
	 */
	public static void unzipToItself(final File zipFile) throws IOException {
		// The content is first extracted to a temp file in the default temp directory, so the
		// archive is intact while it is read. Only the first entry ends up in the file.
		File tmp = File.createTempFile(zipFile.getName(), ".tmp");
		Arquivo.unzip(zipFile, tmp);
		zipFile.delete();
		FileUtils.moveFile(tmp, zipFile);
	}

	public static String unzipString(final byte[] bytes) {
		return unzipString(bytes, "UTF-8");
	}

	public static String unzipString(final byte[] bytes, final String encoding) {
		try {
			return new String(Arquivo.unzip(bytes), encoding);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Descompacta o conteúdo de um <code>InputStream</code> de algoritmo ZIP para um array de bytes.
	 * O array de bytes retornado estará completamente carregado em memória RAM.
	 * 
	 * @param input o <code>InputStream</code> a ser descompactado, 
	 *        representando o arquivo com o conteúdo compactado.
	 * @return o conteúdo descompactado.
	 * @throws IOException
	 */
	public static byte[] unzip(final InputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		unzip(input, baos);
		return baos.toByteArray();
	}

	/**
	 * Descompacta o conteúdo de um <code>InputStream</code> de algoritmo ZIP para um <code>OutputStream</code>.
	 * 
	 * @param input o <code>InputStream</code> a ser descompactado,
	 *        representando o arquivo com o conteúdo compactado.
	 * @param os <code>OutputStream</code> de destino para onde o array de bytes será despejado.
	 * @throws IOException
	 */
	public static void unzip(final InputStream input, final OutputStream os) throws IOException {
		ZipInputStream zis = new ZipInputStream(input);
		// Only the first entry is read, and any later entries are ignored.
		zis.getNextEntry();
		Arquivo.lerInputStream(zis, os);
		// The caller's input and output streams are both closed here.
		input.close();
		os.close();
	}

	/**
	 * Descompacta o conteúdo de um algoritmo ZIP e o retorna como um map {@code Map<String, byte[]>}
	 * onde a chave é o nome do zipEntry e o valor é o array de bytes contendo o conteúdo
	 * daquele zipEntry correspondende.
	 *
	 * @param zipFile arquivo zip a ser lido e descompactado
	 * @param regexNome expressão regular para escolher quais zipEntries ele irá processar. Passar
	 *                  <code>null</code> para processar todos os zipEntries
	 * @return Map onde a chave é o nome do zipEntry e o valor é o array de bytes contendo o conteúdo
	 *                  daquele zipEntry correspondende
	 * @throws IOException
	 */
	public static Map<String, byte[]> unzipMultiplo(final File zipFile, final String regexNome) throws IOException {
		return unzipMultiplo(toByteArray(zipFile), regexNome);
	}

	/**
	 * @see #unzipMultiplo(File, String)
	 *
	 * @param bytes
	 * @see #toByteArray(File)
	 * @param regexNome
	 * @return
	 * @throws IOException
	 */
	public static Map<String, byte[]> unzipMultiplo(final byte[] bytes, final String regexNome) throws IOException {
		return unzipMultiplo(new ByteArrayInputStream(bytes), regexNome);
	}

	/**
	 * @see #unzipMultiplo(File, String)
	 *
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static Map<String, byte[]> unzipMultiplo(final InputStream input, final String regexNome) throws IOException {
		ZipInputStream zis = new ZipInputStream(input);
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			// String.matches requires the whole entry name to match, so "nfe.*\.xml" selects
			// "nfe1.xml" but not "lote/nfe1.xml". The name filter runs before the directory check.
			if (regexNome != null && !entry.getName().matches(regexNome)) {
				continue;
			}
			if (entry.isDirectory()) {
				continue;
			}
			// ZipInputStream signals end of stream at the end of the current entry, so this reads
			// one entry only. When two entries share a name, the later one stays in the map.
			map.put(entry.getName(), Arquivo.lerInputStream(zis));
		}
		return map;
	}

	public static InputStreamReader getFileReader(File file, String encoding) throws FileNotFoundException, UnsupportedEncodingException {
		FileInputStream fis = new FileInputStream(file);
		return new InputStreamReader(fis, encoding);
	}

	public static InputStreamReader getFileReader(File file) throws FileNotFoundException {
		try {
			return Arquivo.getFileReader(file, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	public static String[] readLines(File f, String encoding) throws IOException {
		InputStreamReader fr = getFileReader(f, encoding);
		CharBuffer cb = CharBuffer.allocate((int) f.length());
		int i;
		try {
			i = fr.read(cb);
		} finally {
			fr.close();
		}
		// rewind and limit(i) keep only the characters actually read, since the buffer was sized
		// by the file's byte count.
		String string = cb.rewind().limit(i).toString();

		// Both "\r" and "\n" act as delimiters and empty tokens are dropped, so blank lines
		// vanish: "a\r\n\r\nb" gives ["a", "b"].
		StringTokenizer st = new StringTokenizer(string, "\r\n");
		String lines[] = new String[st.countTokens()];

		int j = 0;

		while (st.hasMoreTokens()) {
			lines[j++] = st.nextToken();
		}

		return lines;
	}

	public static String[] readLines(File f) throws IOException {
		return Arquivo.readLines(f, "UTF-8");
	}

	private int QUANTIDADE_ARQUIVOS;
	private String nomeFiltro;

	public InputStream getInputStreamArquivoEmJar(final String relativePath) {
		// A class loader takes names without a leading slash, so relativePath is passed as it is.
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(relativePath);
	}

	/**
	 * Gera um nome disponível a partir de um nome base. Se o nome base já estiver disponível,
	 * ele será retornado como está. Caso já esteja tomado, o método vai incrementando um sufixo
	 * até que encontre um (sub)nome disponível. A cada tentativa mal sucedida, o método anexa
	 * um incremento no nome do arquivo (baseado no existente, ex: nome_X.ext), sendo <code>X</code>
	 * a contagem de tentativas. Se a contagem ultrapassar 10.000 tentativas, o método falha e
	 * lança uma exceção.
	 *
	 * @param f arquivo base para extrair o nome a ser usado
	 * @param separadorIncremento string a ser gravada antes do número incrementado quando o nome original for tomado.
	 * @return um nome não tomado para ser usado ainda, baseado no caminho original do nome informado.
	 */
	public static File garantirNaoConflito(final File f, final String separadorIncremento) {
		if (!f.exists()) {
			return f;
		}
		String name = f.getName();
		// The last dot splits name and extension, so "lote.xml.zip" gives prefix "lote.xml" and
		// extension ".zip". A name whose only dot is the first character, like ".cfg", gives an
		// empty prefix and "_1.cfg".
		int corte = name.lastIndexOf(".");
		if (corte < 0) {
			// nome sem extensão
			corte = name.length();
		}
		String prefixo = name.substring(0, corte);
		String extensao = name.substring(corte);
		File dir = f.getParentFile();
		final int max = 10000;
		// With separadorIncremento "_", "nota.xml" tries "nota_1.xml", then "nota_2.xml", up to
		// "nota_10000.xml". The original extension stays after the counter.
		for (int i = 1; i <= max; i++) {
			File f2 = new File(dir, prefixo + separadorIncremento + i + extensao);
			if (!f2.exists()) {
				return f2;
			}
		}
		throw new RuntimeException("Ja existem " + max + " arquivos com esse nome na pasta "
				+ dir.getAbsolutePath());
	}
}
