/*
 * Static file-system helpers. They create files and directories on demand, move or rename files
 * without overwriting existing ones, and read or write text and bytes in a chosen charset. Others
 * load classpath resources, make temp files and directories, and clean up directory trees.
 * garantirExistencia is the common first step of most writers and movers. Three separate naming
 * schemes avoid clashes: getDestFile, garantirNaoConflito and renomearSeNecessario. The deprecated
 * compression members pass their arguments straight to ArquivoCompress. The instance members keep
 * state in nomeFiltro and QUANTIDADE_ARQUIVOS, so listarPorPagina only works after listar has run
 * on the same instance.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.exception.FileSizeException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.CharBuffer;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class Arquivo implements FilenameFilter
{
    /**
     * Package-visible table of charset names in a fixed order, with UTF-8 first.
     */
    static final String CHARSETS[] = { "UTF-8", "ISO-8859-1", "windows-1252", "US-ASCII", "windows-1250", "windows-1251", "windows-1253", "windows-1254", "windows-1257",
            "ISO-8859-2", "ISO-8859-4", "ISO-8859-5", "ISO-8859-7", "ISO-8859-9", "ISO-8859-13", "ISO-8859-15", "KOI8-R", "UTF-16", "UTF-16BE", "UTF-16LE" };

    /**
     * Resolves resources relative to this class's loader and names the logger. With a leading
     * slash, getResource and getResourceAsStream search from the classpath root, not from this
     * class's package.
     */
    private static final Class<Arquivo> LOADER_CLASS = Arquivo.class;
    private static final Logger log = Logger.getLogger(LOADER_CLASS);
    /**
     * A single Commons IO tracker shared by both trackFile overloads. It deletes a tracked file
     * once its marker object has been garbage-collected.
     */
    private static final FileCleaningTracker TRACKER = new FileCleaningTracker();

    /**
     * Name prefix checked by accept. While it is null, every name is accepted.
     */
    private String nomeFiltro;

    /**
     * The file is deleted after the marker becomes unreachable. The tracker's default strategy
     * applies, so a non-empty directory is not removed.
     */
    public static void trackFile(File file, Object marker)
    {
        TRACKER.track(file, marker);
    }

    /**
     * The File is its own marker, so deletion happens once the File object is collected. The FORCE
     * strategy also removes directories with their content, and deleteOnExit adds a second attempt
     * when the JVM exits.
     */
    public static void trackFile(File file)
    {
        file.deleteOnExit();
        TRACKER.track(file, file, FileDeleteStrategy.FORCE);
    }

    /**
     * findEmptyFoldersInDir adds children before their parent. Deleting in list order therefore
     * removes each child first, which lets the parent's delete succeed. The starting folder itself
     * is deleted when nothing below it holds a file.
     */
    public static void deleteEmptyFolders(File aStartingDir)
    {
        List<File> emptyFolders = new ArrayList<File>();
        findEmptyFoldersInDir(aStartingDir, emptyFolders);

        List<String> fileNames = new ArrayList<String>();
        for (File f : emptyFolders)
        {
            String s = f.getAbsolutePath();
            fileNames.add(s);
        }
        for (File f : emptyFolders)
        {
            // A folder that can't be deleted is passed over without a message; only successful
            // deletes are logged.
            boolean isDeleted = f.delete();
            if (isDeleted)
            {
                log.debug(f.getPath() + " deleted");
            }
        }
    }

    /**
     * A path that is not a listable directory makes listFiles return null, so nothing is collected
     * and nothing is deleted.
     */
    public static void deleteEmptyFolders(String folderName) throws FileNotFoundException
    {
        File aStartingDir = new File(folderName);
        deleteEmptyFolders(aStartingDir);
    }

    // Collects folders that contain no files, directly or in any subfolder
    private static boolean findEmptyFoldersInDir(File folder, List<File> emptyFolders)
    {
        boolean isEmpty = false;
        File[] filesAndDirs = folder.listFiles();

        // listFiles returns null for a path that is not a directory or on an I/O error. Returning
        // false then keeps every parent from counting as empty.
        if (filesAndDirs == null) {
            return false;
        }

        List<File> filesDirs = Arrays.asList(filesAndDirs);
        if (filesDirs.size() == 0)
        {
            isEmpty = true;
        }
        if (filesDirs.size() > 0)
        {
            boolean allDirsEmpty = true;
            boolean noFiles = true;
            for (File file : filesDirs)
            {
                // Anything that is not a regular file, a directory or a vanished entry, is
                // searched in turn, and its result decides allDirsEmpty.
                if (!file.isFile())
                {
                    boolean isEmptyChild = findEmptyFoldersInDir(file, emptyFolders);
                    if (!isEmptyChild)
                    {
                        allDirsEmpty = false;
                    }
                }
                if (file.isFile())
                {
                    noFiles = false;
                }
            }
            // Example: a/ holds an empty b/ and c/d.txt. b returns true and is added, c returns
            // false, so a is not empty and the list is [b].
            if (noFiles && allDirsEmpty)
            {
                isEmpty = true;
            }
        }
        if (isEmpty)
        {
            emptyFolders.add(folder);
        }
        return isEmpty;
    }

    /**
     * Ensures dirDest is a directory, then picks a free name there with getDestFile ("x.txt"
     * becomes "x-1.txt" when taken) and renames. There is no copy fallback, so when renameTo fails
     * a RuntimeException is thrown and the file stays where it was.
     */
    public static File mover(File file, File dirDest)
    {
        try
        {
            garantirExistencia(dirDest, true);
        }
        catch (IOException e)
        {
            // An IOException from garantirExistencia, such as a regular file already using the
            // directory's name, is rethrown unchecked.
            throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
        }

        File newFile = verificarNomeArquivo(file, dirDest);

        if (!file.renameTo(newFile))
        {
            throw new RuntimeException("Nao foi possivel mover o arquivo " + file.getAbsolutePath() + " para " + newFile.getAbsolutePath());
        }

        return newFile;
    }

    /**
     * With createDirectory true the whole directory chain is made. With false, missing parents are
     * made, then an empty file. A path that exists with the requested kind is left as it is,
     * content included. A path that exists with the other kind throws IOException.
     */
    public static void garantirExistencia(File arquivo, boolean createDirectory) throws IOException
    {
        Args.notNull(arquivo, "O arquivo");

        if (!arquivo.exists())
        {
            if (createDirectory)
                arquivo.mkdirs();
            else
            {
                // getParentFile is null for a bare name such as "a.txt", which createNewFile then
                // creates in the working directory.
                if (arquivo.getParentFile() != null && !arquivo.getParentFile().isDirectory())
                {
                    arquivo.getParentFile().mkdirs();
                }
                arquivo.createNewFile();
            }
        }
        else
        {
            if (createDirectory && arquivo.isFile())
            {
                throw new IOException("Existe um arquivo com o nome do diretorio cuja criacao foi solicitada: " + arquivo.getAbsolutePath());
            }
            else if (!createDirectory && arquivo.isDirectory())
            {
                throw new IOException("Existe uma pasta com o nome do arquivo cuja criacao foi solicitada.");
            }
        }
    }

    /**
     * Returns the first free name in dirDest for the source's name, using the getDestFile scheme.
     * Nothing is created, and the source is not touched.
     */
    public static File verificarNomeArquivo(File fileOrigem, File dirDest)
    {
        String nome = fileOrigem.getName();

        File newFile = new File(dirDest, nome);

        newFile = getDestFile(newFile, dirDest, nome);

        return newFile;
    }

    /**
     * The backup keeps the parent folder and appends "_bak" plus a yyyyMMdd'T'HH-mm-ss timestamp.
     * If that name is taken, "_1", "_2" and so on follow. The first pass uses an empty sufix2 and
     * only then sets it to "_1". Returns the result of renameTo.
     */
    public static boolean moverDiretorioBackup(File dir)
    {
        String sufix = "_bak" + Data.formatar(new Date(), "yyyyMMdd'T'HH-mm-ss");
        String sufix2 = "";
        int i = 1;

        File bakDir;
        do
        {
            bakDir = new File(dir.getParentFile(), dir.getName() + sufix + sufix2);
            sufix2 = "_" + (i++);
        }
        while (bakDir.exists());

        return dir.renameTo(bakDir);
    }

    public static void moverArquivo(String origem, String destino) throws IOException
    {
        File file = new File(origem);
        File filedest = new File(destino);
        moverArquivo(file, filedest);
    }

    /**
     * Creates the destination's parent folder first. If the rename fails and the source is a
     * regular file, its bytes are written to filedest, replacing any content there, and the source
     * is then removed. A directory that can't be renamed is left in place and nothing is thrown.
     */
    public static void moverArquivo(File file, File filedest) throws IOException
    {
        garantirExistencia(filedest.getParentFile(), true);

        // Falls back to copy and delete when rename is not possible
        if (!file.renameTo(filedest))
        {
            if (file.isFile())
            {
                OutputStream os = null;
                FileInputStream input = null;
                try
                {
                    os = new FileOutputStream(filedest);
                    input = new FileInputStream(file);
                    // The buffer is sized from the file length at this moment. IOUtils.read keeps
                    // reading until the buffer is full or the stream ends.
                    byte arquivoTemp[] = new byte[(int) file.length()];
                    IOUtils.read(input, arquivoTemp);
                    os.write(arquivoTemp);
                    os.flush();
                    // The input is closed before Files.delete so that this stream no longer holds
                    // the file while it is removed. The later closeQuietly calls tolerate the
                    // second close.
                    input.close();
                    Files.delete(file.toPath());
                }
                finally
                {
                    IOUtils.closeQuietly(os);
                    IOUtils.closeQuietly(input);
                }
            }
        }
    }

    /**
     * This and the other deprecated members below only pass their arguments to ArquivoCompress
     * unchanged.
     */
    @Deprecated
    public static void descompactar(String arquivoZIP, String diretorioDestino)
    {
        ArquivoCompress.descompactar(arquivoZIP, diretorioDestino);
    }

    @Deprecated
    public static String decompressBZip2(String bzipInBase64) throws DecompressBase64Exception
    {
        return ArquivoCompress.decompressBZip2(bzipInBase64);
    }

    public static String decompressGZip(byte[] bytes)
    {
        return ArquivoCompress.decompressGZip(bytes);
    }

    /**
     * Works together with esvaziarDiretorio, which calls back here for each subfolder, so a whole
     * tree is removed depth-first. Returns false with a warning when the folder could not be
     * emptied, including when it does not exist. Otherwise returns the result of the final delete.
     */
    public static boolean apagarDiretorio(File caminhoDiretorio)
    {
        if (!esvaziarDiretorio(caminhoDiretorio))
        {
            log.warn("Nao foi possivel esvaziar o diretorio: " + caminhoDiretorio.getAbsolutePath());
            return false;
        }
        return caminhoDiretorio.delete();
    }

    /**
     * A regular file throws IllegalArgumentException, and a missing path returns false. A file
     * that can't be deleted is only logged and the loop goes on, but the first subfolder that
     * can't be removed stops the loop with false.
     */
    public static boolean esvaziarDiretorio(File caminhoDiretorio)
    {
        if (caminhoDiretorio.isDirectory() == false)
        {
            if (caminhoDiretorio.isFile())
            {
                throw new IllegalArgumentException("O parametro especificado aponta para um arquivo, e nao para um diretorio.");
            }
            else
            {
                log.warn("O diretorio nao existe para que seja apagado: " + caminhoDiretorio.getAbsolutePath());
                return false;
            }
        }
        File oldFiles[] = caminhoDiretorio.listFiles();
        // A null listing, caused by an I/O error, counts as already empty.
        if (oldFiles == null) {
            return true;
        }

        for (int i = 0; i < oldFiles.length; i++)
        {
            if (oldFiles[i].isFile())
            {
                if (oldFiles[i].delete() == false)
                {
                    log.warn("Nao foi possivel apagar o arquivo: " + oldFiles[i].getAbsolutePath());
                }
            }
            else if (!apagarDiretorio(oldFiles[i]))
            {
                log.warn("Nao foi possivel apagar o subdiretorio: " + oldFiles[i].getAbsolutePath());
                return false;
            }
        }
        // The result comes from listing the folder again. Example: a locked a.txt and a removable
        // sub/ give a warning for a.txt, sub/ is deleted, and the new listing still finds a.txt,
        // so the result is false.
        return caminhoDiretorio.listFiles().length == 0;
    }

    /**
     * Reads all remaining bytes through a UnicodeInputStream built with the given default
     * encoding. The caller's stream is not closed here.
     */
    public static byte[] lerInputStreamUnicodeAware(InputStream in, String codificacaoPadrao) throws IOException
    {
        return lerInputStream(new UnicodeInputStream(in, codificacaoPadrao));
    }

    public static byte[] lerInputStream(InputStream in) throws IOException
    {
        return IOUtils.toByteArray(in);
    }

    public static String lerBytesUnicodeAware(byte[] bytes) throws IOException
    {
        return lerBytesUnicodeAware(bytes, "UTF-8");
    }

    /**
     * getEncoding is queried only after every byte has been read through the UnicodeInputStream,
     * and that encoding decodes the bytes.
     */
    public static String lerBytesUnicodeAware(byte[] bytes, String codificacaoPadrao) throws IOException
    {
        InputStream in = null;

        try
        {
            in = new UnicodeInputStream(new ByteArrayInputStream(bytes), codificacaoPadrao);
            return new String(IOUtils.toByteArray(in), ((UnicodeInputStream) in).getEncoding());
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns 0 or less. Both streams are always closed, so
     * the caller can't go on writing to os.
     */
    public static void lerInputStream(InputStream in, OutputStream os) throws IOException
    {
        try
        {
            byte b[] = new byte[2048];

            int bytesRead = -1;
            while ((bytesRead = in.read(b)) > 0)
                os.write(b, 0, bytesRead);
        }
        finally
        {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Decodes with the platform default charset and rebuilds the text line by line with the system
     * separator. Example: "a\r\nb" on a system whose separator is "\n" gives "a\nb\n", with a
     * trailing separator even though the file had none.
     */
    public static String getConteudos(File aFile)
    {
        return getConteudos(aFile, null, true);
    }

    /**
     * A non-null charset reads through UnicodeReader, null uses the platform default. With
     * systemLineSeparator false the characters are returned exactly as decoded. Any IOException is
     * logged and the text gathered so far is returned, so a missing file yields "".
     */
    public static String getConteudos(File aFile, String charset, boolean systemLineSeparator)
    {
        StringBuilder contents = new StringBuilder();
        BufferedReader input = null;
        Reader reader = null;

        try
        {
            try (FileInputStream fileInput = new FileInputStream(aFile))
            {
                reader = instantiateReader(charset, fileInput);

                if (systemLineSeparator)
                {
                    input = new BufferedReader(reader);
                    readLines(contents, input);
                }
                else
                {
                    // Returning from inside try-with-resources still closes the stream, and the
                    // outer finally closes the reader as well.
                    return readFile(reader, aFile.length());
                }
            }
        }
        catch (IOException ex)
        {
            log.error(ex.getMessage(), ex);
        }
        finally
        {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(reader);
        }

        return contents.toString();
    }

    /**
     * readLine drops "\n", "\r\n" or "\r", and the system separator is appended after every line,
     * so mixed line endings come out uniform.
     */
    private static void readLines(StringBuilder contents, BufferedReader input) throws IOException
    {
        String line = null;
        while ((line = input.readLine()) != null)
        {
            contents.append(line);
            contents.append(System.getProperty("line.separator"));
        }
    }

    /**
     * The buffer is sized by the byte count, which is at least the number of characters for UTF-8
     * and single-byte charsets. IOUtils.read reports how many were filled, and only those are
     * kept. Example: a 10-byte UTF-8 text holding two 2-byte characters gives 8 chars.
     */
    private static String readFile(Reader reader, long length) throws IOException
    {
        if (length > Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException("O tamanho do arquivo excede o limite maximo de " + Integer.MAX_VALUE + " bytes");
        }

        char[] chars = new char[(int)length];
        int lidos = IOUtils.read(reader, chars);

        return new String(chars, 0, lidos);
    }

    public static String getConteudos(byte[] aByte)
    {
        return getConteudos(aByte, null, true);
    }

    /**
     * Same behaviour as the File variant but reads from the array. Errors from reading or closing
     * are logged rather than thrown.
     */
    public static String getConteudos(byte[] aByte, String charset, boolean systemLineSeparator)
    {
        StringBuilder contents = new StringBuilder();
        BufferedReader input = null;
        Reader reader = null;

        try
        {
            try (ByteArrayInputStream fileInput = new ByteArrayInputStream(aByte))
            {
                reader = instantiateReader(charset, fileInput);

                if (systemLineSeparator)
                {
                    input = new BufferedReader(reader);
                    readLines(contents, input);
                }
                else
                {
                    return readFile(reader, aByte.length);
                }
            }
        }
        catch (IOException ex)
        {
            log.error(ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (input != null)
                {
                    input.close();
                }
                if (reader != null)
                {
                    reader.close();
                }
            }
            catch (IOException ex)
            {
                log.error(ex.getMessage(), ex);
            }
        }

        return contents.toString();
    }

    /**
     * A null charset falls back to the platform default charset of InputStreamReader.
     */
    private static Reader instantiateReader(String charset, InputStream fileInput)
    {
        Reader reader;
        if (charset != null)
        {
            reader = new UnicodeReader(fileInput, charset);
        }
        else
        {
            reader = new InputStreamReader(fileInput);
        }

        return reader;
    }

    /**
     * Reads every byte, then decodes. An unknown charset name raises UnsupportedEncodingException,
     * and the stream is left open.
     */
    public static String getConteudos(InputStream is, String charset) throws UnsupportedEncodingException, IOException
    {
        return new String(lerInputStream(is), charset);
    }

    public static String getConteudos(Reader reader) throws IOException {
        return IOUtils.toString(reader);
    }

    public static String getConteudosFromJar(File arquivoJar) throws FileNotFoundException
    {
        return getConteudosFromJar(arquivoJar.getAbsolutePath());
    }

    // Expects a path of the form "<jar>!/<entry>"
    public static String getConteudosFromJar(String caminhoAbsoluto) throws FileNotFoundException
    {
        // The jar path is everything before the first "!", and the entry is everything after the
        // first "!/". A path without "!/" throws ArrayIndexOutOfBoundsException.
        String jar = caminhoAbsoluto.split("!")[0];
        String diretorioArquivo = caminhoAbsoluto.split("!/")[1];

        log.debug(String.format("iniciando busca por arquivo %s no jar %s", jar, diretorioArquivo));
        StringBuilder s = new StringBuilder();

        try (FileInputStream fis = new FileInputStream(jar); ZipInputStream zis = new ZipInputStream(fis))
        {
            byte[] buffer = new byte[1024];
            int read;
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null)
            {
                // Every entry whose name matches exactly is appended, decoded with the platform
                // default charset. No match gives "", and an I/O error is logged and returns
                // whatever was collected.
                if (ze.getName().equals(diretorioArquivo))
                {
                    log.info(ze.getName());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((read = zis.read(buffer, 0, buffer.length)) >= 0)
                    {
                        bos.write(buffer, 0, read);
                    }
                    s.append(new String(bos.toByteArray()));
                }
            }
            IOUtils.closeQuietly(fis);
        }
        catch (IOException e)
        {
            log.error("", e);
        }
        return s.toString();
    }

    /**
     * The file must already exist as a writable regular file, otherwise an exception is thrown
     * before anything is written. FileWriter replaces the whole content and uses the platform
     * default charset.
     */
    public static void setConteudos(File aFile, String aContents) throws FileNotFoundException, IOException
    {
        if (aFile == null)
        {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!aFile.exists())
        {
            throw new FileNotFoundException("File does not exist: " + aFile);
        }
        if (!aFile.isFile())
        {
            throw new IllegalArgumentException("Should not be a directory: " + aFile);
        }
        if (!aFile.canWrite())
        {
            throw new IllegalArgumentException("File cannot be written: " + aFile);
        }

        Writer output = null;
        try
        {
            output = new BufferedWriter(new FileWriter(aFile));
            output.write(aContents);
        }
        finally
        {
            if (output != null)
            {
                output.close();
            }
        }
    }

    /**
     * The limit in megabytes is read from the "tamanhoLimiteArquivo" property of the "config"
     * configuration. A value Long.parseLong can't parse, null included, throws
     * NumberFormatException.
     */
    public static void validaTamanhoLimite(File arquivo) throws FileSizeException
    {
        final String tamanhoLimite = ConfigPool.getConfig("config").getProperty("tamanhoLimiteArquivo");
        validaTamanhoLimite(arquivo, Long.parseLong(tamanhoLimite));
    }

    /**
     * File.length is 0 both for a missing file and for an empty one, so both are rejected with the
     * same message.
     */
    public static void validaTamanhoLimite(File arquivo, long tamanhoLimiteMB) throws FileSizeException
    {
        final long tamanho = arquivo.length();

        if (tamanho == 0)
        {
            throw new FileSizeException("O arquivo " + arquivo.getName() + " \u00e9 inexistente ou est\u00e1 vazio.");
        }

        // Megabytes here are whole multiples of 1,024,000 bytes, rounded down. With a limit of 4,
        // 5,000,000 bytes gives 4 and passes, while 5,120,000 bytes gives 5 and is rejected.
        int tamanhoMB = (int)(tamanho / 1024000);

        if (tamanhoMB > tamanhoLimiteMB)
        {
            throw new FileSizeException("O arquivo ultrapassou o tamanho m\u00e1ximo de " + tamanhoLimiteMB + "MB estabelecido. Tamanho do arquivo: " + tamanhoMB + "MB");
        }
    }

    /**
     * Returns null for a null argument or anything that is not a regular file. Commons IO rounds
     * down to whole units, so 1,500,000 bytes shows as "1 MB".
     */
    public static String getTamanhoArquivoFormatado(File arquivo)
    {
        if (arquivo == null || !arquivo.isFile())
            return null;

        return FileUtils.byteCountToDisplaySize(arquivo.length());
    }

    /**
     * Creates missing parent folders and the file, then replaces its content. A directory at that
     * path throws IOException from garantirExistencia.
     */
    public static void salvarArquivoBinario(File arquivo, byte[] content) throws IOException
    {
        garantirExistencia(arquivo);

        FileOutputStream fos = new FileOutputStream(arquivo);
        try
        {
            fos.write(content);
        }
        finally
        {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * File mode of garantirExistencia; returns the argument so calls can be chained.
     */
    public static File garantirExistencia(File arquivo) throws IOException
    {
        garantirExistencia(arquivo, false);
        return arquivo;
    }

    public static File salvarCaminhoRelativoTmp(String caminhoRelativo) throws IOException
    {
        return salvarCaminhoRelativoTmp(caminhoRelativo, null);
    }

    /**
     * Order: the folder is ensured first, then the resource is looked up, and only then is the
     * temp file created. A missing resource therefore throws FileNotFoundException before any temp
     * file exists. A null dir uses the default temp folder.
     */
    public static File salvarCaminhoRelativoTmp(String caminhoRelativo, File dir) throws IOException
    {
        if (dir != null) {
            garantirExistencia(dir, true);
        }

        InputStream is = getInputStreamRelativoClasspath(caminhoRelativo);
        File f = File.createTempFile("prefix", ".ext", dir);
        salvarArquivoBinario(f, is);
        return f;
    }

    public static InputStream getInputStreamRelativoClasspath(String caminhoRelativo) throws FileNotFoundException
    {
        // The added leading slash makes Class.getResourceAsStream search from the classpath root;
        // a null stream becomes FileNotFoundException.
        InputStream is = LOADER_CLASS.getResourceAsStream(garantirBarraInicio(caminhoRelativo));

        if (is == null)
            throw new FileNotFoundException("O caminho especificado nao aponta para um arquivo existente relativo a raiz do classpath: " + caminhoRelativo);

        return is;
    }

    /**
     * The input stream is closed after the copy, whether it succeeds or fails, so callers must not
     * reuse it.
     */
    public static void salvarArquivoBinario(File arquivo, InputStream is) throws IOException
    {
        garantirExistencia(arquivo);
        FileOutputStream fos = new FileOutputStream(arquivo);

        try
        {
            IOUtils.copy(is, fos);
        }
        finally
        {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * A path starting with "/" or "\", or with ":" after its first character (such as "C:\x"), is
     * returned as it is. Otherwise the prefix is "\" when the path has a backslash after index 0,
     * else "/". Example: "conf/a.xml" becomes "/conf/a.xml", and "" becomes "/".
     */
    public static String garantirBarraInicio(String path)
    {
        if (!(path.startsWith("/") || path.startsWith("\\") || path.indexOf(":") > 0))
        {
            path = (path.indexOf("\\") > 0 ? "\\" : "/") + path;
        }
        return path;
    }

    public static void salvarArquivo(File file, String conteudo) throws IOException
    {
        salvarArquivo(file, conteudo, "UTF-8");
    }

    public static void appendText(File arquivo, String conteudo) throws IOException
    {
        Arquivo.garantirExistencia(arquivo);

        // Creates the file if needed and appends bytes encoded in the platform default charset.
        Files.write(arquivo.toPath(), conteudo.getBytes(), StandardOpenOption.APPEND);
    }

    public static void salvarArquivo(File file, String conteudo, String charset) throws IOException
    {
        salvarArquivo(file, null, conteudo, charset);
    }

    /**
     * When tmpFile is given, the content is written there in full and the file is only then moved
     * onto destFile, so destFile is not touched while writing is in progress. Without it, destFile
     * is truncated and written directly.
     */
    public static void salvarArquivo(File destFile, File tmpFile, String conteudo, String charset) throws IOException
    {
        File file;
        if (tmpFile != null)
        {
            file = tmpFile;
        }
        else
        {
            file = destFile;
        }

        garantirExistencia(file);

        FileOutputStream out = null;
        Writer write = null;

        try
        {
            out = new FileOutputStream(file);
            write = new OutputStreamWriter(out, charset);
            write.write(conteudo);
            write.flush();

            if (tmpFile != null)
            {
                // The writer is closed before the move so the file is no longer held open when it
                // is renamed or copied.
                write.close();
                moverArquivo(file, destFile);
            }
        }
        finally
        {
            IOUtils.closeQuietly(write);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Creates fdest's folder, keeps fdest's name but moves to "-N" when it is taken ("out/a.xml"
     * becomes "out/a-1.xml"), and returns the path actually used. If the rename fails, the bytes
     * are copied and the original is deleted.
     */
    public static File renomear(File forigem, File fdest) throws IOException
    {
        File dirDest = fdest.getParentFile();

        garantirExistencia(dirDest, true);

        String nome = fdest.getName();

        fdest = getDestFile(fdest, dirDest, nome);

        log.debug("Movendo  '" + forigem.getAbsolutePath() + "' para '" + fdest.getAbsolutePath());

        if (!forigem.renameTo(fdest))
        {
            // The doubled single quotes in MessageFormat print as literal quotes.
            log.debug(MessageFormat.format("Nao consegui ''{0}'' para ''{1}. Vou fazer copia e apagar o original.", forigem.getAbsolutePath(), fdest.getAbsolutePath()));

            copiarArquivoBinario(forigem, fdest);
            forigem.delete();
        }

        return fdest;
    }

    // Appends "-N" before the extension until a free name is found (at most 99 attempts); throws
    // when none is free, so no existing file is overwritten
    private static File getDestFile(File fdest, File dirDest, String nome)
    {
        int i = 1;
        while (fdest.exists() && i < 100)
        {
            // The number goes before the last dot, and each attempt starts again from the original
            // nome, so numbers never pile up. Examples: "nota.tar.gz" becomes "nota.tar-1.gz",
            // "nota" becomes "nota-1", and ".cfg" becomes "-1.cfg". With a.txt and a-1.txt present
            // the result is a-2.txt.
            int lastDot = nome.lastIndexOf('.');
            StringBuilder sb = new StringBuilder(nome.length() + 3);
            if (lastDot >= 0)
                sb.append(nome, 0, lastDot).append('-').append(i).append(nome.substring(lastDot));
            else
                sb.append(nome).append('-').append(i);

            fdest = new File(dirDest, sb.toString());
            i++;

        }
        if (fdest.exists())
            throw new IllegalStateException("Nenhum nome livre para " + nome + " em " + dirDest.getAbsolutePath());
        return fdest;
    }

    /**
     * The destination is created when missing and overwritten. salvarArquivoBinario already closes
     * fis, and the closeQuietly here only covers a failure before that.
     */
    public static void copiarArquivoBinario(File origem, File destino) throws IOException
    {
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(origem);
            salvarArquivoBinario(destino, fis);
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

    public static String lerResourceRelativoClasspathString(String caminhoRelativo) throws IOException
    {
        return lerResourceRelativoClasspathString(caminhoRelativo, "UTF-8");
    }

    public static String lerResourceRelativoClasspathString(String caminhoRelativo, String codificacao) throws IOException
    {
        return new String(lerResourceRelativoClasspath(caminhoRelativo), codificacao);
    }

    /**
     * Reads the whole resource into memory; try-with-resources closes the stream.
     */
    public static byte[] lerResourceRelativoClasspath(String caminhoRelativo) throws IOException
    {
        try (InputStream is = getInputStreamRelativoClasspath(caminhoRelativo))
        {
            return lerInputStream(is);
        }
    }

    public static void copiarArquivo(File origem, File destino) throws IOException
    {
        copiarArquivo(origem, destino, "UTF-8");
    }

    /**
     * The copy is text-based, not byte for byte. The source is decoded with charset, its line
     * endings become the system separator with a trailing one added, and the result is written
     * back in the same charset. A read error is logged by getConteudos and results in an empty
     * destination.
     */
    public static void copiarArquivo(File origem, File destino, String charset) throws IOException
    {
        if (!origem.isFile())
        {
            throw new IllegalArgumentException("O arquivo de origem nao existe para ser copiado: " + origem);
        }
        garantirExistencia(destino);
        salvarArquivo(destino, getConteudos(origem, charset), charset);
    }

    public static String getConteudos(File aFile, String charset)
    {
        return getConteudos(aFile, charset, true);
    }

    /**
     * Both arguments must be existing directories. Otherwise an error is logged and false is
     * returned without copying anything.
     */
    public static boolean copiarArquivos(File origem, File destino, List<String> listaDeExcecoes, CopyOption... opcaoDeTratamento)
    {
        if (origem != null && destino != null)
        {
            if (origem.isDirectory() && destino.isDirectory())
            {
                return copiarArquivos(origem.getAbsolutePath(), destino.getAbsolutePath(), listaDeExcecoes, opcaoDeTratamento);
            }
            log.error("Um dos par\u00e2metros informados n\u00e3o \u00e9 um diret\u00f3rio! [ORIGEM: " + origem.getAbsolutePath() + "] [DESTINO: " + destino.getAbsolutePath() + "]");
        }
        else
        {
            log.error("Origem ou destino est\u00e1 nula para c\u00f3pia de arquivos! [ORIGEM: " + origem + "] [DESTINO: " + destino + "]");
        }
        return false;
    }

    /**
     * Only direct children are copied. A subfolder is copied as an empty folder, and names in
     * listaDeExcecoes are matched exactly. origem must be a listable directory, since a null
     * listing is iterated.
     */
    public static boolean copiarArquivos(String origem, String destino, List<String> listaDeExcecoes, CopyOption... opcaoDeTratamento)
    {
        listaDeExcecoes = listaDeExcecoes == null ? new ArrayList<>() : listaDeExcecoes;
        try
        {
            File fOrigem = new File(origem), fDestino = new File(destino);
            for (File arquivo : fOrigem.listFiles())
            {
                if (!listaDeExcecoes.contains(arquivo.getName()))
                {
                    try
                    {
                        // Without REPLACE_EXISTING, a name already at the destination throws
                        // FileAlreadyExistsException, which is skipped. Any other IOException ends
                        // the loop with false, and files already copied stay.
                        Files.copy(Paths.get(arquivo.toURI()), Paths.get(new File(
                                fDestino.getAbsolutePath() + System.getProperty("file.separator") + arquivo.getName()).toURI()), opcaoDeTratamento);
                    }
                    catch (FileAlreadyExistsException e)
                    {
                    }
                }
            }
            return true;
        }
        catch (IOException e)
        {
            log.error("Exce\u00e7\u00e3o ao copiar os arquivos do diret\u00f3rio [" + origem + "] para o diret\u00f3rio [" + destino + "]", e);
            return false;
        }
    }

    /**
     * File mode of garantirExistencia with IOExceptions, such as a folder already at the path,
     * swallowed, so the file may still be missing afterwards.
     */
    public static void garantirExistenciaQuietly(File arquivo)
    {
        try
        {
            garantirExistencia(arquivo, false);
        }
        catch (IOException e)
        {
        }
    }

    public static boolean isNaoExisteArquivo(String path)
    {
        return !isExisteArquivo(path);
    }

    public static boolean isExisteArquivo(String path)
    {
        return new File(path).exists();
    }

    public static byte[] toByteArray(String caminhoArquivo) throws FileNotFoundException, IOException
    {
        return toByteArray(new File(caminhoArquivo));
    }

    public static byte[] toByteArray(File file) throws FileNotFoundException, IOException
    {
        // The array is sized from the length at call time, so bytes added while reading are not
        // included. A missing file throws FileNotFoundException when the stream opens.
        byte b[] = new byte[(int) file.length()];
        FileInputStream fis = null;

        try
        {
            fis = new FileInputStream(file);
            IOUtils.read(fis, b);
            return b;
        }
        finally
        {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Appends "\" when the path already holds a backslash, otherwise "/"; a path already ending in
     * either is unchanged. Example: "C:\dados" becomes "C:\dados\", and "" becomes "/".
     */
    public static String garantirBarraFim(String dirPath)
    {
        if (dirPath == null)
        {
            throw new IllegalArgumentException("Parametro nao pode ser nulo");
        }
        if (!dirPath.matches(".*[\\\\/]"))
        {
            dirPath += dirPath.indexOf('\\') >= 0 ? "\\" : "/";
        }
        return dirPath;
    }

    /**
     * Removes one leading slash or backslash, or else everything up to and including the first ":"
     * after position 0. Example: "C:\dir\a" becomes "\dir\a", which still begins with a separator.
     */
    public static String removerBarraInicio(String path)
    {
        String pathTemp = path;
        if (path.startsWith("/") || path.startsWith("\\"))
        {
            pathTemp = path.substring(1);
        }
        else if (path.indexOf(":") > 0)
        {
            pathTemp = path.substring(path.indexOf(":") + 1);
        }
        return pathTemp;
    }

    public static File getArquivoRelativoClasspath(String caminhoRelativo) throws FileNotFoundException
    {
        URL url = getURLRelativaClasspath(caminhoRelativo);

        if (url == null)
            throw new FileNotFoundException("O caminho especificado nao aponta para um arquivo ou diretorio existente relativo a raiz do classpath: " + caminhoRelativo);

        try
        {
            // Percent escapes in the URL path, such as %20, are decoded as UTF-8 so the File
            // matches the real name on disk. If decoding fails, the raw path is used.
            return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            log.error("Nao foi possivel decodificar url '" + url.getPath() + "'", e);
            return new File(url.getPath());
        }
    }

    public static URL getURLRelativaClasspath(String caminhoRelativo)
    {
        // The context class loader is tried first with the name as given, since ClassLoader names
        // have no leading slash. After that comes this class with a leading slash added.
        URL resource = Thread.currentThread().getContextClassLoader().getResource(caminhoRelativo);
        if (resource == null)
        {
            resource = LOADER_CLASS.getResource(garantirBarraInicio(caminhoRelativo));
        }

        return resource;
    }

    public static InputStream getInputStreamForString(String str) throws UnsupportedEncodingException
    {
        // The string is encoded as UTF-8 into an in-memory stream that needs no closing.
        byte[] bytes = str.getBytes("UTF-8");
        InputStream is = new ByteArrayInputStream(bytes);

        return is;
    }

    @Deprecated
    public static byte[] zip(File file, int level) throws IOException
    {
        return ArquivoCompress.zip(file, level);
    }

    @Deprecated
    public static void zip(File in, int level, File dest) throws IOException
    {
        ArquivoCompress.zip(in, level, dest);
    }

    @Deprecated
    public static byte[] zip(InputStream is, int level, String entryName) throws IOException
    {
        return ArquivoCompress.zip(is, level, entryName);
    }

    @Deprecated
    public static void zip(InputStream is, int level, String entryName, OutputStream os) throws IOException
    {
        ArquivoCompress.zip(is, level, entryName, os);
    }

    @Deprecated
    public static byte[] zipDir(File dir, int level) throws IOException
    {
        return ArquivoCompress.zipDir(dir, level);
    }

    @Deprecated
    public static byte[] zipWithGzip(Object obj) throws IOException
    {
        return ArquivoCompress.zipWithGzip(obj);
    }

    @Deprecated
    public static Object unzipGzipToObject(byte[] bytes) throws IOException, ClassNotFoundException
    {
        return ArquivoCompress.unzipGzipToObject(bytes);
    }

    // Entry name is the file path relative to baseDir
    private static void addFile(ZipOutputStream zos, File baseDir, File file) throws IOException
    {
        // The entry name is the absolute path with baseDir and the separator after it cut off, so
        // file must lie under baseDir. Example: baseDir /tmp/x and file /tmp/x/a/b.txt give
        // "a/b.txt".
        String zipPath = file.getAbsolutePath().substring(baseDir.getAbsolutePath().length() + 1);
        zos.putNextEntry(new ZipEntry(zipPath));
        FileInputStream is = null;

        try
        {
            is = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1)
            {
                zos.write(buffer, 0, bytesRead);
            }
            zos.closeEntry();
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Adds every file under dir with names relative to baseDir, recursing into subfolders; empty
     * folders produce no entries. The caller opens and closes the ZipOutputStream.
     */
    public static void addDir(ZipOutputStream zos, File baseDir, File dir) throws IOException
    {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile())
            {
                addFile(zos, baseDir, files[i]);
            }
            else
            {
                addDir(zos, baseDir, files[i]);
            }
        }
    }

    @Deprecated
    public static File[] unzipFiles(InputStream is, File dest) throws IOException
    {
        return ArquivoCompress.unzipFiles(is, dest);
    }

    @Deprecated
    public static void unzipFiles(byte[] zipBytes, File dest) throws IOException
    {
        ArquivoCompress.unzipFiles(new ByteArrayInputStream(zipBytes), dest);
    }

    @Deprecated
    public static File[] unzipFiles(File zipFile, File dest) throws FileNotFoundException, IOException
    {
        return ArquivoCompress.unzipFiles(new FileInputStream(zipFile), dest);
    }


    @Deprecated
    public static byte[] zip(String string)
    {
        return ArquivoCompress.zip(string, Deflater.BEST_COMPRESSION, "arquivo.txt");
    }

    @Deprecated
    public static byte[] zip(String string, int level, String entryName)
    {
        return ArquivoCompress.zip(string, level, entryName, "UTF-8");
    }

    @Deprecated
    public static byte[] zip(Map<String, String> mes, int level)
    {
        return ArquivoCompress.zip(mes, level);
    }

    @Deprecated
    public static byte[] zipBinarios(Map<String, byte[]> nfes, int level)
    {
        return ArquivoCompress.zipBinarios(nfes, level);
    }

    @Deprecated
    public static byte[] zip(String string, int level, String entryName, String encoding)
    {
        return ArquivoCompress.zip(string, level, entryName, encoding);
    }

    @Deprecated
    public static byte[] zip(byte[] bytes, int level, String entryName)
    {
        return ArquivoCompress.zip(bytes, level, entryName);
    }

    @Deprecated
    public static byte[] unzip(byte[] bytes)
    {
        return ArquivoCompress.unzip(bytes);
    }

    @Deprecated
    public static void unzip(File zipFile, File destino) throws IOException
    {
        ArquivoCompress.unzip(zipFile, destino);
    }

    @Deprecated
    public static void unzip(File zipFile, File destino, boolean garantirExistenciaDestino) throws IOException
    {
        ArquivoCompress.unzip(zipFile, destino, garantirExistenciaDestino);
    }

    @Deprecated
    public static void unzipToItself(File zipFile) throws IOException
    {
        ArquivoCompress.unzipToItself(zipFile);
    }

    @Deprecated
    public static void unzipToItself(File zipFile, boolean usarMesmoDiretorioComoTemp) throws IOException
    {
        ArquivoCompress.unzipToItself(zipFile, usarMesmoDiretorioComoTemp);
    }

    @Deprecated
    public static String unzipString(InputStream input) throws IOException
    {
        return ArquivoCompress.unzipString(input);
    }

    @Deprecated
    public static String unzipString(InputStream input, String charset) throws IOException
    {
        return ArquivoCompress.unzipString(input, charset);
    }

    @Deprecated
    public static String unzipString(byte[] bytes)
    {
        return ArquivoCompress.unzipString(bytes);
    }

    @Deprecated
    public static String unzipString(byte[] bytes, String encoding)
    {
        return ArquivoCompress.unzipString(bytes, encoding);
    }

    @Deprecated
    public static byte[] unzip(InputStream input) throws IOException
    {
        return ArquivoCompress.unzip(input);
    }

    @Deprecated
    public static void unzip(InputStream input, OutputStream os) throws IOException
    {
        ArquivoCompress.unzip(input, os);
    }

    @Deprecated
    public static Map<String, byte[]> unzipMultiplo(File zipFile, String regexNome) throws IOException
    {
        return ArquivoCompress.unzipMultiplo(zipFile, regexNome);
    }

    @Deprecated
    public static Map<String, byte[]> unzipMultiplo(byte[] bytes, String regexNome) throws IOException
    {
        return ArquivoCompress.unzipMultiplo(bytes, regexNome);
    }

    @Deprecated
    public static Map<String, byte[]> unrarMultiplo(byte[] bytes, String regexNome) throws IOException
    {
        return ArquivoCompress.unrarMultiplo(bytes, regexNome);
    }

    @Deprecated
    public static Map<String, byte[]> unzipMultiplo(InputStream input, String regexNome) throws IOException
    {
        return ArquivoCompress.unzipMultiplo(input, regexNome);
    }

    @Deprecated
    public static Map<String, byte[]> unzipMultiplo(InputStream input, String regexNome, String codificacao) throws IOException
    {
        return ArquivoCompress.unzipMultiplo(input, regexNome, codificacao);
    }


    public static Reader getFileReader(File file) throws FileNotFoundException
    {
        return getFileReader(file, "UTF-8");
    }

    public static Reader getFileReader(File file, String encoding) throws FileNotFoundException
    {
        // The returned reader owns the FileInputStream, and the caller must close it.
        FileInputStream fis = new FileInputStream(file);
        return new UnicodeReader(fis, encoding);
    }

    public static String[] readLines(File f) throws IOException
    {
        return readLines(f, "UTF-8");
    }

    /**
     * The buffer is sized by the byte count, and only the chars actually read are kept.
     * String.split drops trailing empty pieces, so "a\r\nb\n\n" gives ["a", "b"], while an empty
     * file gives [""].
     */
    public static String[] readLines(File f, String encoding) throws IOException
    {
        try (Reader fr = getFileReader(f, encoding))
        {
            CharBuffer cb = CharBuffer.allocate((int) f.length());
            int i = 0, n;
            while ((n = fr.read(cb)) > 0)
                i += n;
            String string = cb.rewind().limit(i).toString();
            return string.split("(\\r\\n|\\r|\\n)");
        }
    }

    public static InputStream getInputStreamArquivoEmJar(String relativePath)
    {
        // Returns null when the context class loader finds no resource with that name.
        return Thread.currentThread().getContextClassLoader().getResourceAsStream(relativePath);
    }

    public static URL getArquivoURLEmJar(String relativePath)
    {
        URL url = Thread.currentThread().getContextClassLoader().getResource(relativePath);
        if (url != null)
        {
            try
            {
                // The URL text is percent-decoded and parsed again. If that fails, the error is
                // logged and the undecoded URL is returned.
                return new URL(URLDecoder.decode(url.toString(), "UTF-8"));
            }
            catch (MalformedURLException | UnsupportedEncodingException e)
            {
                log.error(e.getMessage(), e);
            }
        }

        return url;
    }

    /**
     * Returns f when its name is free. Otherwise tries prefix, separator, counter and extension
     * with counters 1 to 10000, so with "-" "nota.xml" becomes "nota-1.xml", "nota-2.xml" and so
     * on. Nothing is created on disk.
     */
    public static File garantirNaoConflito(File f, String separadorIncremento, boolean usarDdMMyyyyhhmmss)
    {
        if (!f.exists())
            return f;

        String name = f.getName();
        int corte = name.lastIndexOf(".");
        if (corte < 0)
        {
            corte = name.length();
        }
        String prefixo = name.substring(0, corte);
        String extensao = name.substring(corte);

        File dir = f.getParentFile();

        if (usarDdMMyyyyhhmmss)
        {
            // With the timestamp option the first candidate is prefix, separator, a ddMMyyyyhhmmss
            // timestamp (12-hour hours) and extension. If that name exists too, the recursive call
            // appends a counter to it.
            File f2 = new File(dir, MessageFormat.format("{0}{1}{2}{3}", prefixo, separadorIncremento, Data.formatar(new Date(), "ddMMyyyyhhmmss"), extensao));
            return garantirNaoConflito(f2, separadorIncremento, false);
        }
        else
        {
            final int max = 10000;
            for (int i = 1; i <= max; i++)
            {
                File f2 = new File(dir, prefixo + separadorIncremento + i + extensao);
                if (!f2.exists())
                {
                    return f2;
                }
            }
            throw new RuntimeException("Ja existem " + max + " arquivos com esse nome na pasta " + dir.getAbsolutePath());
        }
    }

    public static File garantirNaoConflito(File f, String separadorIncremento)
    {
        return garantirNaoConflito(f, separadorIncremento, false);
    }

    /**
     * Moves any existing file at f aside with renomearConflitos, then creates a new empty file at
     * f.
     */
    public static void criarRenomeandoConflitos(File f, String separadorIncremNaoConflito) throws IOException
    {
        renomearConflitos(f, separadorIncremNaoConflito);
        garantirExistencia(f);
    }

    public static boolean renomearConflitos(File f, String separadorIncremNaoConflito)
    {
        return renomearSeNecessario(f, separadorIncremNaoConflito, 1);
    }

    // Moves an existing file out of the way by renaming it with an index, cascading through existing indexed names
    private static boolean renomearSeNecessario(File f, String separadorIncremento, int indice)
    {

        if (!f.exists())
            return true;

        File dir = f.getParentFile();
        final int max = 10000;
        if (indice > max)
        {
            throw new RuntimeException(MessageFormat.format("Ja existem {0} arquivos com o nome {1} na pasta {2}", max, f.getName(), dir.getAbsolutePath()));
        }

        String name = f.getName();
        int corte2 = name.lastIndexOf(".");
        if (corte2 < 0)
        {
            corte2 = name.length();
        }

        int corte1;
        // At level 1 the index is inserted before the extension. At deeper levels f already
        // carries an index, so the prefix ends at the last separator and the old number is
        // replaced.
        if (indice == 1)
        {
            corte1 = corte2;
        }
        else
        {
            corte1 = name.substring(0, corte2).lastIndexOf(separadorIncremento);
        }
        String prefixo = name.substring(0, corte1);
        String extensao = name.substring(corte2);

        File f2 = new File(dir, prefixo + separadorIncremento + indice + extensao);
        // Cascade example with "-": a.txt and a-1.txt exist. a-1.txt is first renamed to a-2.txt,
        // then a.txt to a-1.txt, so higher numbers hold older files.
        if (f2.exists())
        {
            indice++;

            if (!renomearSeNecessario(f2, separadorIncremento, indice))
            {
                return false;
            }
        }

        return f.renameTo(f2);
    }

    /**
     * Keeps the source's name in dirDest, with renomear's folder creation, free-name choice and
     * copy fallback.
     */
    public static File moverParaDiretorio(File forigem, File dirDest) throws IOException
    {
        return renomear(forigem, new File(dirDest, forigem.getName()));
    }

    public static File criarDiretorioTemp(String prefix, File dir) throws IOException
    {
        // createTempFile reserves a unique name. Deleting it frees that name so a directory can be
        // made in its place.
        File ftmp = File.createTempFile(prefix, "", dir);
        ftmp.delete();

        Arquivo.garantirExistencia(ftmp, true);
        // Write permission is granted to every user, not just the owner, and canWrite confirms the
        // result.
        ftmp.setWritable(true, false);

        if (!ftmp.canWrite())
            throw new IOException("Nao pude criar diretorio com permissao em: " + ftmp.getAbsolutePath());
        else
            log.debug("Diretorio criado com permissao: " + ftmp.getAbsolutePath());

        return ftmp;
    }

    public static File criarArquivoTempFromResource(String caminhoRelativoResource) throws IOException
    {
        return criarArquivoTempFromResource(caminhoRelativoResource, null, null);
    }

    /**
     * A blank prefix or suffix gets "tmp" or ".tmp", which meets the three-character minimum
     * File.createTempFile requires of a prefix. The file is created in the default temp folder.
     */
    public static File criarArquivoTempFromResource(String caminhoRelativoResource, String prefix, String sufix) throws IOException
    {
        InputStream is = getInputStreamRelativoClasspath(caminhoRelativoResource);
        if (StringUtils.isBlank(prefix))
            prefix = "tmp";
        if (StringUtils.isBlank(sufix))
            sufix = ".tmp";
        File tmp = File.createTempFile(prefix, sufix);
        salvarArquivoBinario(tmp, is);
        return tmp;
    }

    public static String criarStringFromResource(String caminhoRelativoResource) throws IOException
    {
        return criarStringFromResource(caminhoRelativoResource, "UTF-8");
    }

    /**
     * Decodes the resource with the given encoding; the stream is closed by try-with-resources.
     */
    public static String criarStringFromResource(String caminhoRelativoResource, String encoding) throws IOException
    {
        try (InputStream is = getInputStreamRelativoClasspath(caminhoRelativoResource))
        {
            StringWriter writer = new StringWriter();
            IOUtils.copy(is, writer, encoding);
            return writer.toString();
        }
    }

    public static File[] listarRecursivamente(File dir, FilenameFilter filter)
    {
        // Commons IO returns files only, never directories. filter applies to file names, while
        // TrueFileFilter lets the search descend into every subfolder.
        Collection<File> col = FileUtils.listFiles(dir, filter != null ? FileFilterUtils.asFileFilter(filter) : TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        return col.toArray(new File[col.size()]);
    }

    public static File[] listarSubDiretorios(File dir)
    {
        // Direct subfolders only; null when dir can't be listed.
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isDirectory();
            }
        });
    }

    public static File[] listarArquivos(File dir)
    {
        return listarArquivos(dir, null);
    }

    public static File[] listarArquivos(File dir, final FilenameFilter filter)
    {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname)
            {
                // Only regular files pass. filter receives the parent folder and the name, as a
                // FilenameFilter does, and null accepts every file.
                return pathname.isFile() && (filter == null || filter.accept(pathname.getParentFile(), pathname.getName()));
            }
        });
    }

    public static File getRaizDisco()
    {
        // Returns the first root that is a directory, or null when there is none.
        File[] roots = File.listRoots();
        for (File root : roots)
        {
            if (root.isDirectory())
            {
                return root;
            }
        }

        return null;
    }

    /**
     * Cuts at the last dot and appends the new extension, or none when it is blank. Examples:
     * ("nota.xml", "pdf") gives "nota.pdf", ("nota", "pdf") gives "nota.pdf", and ("a.b.c", "")
     * gives "a.b".
     */
    public static String mudarExtensao(String nomeArquivo, String novaExtensao)
    {
        if (nomeArquivo == null)
            return null;

        String aux;
        int i;

        i = nomeArquivo.lastIndexOf('.');

        if (i < 0)
        {
            aux = nomeArquivo;
        }
        else
        {
            aux = nomeArquivo.substring(0, i);
        }

        if (StringUtils.isBlank(novaExtensao))
        {
            return aux;
        }
        else
        {
            return aux + "." + novaExtensao;
        }
    }

    /**
     * A taken name gets a "-N" counter ("obj.ser" becomes "obj-1.ser"), so nothing is overwritten.
     * IOExceptions, NotSerializableException included, are logged rather than thrown.
     */
    public static void serializarObjeto(Object objeto, String caminho)
    {
        try
        {
            File file = new File(caminho);
            file = garantirNaoConflito(file, "-");
            garantirExistencia(file);
            caminho = file.getAbsolutePath();

            try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(caminho)); ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutput out2 = new ObjectOutputStream(bos))
            {
                out.writeObject(objeto);

                out2.writeObject(objeto);
            }
        }
        catch (IOException e)
        {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Any failure is logged and gives null, so a null result looks the same as a stored null.
     */
    public static Object desserializarObjeto(String caminhoNota)
    {
        Object o;

        try (FileInputStream fin = new FileInputStream(caminhoNota); ObjectInputStream in = new ObjectInputStream(fin))
        {
            o = in.readObject();
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            return null;
        }

        return o;
    }

    public static File getPathRelativeToWritableRootDir(String path)
    {
        return new File(getWritableRootDir(), path);
    }

    public static File getWritableRootDir()
    {
        // Prefers the first root that is a writable directory, then the first root of any kind,
        // and finally "/".
        File[] roots = File.listRoots();
        for (File root : roots)
        {
            if (root.isDirectory() && root.canWrite())
            {
                return root;
            }
        }

        if (roots.length > 0)
        {
            return roots[0];
        }

        return new File("/");
    }

    public static String removerCaracteresNaoPermitidosNomeArquivo(String nomeArquivo)
    {
        // Removes \ / : * ? " < > |. Example: "a/b:c?.xml" becomes "abc.xml".
        return nomeArquivo != null ? nomeArquivo.replaceAll("[\\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "") : null;
    }

    public static File createTempFile(String prefix, String sufix) throws IOException
    {
        // The file is created in getWritableTempDir, which may be a new folder.
        return File.createTempFile(prefix, sufix, getWritableTempDir());
    }

    public static File getWritableTempDir() throws IOException
    {
        // A probe temp file is created and deleted only to learn the default temp folder. If that
        // folder is not writable, a new writable folder is made with criarDiretorioTemp, so each
        // such call makes another one.
        File f = File.createTempFile("temp", ".tmp");
        File dir = f.getParentFile();
        f.delete();

        if (dir.canWrite())
            return dir;

        log.debug("Sem permissao para escrever na pasta temporaria, criarei na pasta de execucao: " + dir.getAbsolutePath());

        return criarDiretorioTemp("temp");
    }

    /**
     * Same technique as the two-argument overload. If the result in the default temp folder is not
     * writable, one more attempt is made in the working directory before IOException is thrown.
     */
    public static File criarDiretorioTemp(String prefix) throws IOException
    {
        File ftmp = File.createTempFile(prefix, "");
        ftmp.delete();

        Arquivo.garantirExistencia(ftmp, true);
        ftmp.setWritable(true, false);

        if (!ftmp.canWrite())
        {
            log.debug("Sem permissao para escrever na pasta temporaria, criarei na pasta de execucao: " + ftmp.getAbsolutePath());
            ftmp = File.createTempFile(prefix, "", new File("."));
            ftmp.delete();

            Arquivo.garantirExistencia(ftmp, true);
            ftmp.setWritable(true, false);

            if (!ftmp.canWrite())
                throw new IOException("Nao pude criar diretorio com permissao em: " + ftmp.getAbsolutePath());

            log.debug("Diretorio criado com permissao: " + ftmp.getAbsolutePath());
        }
        else
            log.debug("Diretorio criado com permissao: " + ftmp.getAbsolutePath());

        return ftmp;
    }

    @Deprecated
    public static boolean isRar(byte[] bytes, String regexNome)
    {
        return ArquivoCompress.isRar(bytes, regexNome);
    }

    @Deprecated
    public static Map<String, byte[]> decompress7Zip(byte[] data, String regexName, boolean recursivo)
    {
        return ArquivoCompress.decompress7Zip(data, regexName, recursivo);
    }

    // Adapts Windows and Unix style paths to the current operating system
    public static File getFileSensivelAmbiente(String path)
    {
        if (StringUtils.isBlank(path))
        {
            throw new IllegalArgumentException("Path veio null ou vazio");
        }

        // A path starting with two backslashes is returned unchanged on every system.
        if (path.startsWith("\\\\"))
        {
            return new File(path);
        }

        if (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0)
        {
            // On Windows a relative or drive-letter path is left as it is. A path starting with a
            // separator is placed under the writable root, so "/dados/x" becomes <root>\dados\x,
            // and "/" alone is the root.
            if (!(path.startsWith("/") || path.startsWith("\\")))
            {
                return new File(path);
            }

            File root = getWritableRootDir();
            if (path.length() == 1)
                return root;
            else
                return new File(root, path.substring(1));
        }
        else
        {
            // Elsewhere backslashes become slashes and a leading drive letter is removed, so
            // "C:\dados\x" becomes "/dados/x". A two-character "C:" is left as it is.
            path = path.replace('\\', '/');

            if (path.length() >= 3 && path.substring(0, 2).matches("[a-zA-Z]\\:"))
            {
                path = path.substring(2);
            }

            return new File(path);
        }
    }

    @Deprecated
    public static String lerXMLZipado(InputStream input) throws IOException
    {
        return ArquivoCompress.lerXMLZipado(input);
    }

    @Override
    public boolean accept(File dir, String name)
    {
        // Only the name prefix counts; the dir argument is not consulted.
        return nomeFiltro == null || name.startsWith(nomeFiltro);
    }

    /**
     * Writes all of input to the file nomeArquivo, creating or truncating it, and closes input
     * afterwards.
     */
    public void gerarArquivo(String xml, String nomeArquivo, InputStream input) throws Exception
    {
        OutputStream os = null;
        try
        {
            os = new FileOutputStream(nomeArquivo);
            byte arquivoTemp[] = IOUtils.toByteArray(input);
            os.write(arquivoTemp);
            os.flush();
        }
        finally
        {
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Number of files found by the last listar call on this instance; it is 0 until then.
     */
    private int QUANTIDADE_ARQUIVOS;

    /**
     * Pages hold 10 names and pagina starts at 1. With 23 files, page 3 starts at index 20 and
     * holds 3 names. A page whose start equals the count yields an empty array, and one that
     * starts further on raises NegativeArraySizeException.
     */
    public String[] listarPorPagina(ArrayList<String> arrayFotos, int pagina)
    {
        int qtdFotosPorPagina = 10;
        String lista[];
        int indice = (pagina - 1) * qtdFotosPorPagina;

        if ((QUANTIDADE_ARQUIVOS - indice) >= qtdFotosPorPagina)
        {
            lista = new String[qtdFotosPorPagina];
        }
        else
        {
            lista = new String[QUANTIDADE_ARQUIVOS - indice];
        }

        for (int i = indice, j = 0; i < (indice + 10) && i < QUANTIDADE_ARQUIVOS; i++, j++)
        {
            lista[j] = arrayFotos.get(i);
        }
        return lista;
    }

    /**
     * Throws when the path can't be listed or holds no entries. Otherwise returns the names of the
     * entries that are not directories, in listFiles order, and stores their count. A folder
     * holding only subfolders returns an empty list.
     */
    public ArrayList<String> listar(String caminho) throws Exception
    {
        File arquivo = new File(caminho);
        File lista[] = arquivo.listFiles();
        if (lista == null)
        {
            throw new Exception("O diret\u00f3rio informado n\u00e3o existe.");
        }
        if (lista.length == 0)
        {
            throw new Exception("N\u00e3o foi encontrado nenhum arquivo.");
        }
        ArrayList<String> listaArquivos = new ArrayList<String>();

        for (int i = 0; i < lista.length; i++)
        {
            if (lista[i].isDirectory() == false)
            {
                listaArquivos.add(lista[i].getName());
            }
        }
        QUANTIDADE_ARQUIVOS = listaArquivos.size();
        return listaArquivos;
    }

    @Deprecated
    public void compactar(String arqSaida, String caminhoArq)
    {
        ArquivoCompress.compactar(arqSaida, caminhoArq);
    }

    public String descompactar(String nomeArquivoZipado)
    {
        return ArquivoCompress.descompactar(nomeArquivoZipado);
    }

    public void apagarArquivo(String caminhoArquivo)
    {
        // The outcome is printed to standard output, not logged, and nothing is thrown.
        if (new File(caminhoArquivo).delete())
        {
            System.out.println("Arquivo apagado com sucesso.");
        }
        else
        {
            System.out.println("Arquivo nao pode ser apagado.");
        }
    }

    public FileOutputStream getFile(InputStream io, File file) throws IOException
    {
        return getFile(io, file.getAbsolutePath());
    }

    // Writes the first ".xml" entry of a zip stream to the given file
    public static FileOutputStream getFile(InputStream io, String fileName) throws IOException
    {
        byte[] buf = null;
        FileOutputStream fos = null;
        try
        {
            // Only a ZipInputStream is searched, and only up to its first entry ending in ".xml";
            // later entries are ignored. For other streams, or when no entry matches, buf stays
            // null and IOException is thrown.
            if (io instanceof ZipInputStream)
            {
                ZipInputStream zipInputStream = (ZipInputStream) io;
                ZipEntry entry = null;
                do
                {
                    entry = zipInputStream.getNextEntry();
                    if (entry != null && entry.getName().endsWith(".xml"))
                    {
                        buf = lerZipEntry(zipInputStream);
                    }
                }
                while (entry != null && !entry.getName().endsWith(".xml"));
            }
            if (buf == null)
            {
                throw new IOException("Nenhuma entrada .xml encontrada para gravar em: " + fileName);
            }
            fos = new FileOutputStream(fileName);
            fos.write(buf);
            fos.flush();
            // The returned stream is closed by the finally block before the caller receives it;
            // the written file on disk holds the result.
            return fos;
        }
        finally
        {
            IOUtils.closeQuietly(io);
            IOUtils.closeQuietly(fos);
        }
    }

    public static byte[] lerZipEntry(ZipInputStream in) throws IOException
    {
        // ZipInputStream signals end of stream at the end of the current entry, so only that
        // entry's bytes are read.
        return lerInputStream(in);
    }

    /**
     * Appends ".pdf" to nomeArquivo. An existing file is deleted first, and if that delete fails
     * nothing is written. Errors are logged, not thrown.
     */
    public static void salvarArquivoPdf(File pasta, byte[] bytesDame, String nomeArquivo)
    {
        File dame = new File(pasta, String.format("%s.pdf", nomeArquivo));
        log.debug("Salvando arquivo - inicio: " + dame.getAbsolutePath());
        try
        {
            if (!dame.isFile() || dame.delete())
            {
                salvarArquivoBinario(dame, bytesDame);
            }
        }
        catch (IOException e)
        {
            log.error("Erro ao salvar arquivo: " + dame.getAbsolutePath(), e);
        }
        log.debug("Salvando arquivo - fim");
    }

    public static List<File> listarArquivosDaPasta(File path)
    {
        // A null path or a folder that can't be listed gives an empty list. Only regular files are
        // kept, sorted by File's natural path order.
        return Optional.ofNullable(path).map(File::listFiles).map(Arrays::asList)
                .orElse(new ArrayList<>()).stream().filter(File::isFile).sorted().collect(Collectors.toList());
    }

    // Reuses a previously extracted copy in the system temp folder when present
    public static File createTempFileFromResourceDeleteOnExit(String caminhoRelativoResource) throws IOException
    {
        // The target mirrors the resource's relative path under java.io.tmpdir. A file already
        // there is returned without comparing its content. Otherwise the resource is extracted,
        // with parent folders created, and in both cases it is marked for removal when the JVM
        // exits.
        Path path = Paths.get(System.getProperty("java.io.tmpdir"), caminhoRelativoResource);
        if (path.toFile().exists())
        {
            path.toFile().deleteOnExit();
            return path.toFile();
        }
        InputStream is = getInputStreamRelativoClasspath(caminhoRelativoResource);
        File tmp = path.toFile();
        salvarArquivoBinario(tmp, is);
        tmp.deleteOnExit();
        return tmp;
    }

}
