/*
 * Static helpers that build and read ZIP archives, plain GZIP and gzip-compressed Java
 * serialization, Base64-wrapped BZip2 and GZip text, RAR archives through the unrar library, and
 * 7-Zip through Encoder7Zip. Compression methods feed a ZipOutputStream that writes to a byte
 * array or file. Single-entry readers all go through unzip(InputStream, OutputStream), which reads
 * only the first entry. Multi-entry readers (unzipMultiplo, unrarMultiplo) return name-to-bytes
 * maps, recurse into nested .zip or .rar entries, and either rename or overwrite duplicate names.
 * Disk extraction checks each entry path with verificarDestino, and several methods close the
 * streams they are given.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.sevenzip.Encoder7Zip;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.sf.sevenzipjbinding.SevenZipException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class ArquivoCompress {
    /**
     * Charset name used by default when turning strings into bytes for zip entries and when
     * decoding unzipped bytes back into strings.
     */
    private static final String UTF_8 = "UTF-8";
    private static final Logger LOG = Logger.getLogger(ArquivoCompress.class);
    private static final int TAMANHO_BUFFER_1KB = 1024;
    private static final int TAMANHO_BUFFER_2KB = 2048;
    private static final int TAMANHO_BUFFER_4KB = 4096;
    private static final int TAMANHO_BUFFER_64KB = 64 * 1024;
    /**
     * Matches names ending in ".zip" in any letter case, for example "lote.ZiP". unzipMultiploAux
     * uses it to find nested archives, and isEntradaInvalida uses it to keep them even when they
     * fail the caller's name filter.
     */
    private static final String ZIP_REGEX = ".*\\.[zZ][iI][pP]";
    private static final String DESCOMPACTANDO_BZIP_2_FALHOU = "Descompactando(BZip2). Falhou!";
    private static final String DECODIFICANDO_BASE_64 = "Decodificando(Base64).....";
    private static final String DECODIFICANDO_BASE_64_OK = "Decodificando(Base64). OK!";

    private ArquivoCompress() {
        // Classe utilitaria, nao deve ser instanciada.
    }

    /**
    * Compacta os arquivos passados. Cada arquivo é compactado em uma entrada diferente no zip.
    * 
    * @param arqSaida - Nome zip a ser gerado
    * @param caminhoArq - String de caminho dos arquivos a serem compactados
    */
    public static void compactar(final String arqSaida, final String caminhoArq) {
        int cont;
        // Tamanho do buffer de leitura
        final byte[] dados = new byte[TAMANHO_BUFFER_2KB];

        // Declared outside the try so the finally block can close the most recently opened file if
        // copying fails. Each loop pass overwrites both references, so earlier files rely on the
        // close inside the loop.
        BufferedInputStream origem = null;
        FileInputStream streamDeEntrada = null;

        try {
            // Cria um arquivo zip onde serão colocados todos os arquivos
            try (FileOutputStream destino = new FileOutputStream(arqSaida);
                 // Encapsula o arquivo em um buffer para acelerar a gravacao
                 ZipOutputStream saida = new ZipOutputStream(new BufferedOutputStream(destino));) {
                // Encapsula o diretório especificado
                final File f = new File(caminhoArq);
                // The returned prefix is joined directly to each child name. It is used both to
                // open the file and as the zip entry name, so entries carry the directory path and
                // not just the bare file name.
                final String caminho = Arquivo.garantirBarraFim(caminhoArq);
                // Le o conteudo do diretorio e coloca em um array de String. Pega cada elemento
                // individualmente para ser compactado
                final String[] arquivos = f.list();
                // File.list returns null when the path is not a readable directory. In that case
                // the archive is closed with no entries.
                if (arquivos != null) {
                    // Only regular files at the top level are added; subdirectories are skipped
                    // and not walked.
                    for (int i = 0; i < arquivos.length; i++) {
                        final File arquivo = new File(caminho + arquivos[i]);
                        // Verifica se é um arquivo
                        if (arquivo.isFile()) {
                            LOG.debug("Compactando: " + arquivos[i]);
                            // Faz a leitura do arquivo no buffer a ser compactado
                            streamDeEntrada = new FileInputStream(arquivo);
                            origem = new BufferedInputStream(streamDeEntrada, TAMANHO_BUFFER_2KB);

                            // Cria uma entrada no zip contendo o arquivo que se deseja compactar
                            final ZipEntry entry = new ZipEntry(caminho + arquivos[i]);
                            // Grava a entrada no zip
                            saida.putNextEntry(entry);
                            // Grava no zip o arquivo em blocos do tamanho do buffer
                            while ((cont = origem.read(dados, 0, TAMANHO_BUFFER_2KB)) != -1) {
                                saida.write(dados, 0, cont);
                            }
                            // Fecha o arquivo de entrada
                            origem.close();
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // Every failure, I/O or otherwise, is logged and rethrown unchecked. The partly
            // written output file is left on disk.
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Safe close de BufferedInputStream
            IOUtils.closeQuietly(origem);
            // Safe close de InputStream
            IOUtils.closeQuietly(streamDeEntrada);
        }

    }

    /**
     * Compacta o file passado, utilizando o level informado.
     * 
     * @param file - Arquivo a ser compactado
     * @param level - Nivel de compactacao do conteudo
     * @throws IOException - Quando acontecer algum problema de I/O.
     * @see {@link ZipOutputStream#setLevel(int)} .
     */
    public static byte[] zip(final File file, final int level) throws IOException {
        // The entry name is the bare file name, so no parent directories are recorded in the
        // archive.
        final String entryName = file.getName();
        try (final FileInputStream fis = new FileInputStream(file)) {
            // The called overload closes fis in its own finally; the second close from
            // try-with-resources on a FileInputStream does nothing.
            return zip(fis, level, entryName);
        }
    }

    /**
     * Compacta o inputStream passado, utilizando o level informado.
     * 
     * @param is - InputStream do conteudo a ser compactado
     * @param level - Nivel de compactacao do conteudo
     * @param entryName - Nome da entrada. Ex: meuArquivo.txt
     * @throws IOException - Quando acontecer algum problema de I/O.
     * @see {@link ZipOutputStream#setLevel(int)} .
     */
    public static byte[] zip(final InputStream is, final int level, final String entryName) throws IOException {
        // 64KB is only the starting capacity; the array grows as the compressed data requires.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(TAMANHO_BUFFER_64KB);
        // The called overload closes baos as well, but closing a ByteArrayOutputStream has no
        // effect, so toByteArray still returns the full archive.
        zip(is, level, entryName, baos);

        return baos.toByteArray();
    }

    /**
     * Compacta o inputStream passado, utilizando o level informado, e direciona o output para o outputStream.
     * 
     * @param is - InputStream do conteudo a ser compactado
     * @param level - Nivel de compactacao do conteudo
     * @param entryName - Nome da entrada. Ex: meuArquivo.txt
     * @param os - OutputStream onde o conteudo compactado sera redirecionado
     * @throws IOException - Quando acontecer algum problema de I/O.
     * @see {@link ZipOutputStream#setLevel(int)} .
     */
    public static void zip(final InputStream is, final int level, final String entryName, final OutputStream os) throws IOException {
        try {
            try (ZipOutputStream zos = new ZipOutputStream(os)) {
                final ZipEntry zipEntry = new ZipEntry(entryName);
                zos.putNextEntry(zipEntry);
                // The level is set after putNextEntry but before any data is written, so this
                // entry's data is deflated at that level.
                zos.setLevel(level);
                final byte[] buffer = new byte[TAMANHO_BUFFER_4KB];
                int bytesRead;
                // Copies in 4KB chunks until read signals end of stream with -1. Each chunk goes
                // through the deflater at the chosen level.
                while ((bytesRead = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
            }
        } finally {
            // Both the caller's input and output streams are closed even on success, so the caller
            // cannot append anything to os afterwards. closeQuietly swallows any error from either
            // close.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Compacta o file passado, utilizando o level informado, e escrevendo em outro file.
     * @param in arquivo de entrada
     * @param level level
     * @param dest destino
     * @throws IOException ioe
     * @see {@link ArquivoCompress#zip(InputStream, int, String, OutputStream)} direcionando o output
     * para um novo FileOutputStream
     */
    public static void zip(final File in, final int level, final File dest) throws IOException {
        // The input and output streams opened on the next line are closed by the called zip
        // overload's finally block.
        Arquivo.garantirExistencia(dest);
        zip(new FileInputStream(in), level, in.getName(), new FileOutputStream(dest));
    }

    /**
     * Compacta o diretório, por meio dos DIRs e File do mesmo.
     * @param dir diretorio a ser compactado
     * @param level nivel de compactacao
     * @return byte[]
     * @throws IOException ioe
     */
    public static byte[] zipDir(final File dir, final int level) throws IOException {
        if (!dir.isDirectory()) {
            // Rejects anything that is not a directory before any buffer is allocated. A plain
            // file or a missing path fails here with IllegalArgumentException.
            throw new IllegalArgumentException("O parametro 'dir' nao eh um diretorio: " + dir.getAbsolutePath());
        }
        byte[] bs;
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream(TAMANHO_BUFFER_64KB);
                     final ZipOutputStream zos = new ZipOutputStream(baos);) {
            zos.setLevel(level);
            // Root and current directory start out equal, so addFile builds every entry name
            // relative to dir.
            addDir(zos, dir, dir);
            // Closing here writes the central directory before the bytes are read. The later close
            // from try-with-resources finds the stream already closed and does nothing.
            zos.close();
            bs = baos.toByteArray();
        }
        return bs;
    }

    /**
     * Serializes obj with Java serialization into a GZIP stream; unzipGzipToObject reverses it. A
     * non-serializable object fails with NotSerializableException. Closing objectOut closes the
     * whole chain and writes the gzip trailer, which must happen before toByteArray.
     */
    public static byte[] zipWithGzip(final Object obj) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
        final ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
        objectOut.writeObject(obj);
        objectOut.close();
        return baos.toByteArray();
    }
 
    /**
     * Produces a raw GZIP stream of the bytes with no entry structure. The buffer starts at the
     * input length only as a size hint.
     */
    public static byte[] withGzip(final byte[] bytes) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream(bytes.length);
        final GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(bytes);
        // The gzip trailer is written only on close, so the bytes must be read after this line and
        // not before.
        gzip.close();
        byte[] compressed = bos.toByteArray();
        bos.close();
        return compressed;
    }

    public static byte[] zip(final String string) {
        // Uses Deflater's best-compression level and a fixed entry name. The string is converted
        // with the UTF-8 default through the overloads below.
        return zip(string, Deflater.BEST_COMPRESSION, "arquivo.txt");
    }

    public static byte[] zip(final String string, final int level, final String entryName) {
        return zip(string, level, entryName, UTF_8);
    }

    /**
     * Converte a string para bytes utilizando a codificacao passada como parametro. Após, compacta-os.
     * @param string a ser compactada
     * @param level nivel de compactacao
     * @param entryName nome do arquivo de entrada: xxx.txt
     * @param encoding codificacao: Ex: UTF-8
     * @return byte[] compactado
     */
    public static byte[] zip(final String string, final int level, final String entryName, final String encoding) {
        try {
            // getBytes throws UnsupportedEncodingException for an unknown charset name, which is
            // rethrown unchecked below.
            return zip(string.getBytes(encoding), level, entryName);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Builds a one-entry archive in memory. The explicit close writes the entry trailer and
     * central directory before toByteArray reads the result.
     */
    public static byte[] zip(final byte[] bytes, final int level, final String entryName) {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
            final ZipOutputStream zos = new ZipOutputStream(baos);
            final ZipEntry zipEntry = new ZipEntry(entryName);
            zos.putNextEntry(zipEntry);
            zos.setLevel(level);
            zos.write(bytes);
            zos.close();
            return baos.toByteArray();
        } catch (final java.io.IOException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * Writes one entry per map key, in the map's iteration order. Values that are null, empty or
     * only whitespace are skipped, so their keys never appear in the archive.
     */
    public static byte[] zip(final Map<String, String> mes, final int level) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                zos.setLevel(level);
                final Iterator<String> iter = mes.keySet().iterator();
                while (iter.hasNext()) {
                    final String nomeArquivo = iter.next();
                    final String xmlString = mes.get(nomeArquivo);
                    if (StringUtils.isNotBlank(xmlString)) {
                        final byte[] bytes = xmlString.getBytes(UTF_8);
                        final ZipEntry zipEntry = new ZipEntry(nomeArquivo);
                        // putNextEntry closes the previous entry automatically, so no explicit
                        // closeEntry is needed between files.
                        zos.putNextEntry(zipEntry);
                        zos.write(bytes);
                    }
                }
                // Closed here so the central directory is in baos before toByteArray. The
                // try-with-resources close that follows then does nothing.
                zos.close();
                return baos.toByteArray();
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike zip(Map, int), there is no blank check here. A null value makes write throw
     * NullPointerException, which the catch wraps in a RuntimeException.
     */
    public static byte[] zipBinarios(final Map<String, byte[]> nfes, final int level) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                zos.setLevel(level);
                for (final Map.Entry<String, byte[]> entry : nfes.entrySet()) {
                    final ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    zos.putNextEntry(zipEntry);
                    zos.write(entry.getValue());
                }
                zos.close();
                return baos.toByteArray();
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Extracts every entry of a zip file on disk under diretorioDestino. One 2KB buffer is reused
     * for all entries.
     */
    public static void descompactar(final String arquivoZIP, final String diretorioDestino) {
        final byte[] buffer = new byte[TAMANHO_BUFFER_2KB];
        try (ZipFile zip = new ZipFile(arquivoZIP)) {
            final File diretorioDestinoFile = new File(diretorioDestino);
            Arquivo.garantirExistencia(diretorioDestinoFile, true);
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            LOG.info(String.format(
                    "arquivo ZIP %s possui %s entradas. Iniciando descompactacao.", zip.getName(), zip.size()));
            while (entries.hasMoreElements()) {
                final ZipEntry entrada = entries.nextElement();
                // Cria o arquivo descompactado
                final File destinoArquivo = verificarDestino(diretorioDestinoFile,
                        new File(diretorioDestino, entrada.getName()), entrada.getName());
                if (entrada.isDirectory()) {
                    destinoArquivo.mkdirs();
                } else {
                    // Cria o diretorio do arquivo descompactado
                    if (!destinoArquivo.getParentFile().exists()) {
                        destinoArquivo.getParentFile().mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(destinoArquivo)) {
                        try (InputStream is = zip.getInputStream(entrada)) {
                            // ZipFile.getInputStream returns null when the entry cannot be found
                            // in the file. That case is turned into a ZipException so the entry is
                            // not silently skipped.
                            if (is == null) {
                                final String msg = String.format("Erro ao ler a entrada do zip: %s", entrada.getName());
                                LOG.error(msg);
                                throw new ZipException(msg);
                            }
                            int bytesLidos = 0;
                            while ((bytesLidos = is.read(buffer)) > 0) {
                                os.write(buffer, 0, bytesLidos);
                            }
                        }
                    }
                }
            }
        } catch (final IOException e) {
            LOG.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns the input unchanged unless it starts with a fixed Base64 prefix; only such input is
     * decoded and BZip2-decompressed. Null or blank input throws DecompressBase64Exception.
     */
    public static String decompressBZip2(final String bzipInBase64) {
        String bzipInBase64Aux = bzipInBase64;
        if (StringUtils.isNotBlank(bzipInBase64Aux)) {
            if (bzipInBase64Aux.startsWith("QlpoO")) {
                LOG.debug("Xml compactado!");
                byte[] bz2Decoder = null;
                // If the text is not valid Base64, bz2Decoder stays null. Building the
                // ByteArrayInputStream then fails, and the catch reports the error as
                // DecompressBase64Exception.
                if (Base64.isBase64(bzipInBase64Aux.getBytes())) {
                    LOG.debug(DECODIFICANDO_BASE_64);
                    bz2Decoder = Base64.decodeBase64(bzipInBase64Aux.getBytes());
                    LOG.debug(DECODIFICANDO_BASE_64_OK);
                }
                try {
                    LOG.debug("Descompactando(BZip2).....");
                    final BufferedInputStream bufferInputStream = new BufferedInputStream(new UnicodeInputStream(
                            new ByteArrayInputStream(bz2Decoder), "UTF-16LE"));
                    // The BZip2 class is loaded by name at run time, so commons-compress must be
                    // on the runtime classpath. If it is missing, ClassNotFoundException is caught
                    // and wrapped like any other failure.
                    final Class<InputStream> cls = (Class<InputStream>) Class
                            .forName("org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream");
                    final InputStream zip2InputStream = cls.getConstructor(InputStream.class).newInstance(
                            bufferInputStream);
                    LOG.debug("Descompactando(BZip2). OK!");
                    // The decompressed text replaces the working copy, so the method returns the
                    // UTF-16LE decoding of the BZip2 payload.
                    bzipInBase64Aux = lerConteudoBZipString(zip2InputStream);
                } catch (final Exception e1) {
                    LOG.error(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
                    throw new DecompressBase64Exception(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
                }
            } else {
                LOG.debug("Xml nao compactado!");
            }
            return bzipInBase64Aux;
        } else {
            throw new DecompressBase64Exception("Xml Nulo!");
        }
    }

    private static String lerConteudoBZipString(final InputStream zip2InputStream) {
        try {
            LOG.debug("Lendo Conteudo(UTF-16LE).....");
            // Reads the whole stream into memory as UTF-16LE. The full decoded content is written
            // to the debug log.
            final String bzipInBase64 = IOUtils.toString(zip2InputStream, "UTF-16LE");
            LOG.debug(bzipInBase64);
            LOG.debug("Lendo Conteudo(UTF-16LE). OK!");
            return bzipInBase64;
        } catch (final IOException e) {
            final String message = "Lendo Conteudo(UTF-16LE). Falhou!";
            LOG.error(message, e);
            throw new DecompressBase64Exception(message, e);
        }
    }

    /**
     * Optional Base64 decoding, then GZip decompression with the commons-compress class loaded
     * reflectively. The result is read as text in the platform default charset. Any failure
     * becomes DecompressBase64Exception.
     */
    public static String decompressGZipOld(final byte[] bytes) {
        final byte[] gzipDecoder = decodeBase64ToByteArray(bytes);
        try {
            LOG.debug("Descompactando(GZip).....");
            final BufferedInputStream bufferInputStream = new BufferedInputStream(
                    new ByteArrayInputStream(gzipDecoder));
            @SuppressWarnings("unchecked")
            final Class<InputStream> cls = (Class<InputStream>) Class
                    .forName("org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream");
            final InputStream inputStream = cls.getConstructor(InputStream.class).newInstance(bufferInputStream);
            LOG.debug("Descompactando(GZip). OK!");
            return inputStreamToString(inputStream);
        } catch (final Exception e1) {
            LOG.error(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
            throw new DecompressBase64Exception(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
        }
    }

    private static byte[] decodeBase64ToByteArray(final byte[] bytes) {
        // Commons Codec treats input as Base64 only when every byte is a Base64 alphabet character
        // or whitespace. Raw gzip data starts with 0x1f 0x8b, which fails that test, so it passes
        // through unchanged.
        if (Base64.isBase64(bytes)) {
            LOG.debug(DECODIFICANDO_BASE_64);
            return Base64.decodeBase64(bytes);
        }
        return bytes;
    }

    private static String inputStreamToString(final InputStream inputStream) {
        try {
            LOG.debug("Lendo Conteudo.....");
            // Uses the JVM default charset, so the same bytes can decode differently depending on
            // platform settings.
            final String gzipString = IOUtils.toString(inputStream, Charset.defaultCharset());
            LOG.debug(gzipString);
            LOG.debug("Lendo Conteudo. OK!");
            return gzipString;
        } catch (final IOException e) {
            LOG.error("Lendo Conteudo(UTF-16LE). Falhou!", e);
            throw new DecompressBase64Exception("Lendo Conteudo. Falhou!", e);
        }
    }

    /**
     * Same flow as decompressGZipOld, but it uses the JDK GZIPInputStream and closes it. Input
     * without a gzip header fails in the constructor, and the error is wrapped as
     * DecompressBase64Exception.
     */
    public static String decompressGZip(final byte[] bytes) {
        final byte[] gzipDecoder = decodeBase64ToByteArray(bytes);
        try {
            try (GZIPInputStream inputStream = new GZIPInputStream(new BufferedInputStream(new ByteArrayInputStream(
                    gzipDecoder)))) {
                return inputStreamToString(inputStream);
            }
        } catch (final Exception e1) {
            LOG.error(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
            throw new DecompressBase64Exception(DESCOMPACTANDO_BZIP_2_FALHOU, e1);
        }
    }

    /**
     * Metodo Descompactar o arquivo passado como parametro.
     * 
     * @param nomeArquivoZipado Nome do arquivo a ser descompactado.
     * @return nome do arquivo descompactado.
     */
    public static String descompactar(final String nomeArquivoZipado) {
        String nomeArquivo = null;
        try {
            try (ZipFile zipFile = new ZipFile(nomeArquivoZipado)) {
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    // Entries are checked against ".", so a name that resolves outside the working
                    // directory throws ZipException. That exception is caught below and makes the
                    // method return null.
                    final File destinoEntrada = verificarDestino(new File("."), new File(entry.getName()), entry.getName());
                    if (entry.isDirectory()) {
                        LOG.error("Descompactando diretorio: " + entry.getName());
                        destinoEntrada.mkdir();
                        continue;
                    }
                    nomeArquivo = entry.getName();
                    LOG.debug("Descompactando arquivo:" + entry.getName());
                    destinoEntrada.getAbsoluteFile().getParentFile().mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destinoEntrada))) {
                        // copyInputStream closes both the entry stream and bos itself. The
                        // try-with-resources close that follows is a repeat close.
                        copyInputStream(zipFile.getInputStream(entry), bos);
                    }
                }
                return nomeArquivo;
            }
        } catch (final IOException ioe) {
            LOG.error("Erro ao descompactar:" + ioe);
        }

        return null;
    }

    /**
     * Copies all the input stream bytes to the output stream, using a 1KB buffer, and closes both streams.
     */
    private static void copyInputStream(final InputStream in, final OutputStream out) throws IOException {
        // Delegates to the public overload with a 1KB buffer.
        copyInputStream(in, out, TAMANHO_BUFFER_1KB);
    }

    /**
     * Copies all the input stream bytes to the output stream and closes both streams.
     */
    public static void copyInputStream(final InputStream in, final OutputStream out, final int bufferSize)
            throws IOException {
        try {
            // bufferSize must be positive. A negative size throws NegativeArraySizeException, and
            // a zero-length buffer makes read return 0 each time, so the loop never reaches -1.
            final byte[] buffer = new byte[bufferSize];
            int len;
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public static void unzipToDirectory(final File zipFile, final String diretorioDeDestino) throws IOException {
        final File destDir = new File(diretorioDeDestino);
        // mkdir creates only the last path level. File entries still get their full parent chain
        // created at extraction time.
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry = zipIn.getNextEntry();
            // iterates over entries in the zip file
            while (entry != null) {
                // The path is checked with verificarDestino before anything is written, so an
                // entry such as "../x" stops extraction with ZipException.
                final String filePath = verificarDestino(destDir, new File(diretorioDeDestino + File.separator
                        + entry.getName()), entry.getName()).getPath();
                if (!entry.isDirectory()) {
                    // if the entry is a file, extracts it
                    new File(filePath).getParentFile().mkdirs();
                    // Reading from zipIn stops at the end of the current entry. closeEntry and
                    // getNextEntry below then move on to the next entry.
                    extractFile(zipIn, filePath);
                } else {
                    // if the entry is a directory, make the directory
                    final File dir = new File(filePath);
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }

        }
    }

    /**
     * Compares canonical paths, which resolve "." and "..". The destination must equal the base or
     * start with the base plus a separator. For example, with base /tmp/out, the entry "../etc/x"
     * resolves to /tmp/etc/x and is rejected. The trailing separator also keeps /tmp/output/x from
     * passing as a child of /tmp/out.
     */
    private static File verificarDestino(final File base, final File destino, final String nomeEntrada) throws IOException {
        final String basePath = base.getCanonicalPath();
        // Avoids doubling the separator when the canonical base already ends with one, as a
        // filesystem root does.
        final String prefixo = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        final String destinoPath = destino.getCanonicalPath();
        if (!destinoPath.equals(basePath) && !destinoPath.startsWith(prefixo)) {
            throw new ZipException("Entrada fora do diretorio de destino: " + nomeEntrada);
        }
        return destino;
    }

    private static void extractFile(final ZipInputStream zipIn, final String filePath) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                filePath))) {
            final byte[] bytesIn = new byte[TAMANHO_BUFFER_2KB];
            int read = 0;
            // For a ZipInputStream, -1 marks the end of the current entry, not the end of the
            // archive.
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        }
    }

    public static void unzipToItself(final File zipFile) throws IOException {
        unzipToItself(zipFile, true);
    }

    /**
     * Replaces a zip file with the uncompressed bytes of its first entry. It decompresses into a
     * temp file first, so a failure before the delete leaves the original file intact. By default
     * the temp file sits next to the zip; with false it goes in the system temp directory.
     * File.createTempFile requires the zip's name to be at least three characters long.
     */
    public static void unzipToItself(final File zipFile, final boolean usarMesmoDiretorioComoTemp) throws IOException {
        final File tmp = File.createTempFile(zipFile.getName(), ".tmp",
                usarMesmoDiretorioComoTemp ? zipFile.getParentFile() : null);
        unzip(zipFile, tmp);
        FileUtils.deleteQuietly(zipFile);
        // The original is deleted first because FileUtils.moveFile refuses to overwrite an
        // existing destination.
        FileUtils.moveFile(tmp, zipFile);
    }

    public static void unzip(final File zipFile, final File destino) throws IOException {
        unzip(zipFile, destino, Boolean.TRUE);
    }

    public static void unzip(final File zipFile, final File destino, final boolean garantirExistenciaDestino)
            throws IOException {

        if (garantirExistenciaDestino) {
            Arquivo.garantirExistencia(destino);
        }

        try (FileInputStream input = new FileInputStream(zipFile); FileOutputStream os = new FileOutputStream(destino)) {
            unzip(input, os);
        }
        
    }

    /**
     * Only the first entry is read; any further entries are ignored. Both the caller's input and
     * output streams are closed in the finally block, even on success.
     */
    public static void unzip(final InputStream input, final OutputStream os) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(input)) {
            zis.getNextEntry();
            Arquivo.lerInputStream(zis, os);
        } finally {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(input);
        }

    }

    public static String unzipString(final InputStream input) throws IOException {
        return unzipString(input, UTF_8);
    }

    /**
     * Retorna uma String de acordo com o conteudo compactado no InputStream.
     * @param input InputStream com conteudo compactado.
     * @param charset charset UTF-8, ISO-8859-1...
     * @return String
     * @throws IOException ioe
     */
    public static String unzipString(final InputStream input, final String charset) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        unzip(input, baos);
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException,
        // after the data has already been unzipped.
        return new String(baos.toByteArray(), charset);
    }

    public static String unzipString(final byte[] bytes) {
        return unzipString(bytes, UTF_8);
    }

    public static String unzipString(final byte[] bytes, final String encoding) {
        try {
            // The name is kept but the exception is rethrown unchecked, so callers of the byte[]
            // overloads need not handle IOException.
            return new String(unzip(bytes), encoding);
        } catch (final UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static byte[] unzip(final byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
            return unzip(bais);
        } catch (final IOException e) {
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }

    /**
     * @param input InputStream compactado. (Nao precisa ser fechado apos invocar o metodo)
     * @return Arquivo descompactado.
     * @throws IOException ioexception
     */
    public static byte[] unzip(final InputStream input) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        unzip(input, baos);
        return baos.toByteArray();
    }

    public static Map<String, byte[]> unzipMultiplo(final File zipFile, final String regexNome) throws IOException {
        // Reads the whole archive into memory before processing it.
        return unzipMultiplo(Arquivo.toByteArray(zipFile), regexNome);
    }

    public static Map<String, byte[]> unzipMultiplo(final byte[] bytes, final String regexNome) throws IOException {
        return unzipMultiplo(new ByteArrayInputStream(bytes), regexNome);
    }

    /**
     * True only when unrarMultiplo yields at least one entry. Because that method logs failures
     * and returns what it collected, non-RAR input gives an empty map and so false. A valid RAR
     * whose entries all miss regexNome also gives false.
     */
    public static boolean isRar(final byte[] bytes, final String regexNome) {
        boolean result = false;
        try {
            final Map<String, byte[]> map = ArquivoCompress.unrarMultiplo(bytes, regexNome);
            result = map != null && map.size() > 0;
        } catch (final IOException e) {
            LOG.error(e.getMessage(), e);
            result = false;
        }
        return result;
    }
    
    public static boolean isRar5(final byte[] bytes) {
        // Takes the first 8 bytes and compares their hex form, ignoring case, with a fixed
        // signature. Arrays.copyOfRange pads with zero bytes when the input is shorter than 8.
        final byte[] version = Arrays.copyOfRange(bytes, 0, 8);
        return HashUtil.bytesToHex(version).equalsIgnoreCase("526172211A070100");
    }
    
    public static boolean isZip(final byte[] bytes) {
        final byte primeiroBitZip = 0x50;
        final byte segundoBitZip = 0x4b;
        final byte terceiroBitZip = 0x03;
        final byte quartoBitZip = 0x04;
        
        boolean isZip = false;
        // Checks for the four-byte local file header signature that starts most ZIP files. Arrays
        // shorter than 4 bytes return false, and a null array throws NullPointerException.
        if(bytes.length >= 4 && bytes[0] == primeiroBitZip && bytes[1] == segundoBitZip && bytes[2] == terceiroBitZip && bytes[3] == quartoBitZip) {
            isZip = true;
        }
        return isZip;
    }

    /**
     * Reverses zipWithGzip. The serialized class must be on the classpath, otherwise readObject
     * throws ClassNotFoundException.
     */
    public static Object unzipGzipToObject(final byte[] bytes) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                GZIPInputStream gzipIn = new GZIPInputStream(bais);
                ObjectInputStream objectIn = new ObjectInputStream(gzipIn);) {
            return objectIn.readObject();
        }
    }

    private static void addFile(final ZipOutputStream zos, final File baseDir, final File file) throws IOException {
        // Removes the base directory path plus one separator character from the file's absolute
        // path. For example, base /data/in and file /data/in/a/b.txt give the entry "a/b.txt".
        final String zipPath = file.getAbsolutePath().substring(baseDir.getAbsolutePath().length() + 1);
        zos.putNextEntry(new ZipEntry(zipPath));
        try (FileInputStream is = new FileInputStream(file)) {
            final byte[] buffer = new byte[TAMANHO_BUFFER_4KB];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                zos.write(buffer, 0, bytesRead);
            }
            zos.closeEntry();
        }

    }

    /**
     * Walks the tree depth-first and adds only regular files. Anything that is not a file is
     * treated as a directory. Empty directories produce no entry, and a null listing is skipped.
     */
    private static void addDir(final ZipOutputStream zos, final File baseDir, final File dir) throws IOException {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file.isFile()) {
                    addFile(zos, baseDir, file);
                } else {
                    addDir(zos, baseDir, file);
                }
            }
        }
    }

    public static void unzipFiles(final byte[] zipBytes, final File dest) throws IOException {
        // The array of extracted files returned by the stream overload is discarded here.
        unzipFiles(new ByteArrayInputStream(zipBytes), dest);
    }

    /**
     * Checks every entry path against dest before writing and creates directory entries. Each file
     * is read fully into memory before it is saved. The returned array lists extracted files in
     * archive order, and closing zis also closes is.
     */
    public static File[] unzipFiles(final InputStream is, final File dest) throws IOException {
        Arquivo.garantirExistencia(dest, true);
        final List<File> files = new ArrayList<File>();
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final File f = verificarDestino(dest, new File(dest, entry.getName()), entry.getName());
                if (entry.isDirectory()) {
                    Arquivo.garantirExistencia(f, true);
                } else {
                    final byte[] bytes = Arquivo.lerInputStream(zis);
                    Arquivo.salvarArquivoBinario(f, bytes);
                    files.add(f);
                }
                zis.closeEntry();
            }
            return files.toArray(new File[0]);
        }
    }

    public static File[] unzipFiles(final File zipFile, final File dest) throws IOException {
        if (!zipFile.isFile()) {
            throw new IllegalArgumentException("O parametro 'dir' nao eh um arquivo: " + zipFile.getAbsolutePath());
        }
        // The FileInputStream opened here is closed when the called overload closes its
        // ZipInputStream.
        return unzipFiles(new FileInputStream(zipFile), dest);
    }

    /**
     * @param bytes Bytes de conteúdo do arquivo rar
     * @param regexNome Pode ser nulo. Quando informado, serao gravados no mapa apenas as entradas que facam parte do regex
     * @return Map de descompactados como byte[].
     * @throws IOException ioe.
     */
    public static Map<String, byte[]> unrarMultiplo(final byte[] bytes, final String regexNome) throws IOException {
        final Map<String, byte[]> map = new HashMap<String, byte[]>();
        Archive arch = null;
        File arquivoTemp = null;
        try {
            String nomeArquivo = "";
            // cria arquivo temporario com o conteudo rar passado
            arquivoTemp = File.createTempFile("xmlTemp", ".tmp");
            try (FileOutputStream fos = new FileOutputStream(arquivoTemp)) {
                fos.write(bytes);
                fos.flush();
            }
            arch = new Archive(arquivoTemp);
            final List<FileHeader> files = arch.getFileHeaders();
            for (final FileHeader fh : files) {
                // Unicode file headers provide the wide-character name; otherwise the plain string
                // name is used.
                if (fh.isFileHeader() && fh.isUnicode()) {
                    nomeArquivo = fh.getFileNameW();
                } else {
                    nomeArquivo = fh.getFileNameString();
                }
                // A null regex keeps every entry. Names ending in .rar are always extracted, even
                // when they do not match, so their contents can still be filtered recursively.
                if (regexNome == null || nomeArquivo.matches(regexNome) || nomeArquivo.matches(".*\\.[rR][aA][rR]")) {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    arch.extractFile(fh, stream);
                    stream.close();
                    if (nomeArquivo.matches(".*\\.[rR][aA][rR]")) {
                        final Map<String, byte[]> mapAux = unrarMultiplo(stream.toByteArray(), regexNome);
                        for (final Map.Entry<String, byte[]> entryAux : mapAux.entrySet()) {
                            // Results from nested archives are put directly into the map, so a
                            // later entry with an existing name overwrites the earlier bytes and
                            // no suffix is added.
                            map.put(entryAux.getKey(), entryAux.getValue());
                        }
                    } else {
                        map.put(nomeArquivo, stream.toByteArray());
                    }
                }
            }
            return map;
        } catch (final Exception e) {
            LOG.error(e);
            return map;
        } finally {
            IOUtils.closeQuietly(arch);
            FileUtils.deleteQuietly(arquivoTemp);
        }
    }

    public static Map<String, byte[]> unzipMultiplo(final InputStream input, final String regexNome) throws IOException {
        // An empty charset makes the core overload try every charset in Arquivo.CHARSETS.
        return unzipMultiplo(input, regexNome, "", true);
    }

    public static Map<String, byte[]> unzipMultiplo(final InputStream input, final String regexNome,
            final String codificacao) throws IOException {
        return unzipMultiplo(input, regexNome, codificacao, true);
    }

    /**
     * Descompacta InputStream com entradas zip. Pode ser um possivel zip dentro de outro. Nesse caso, faz a recursividade para o
     * retorno. Metodo auxiliar ao {@link #unzipMultiplo(InputStream, String)}
     * @param input InputStream do arquivo zip.
     * @param regexNome regex para filtro.
     * @param codificacao codificacao utilizada para nomes de arquivo compactados. Exemplo: CP850.
     * @param fecharStream true para fechar o stream ao final do processamento.
     * @return map
     * @throws IOException ioe.
     * @see #unzipMultiplo(InputStream, String, String)
     */
    public static Map<String, byte[]> unzipMultiplo(final InputStream input, final String regexNome,
            final String codificacao, final boolean fecharStream) throws IOException {
        IllegalArgumentException ex = null;
        /* Se a codificacao for vazia, deve-se fazer o processamento com todas as codificacoes possiveis */
        Map<String, byte[]> descompressedFile = null;
        // For a blank charset, the whole input is buffered so that each attempt can read from byte
        // 0 again. The first charset that yields a non-empty map wins. If an attempt yields an
        // empty map and later ones throw, that empty map is returned and nothing is thrown. An
        // exception is rethrown only when no attempt produced a map at all.
        if (StringUtils.isBlank(codificacao)) {
            final byte[] file = IOUtils.toByteArray(input);

            for (final String charset : Arquivo.CHARSETS) {
                try {
                    LOG.info("Tentando charset [" + charset + "]");
                    descompressedFile = unzipMultiploAux(new ByteArrayInputStream(file), regexNome, charset, fecharStream);
                    if (descompressedFile != null && !descompressedFile.isEmpty()) {
                        LOG.info("Charset [" + charset + "] valido!. Retornando arquivos descompactados.");
                        break;
                    }
                } catch (final IllegalArgumentException e) {
                    LOG.warn("Possivelmente [" + charset + "] incorreto para o arquivo! Ira tentar outro charset. " + e.getMessage());
                    ex = e;
                }
            }
        } else {
            try {
                descompressedFile = unzipMultiploAux(input, regexNome, codificacao, fecharStream);
            } catch (final IllegalArgumentException e) {
                LOG.warn("Possivelmente charset [" + codificacao + "] nao compativel! " + e.getMessage());
                ex = e;
            }
        }

        // The input is closed after both branches when fecharStream is true. Nested calls pass
        // false so the outer archive stays readable.
        if (fecharStream) {
            IOUtils.closeQuietly(input);
        }

        if (descompressedFile == null && ex != null) {
            LOG.error("Nao foi possivel descompactar o arquivo.");
            throw ex;
        }

        return descompressedFile;
    }

    private static Map<String, byte[]> unzipMultiploAux(final InputStream input, final String regexNome,
            final String codificacao,
            final boolean fecharStream) throws IOException {
        ZipInputStream zis = null;
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException,
            // both subclasses of IllegalArgumentException. The caller therefore treats an unknown
            // charset name the same way as a wrong charset.
            zis = new ZipInputStream(input, Charset.forName(codificacao));
            final Map<String, byte[]> map = new HashMap<String, byte[]>();
            try {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (isEntradaInvalida(regexNome, entry)) {
                        continue;
                    }
                    if (entry.getName().matches(ZIP_REGEX)) {
                        // o zip interno nao pode fechar o stream externo, que ainda tem entradas a ler
                        final Map<String, byte[]> mapAux = unzipMultiplo(zis, regexNome, codificacao, false);
                        inserirEtradasDoMap(map, mapAux);
                    } else {
                        inserirEntradasDoZip(codificacao, zis, map, entry);
                    }
                }
                return map;
            } catch (final IOException e) {
                // An I/O error with nothing collected yet is rethrown. Once some entries have been
                // read, the partial map is returned with a warning instead.
                if (map.size() == 0) {
                    throw e;
                }
                LOG.warn("Nao pude processar todas as entradas do conteudo zip: " + e.getMessage(), e);
                return map;
            }
        } finally {
            if (fecharStream) {
                IOUtils.closeQuietly(zis);
            }
        }
    }

    private static void inserirEntradasDoZip(final String codificacao, final ZipInputStream zis,
            final Map<String, byte[]> map, final ZipEntry entry) throws IOException {
        String nome = entry.getName();
        int i = 1;
        // Duplicate names get a numeric suffix. For example, if "a.xml" already exists, the next
        // one becomes "a.xml-1", then "a.xml-2".
        while (map.containsKey(nome)) {
            nome = entry.getName() + '-' + i;
            i++;
        }
        map.put(nome,
                StringUtils.isBlank(codificacao) ?
                        Arquivo.lerInputStream(zis) : Arquivo.lerInputStreamUnicodeAware(zis, codificacao));
    }

    private static void inserirEtradasDoMap(final Map<String, byte[]> map, final Map<String, byte[]> mapAux) {
        for (final Map.Entry<String, byte[]> entryAux : mapAux.entrySet()) {
            String nome = entryAux.getKey();
            int i = 1;
            // Uses the same "-n" suffix rule as inserirEntradasDoZip, so nested results never
            // overwrite entries already in the map.
            while (map.containsKey(nome)) {
                nome = entryAux.getKey() + '-' + i;
                i++;
            }
            map.put(nome, entryAux.getValue());
        }
    }

    private static boolean isEntradaInvalida(final String regexNome, final ZipEntry entry) {
        // && binds tighter than ||, so every directory is invalid. Other entries are invalid only
        // when a regex is given and the name matches neither it nor ZIP_REGEX. With ".*\\.xml",
        // the entry "nota.txt" is skipped, while "lote.zip" is kept for recursion.
        return regexNome != null && !entry.getName().matches(regexNome) && !entry.getName().matches(ZIP_REGEX) ||
                entry.isDirectory();
    }

    public static Map<String, byte[]> decompress7Zip(final byte[] data, final String regexName, final boolean recursivo) {
        try {
            // Differs from decompress7ZipOrThrow only in the last flag passed to Encoder7Zip and
            // in rethrowing SevenZipException unchecked.
            return Encoder7Zip.decompress7Zip(data, regexName, recursivo, false);
        } catch (final SevenZipException e) {
            throw new RuntimeException(e);
        }
    }

    public static Map<String, byte[]> decompress7ZipOrThrow(final byte[] data, final String regexName, final boolean recursivo)
            throws SevenZipException {
        return Encoder7Zip.decompress7Zip(data, regexName, recursivo, true);
    }

    /**
     * Returns the first entry whose name ends in ".xml", matched case-sensitively, decoded as
     * UTF-8. If no such entry exists, it throws IOException. Closing zipInput also closes the
     * caller's input.
     */
    public static String lerXMLZipado(final InputStream input) throws IOException {
        final ZipInputStream zipInput = new ZipInputStream(input);
        byte[] buf = null;
        while (true) {
            final ZipEntry entry = zipInput.getNextEntry();
            if (entry == null) {
                break;
            } else if (entry.getName().endsWith(".xml")) {
                buf = Arquivo.lerZipEntry(zipInput);
                // Closed as soon as the XML entry is read; the close after the loop repeats it
                // harmlessly.
                zipInput.close();
                break;
            } else if (!entry.getName().endsWith(".xml")) {
                continue;
            }
        }
        zipInput.close();
        if (buf == null) {
            throw new IOException("Nao existe arquivo xml no conteudo zip, ou o conteudo eh invalido.");
        }
        return new String(buf, UTF_8);
    }
}
