package br.com.zenmeren.util.config;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.enums.CONFIG_ARQUIVO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Classe para facilitar o acesso a arquivos de configuração/properties
 */
public class Config implements Serializable, ReadablePropertyHolder {
    private static final Logger LOG = Logger.getLogger(Config.class);

    private static final long serialVersionUID = 118361990430418065L;
    
    private static final String KEY_COFIGURACAO_DINAMICA = "config.dinamica";

    private String id; // nome do arquivo do tipo .properties
    private Properties props;
    private boolean dynamic;
    /**
     * Modification time of the file at the last load. A reload happens only when the file's
     * current time is strictly greater than this.
     */
    private long lastModified = 0;

    private File dir;

    protected Config() {
        dir = null;
    }

    protected Config(final String id) {
        this(id, null);
    }

    /**
     * Construtor protegido para o design pattern Factory
     * 
     * @param id
     *            identificador do arquivo de configuracao do Config
     */
    protected Config(final String id, File dir) {
        // The id becomes part of a file path, so only letters, digits, '-', '_', '.' and '/' are
        // accepted. Null and empty ids are rejected.
        if (id == null || !id.matches("[a-zA-Z0-9\\-_\\.\\/]+")) {
            throw new IllegalArgumentException(
                    "O identificador do Config deve ser uma string nao vazia e deve ser constituido exclusivamente "
                            + "de letras, números e os caracteres '-' e '_'.");
        }

        this.id = id;
        this.dir = dir;
        // Loading here means a missing file fails construction with a RuntimeException rather than
        // failing on the first read.
        carregar();
    }

    /**
     * Replaces props with a fresh Properties, so keys removed from the file disappear on reload.
     * The filesystem is tried first. A classpath stream is used only when no directory was given.
     */
    private void carregar() {
        this.props = new Properties();
        InputStream is = null;

        try {
            try {
                File arquivo = getFile();

                if (arquivo == null || !arquivo.isFile()) {
                    throw new FileNotFoundException();
                } else {
                    // Recorded before reading so that fileChanged compares against this load.
                    lastModified = arquivo.lastModified();
                    LOG.debug("carregando arquivo - " + arquivo.getPath());

                    is = new FileInputStream(arquivo);
                }
            } catch (FileNotFoundException e) { //na exceção carregar do classpath

                if (dir == null) { //so busca no classpath se nao foi passado um diretorio para salvar o arquivo
                    is = Arquivo.getInputStreamRelativoClasspath(this.id + ".properties");
                }

                // This lookup uses id + ".properties" without the leading slash that
                // getNomeArquivoConfiguracao adds.
                if (is == null) {
                    throw new IOException("Nao encontrei o arquivo de configuracao " + getNomeArquivoConfiguracao());
                }
            }

            try {
                props.load(is);
            } finally {
                is.close();
            }

            // checar se config dinamica
            String dyna = props.getProperty(KEY_COFIGURACAO_DINAMICA);

            // This only ever sets dynamic to true. Removing the key from the file and reloading
            // leaves the config dynamic.
            if (dyna != null && "true".equalsIgnoreCase(dyna.trim())) {
                LOG.debug("configuracao dinamica");
                this.setDynamic(true);
            }

        } catch (IOException ex) {
            // Callers of carregar, including getProperty on reload, see load failures as unchecked
            // exceptions.
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * With a directory, the returned file need not exist. Without one, the file is resolved on the
     * classpath. If it is absent there, only CONFIG_ARQUIVO entries marked to be created and
     * having a parent directory get a file there through garantirExistencia. Any other id rethrows
     * FileNotFoundException.
     */
    private File getFile() throws IOException {
        if (dir != null) {
            return new File(dir, id + ".properties");
        } else {
            try {
                return Arquivo.getArquivoRelativoClasspath(getNomeArquivoConfiguracao());
            } catch (FileNotFoundException e) {
                CONFIG_ARQUIVO configArquivo = CONFIG_ARQUIVO.fromNome(id);

                if (configArquivo != null && configArquivo.isDeveCriar() && configArquivo.getParentDir() != null) {
                    LOG.info("Criando config: '" + configArquivo.getNomeConfig() + "' na pasta '" + configArquivo.getParentDir() + "'");
                    return Arquivo.garantirExistencia(new File(configArquivo.getParentDir(), getNomeArquivoConfiguracao()));
                }
                throw e;
            }
        }
    }

    public String getNomeArquivoConfiguracao() {
        // For example, id "nfe/app" gives "/nfe/app.properties".
        return "/" + this.id + ".properties";
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;

        // 1231 and 1237 are the values Boolean.hashCode uses. The hash includes props, so it
        // changes whenever a property is set, and a Config held in a hash-based collection is not
        // found after mutation.
        result = prime * result + (dynamic ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((props == null) ? 0 : props.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof Config)) {
            return false;
        }

        Config other = (Config) o;

        return id.equals(other.id) && dynamic == other.dynamic && props.equals(other.props);
    }

    /**
     * Retorna o identificador deste objeto Config
     * 
     * @return Id
     */
    public String getId() {
        return id;
    }

    /**
     * salvar em arquivo destino informado
     * 
     * @param dest
     *            - Arquivo de destino
     * @throws IOException
     */
    public void salvar(final File dest) throws IOException {
        salvar(dest, null);
    }

    /**
     * salvar em arquivo destino informado contendo um comentário
     * 
     * @param dest
     * @param cabecalho
     * @throws IOException
     */
    public void salvar(final File dest, final String cabecalho) throws IOException {
        // Makes sure the file exists first, because canWrite is false for a missing file.
        Arquivo.garantirExistencia(dest);

        if (!dest.canWrite()) {
            throw new IOException("Nao posso escrever no arquivo: " + dest.getAbsolutePath());
        }

        FileOutputStream fos = new FileOutputStream(dest);

        // Properties.store rewrites the whole file from props. Comments and key order of the
        // previous file are not kept.
        try {
            props.store(fos, cabecalho);
        } finally {
            fos.close();
        }

    }

    /**
     * salvar no mesmo arquivo contendo um comentário
     * 
     * @param cabecalho
     * @throws IOException
     */
    public void salvar(final String cabecalho) throws IOException {
        // Writes back to the file getFile resolves, which without a directory may be the copy
        // found on the classpath.
        salvar(getFile(), cabecalho);
    }

    /**
     * salvar no mesmo arquivo sem adicionar comentários
     * 
     * @throws IOException
     */
    public void salvar() throws IOException {
        salvar(getFile(), null);
    }

    public String getProperty(final String key, boolean throwException) {

        try {
            // The reload check runs on every read, but only for dynamic configs. Other configs
            // keep the values from the first load.
            if (this.isDynamic()) {
                if (fileChanged()) {
                    carregar();
                }
            }
        } catch (IOException ex) {
            // getFile throws when the file can no longer be found. In that case the values already
            // loaded keep being served.
            LOG.warn("O arquivo de configuracao nao está no filesystem. Continuando com a carga inicial.");
        }

        valida();

        String prop = props.getProperty(key);

        // A missing key raises NullPointerException. An empty value counts as present.
        if (prop == null && throwException) {
            lancarExcecaoChaveNaoEncontrada(key);
        }

        return prop;
    }

    /**
     * Retorna o Properties em si (para casos mais especiais)
     * 
     * @return Properties
     */
    public Properties getProperties() {
        return props;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    private boolean fileChanged() throws IOException {
        return getFile().lastModified() > lastModified;
    }

    /**
     * Retorna o valor da chave de properties. Se não encontrar, retorna null
     * 
     * @param key
     *            Chave de properties
     * @return String com o valor da chave
     */
    @Override
    public String getProperty(final String key) {
        return getProperty(key, false);
    }
    
    @Override
    public String getProperty(final String key, final String defaultValue) {
    	return getProperty(key, defaultValue, false);
    }

    /**
     * Retorna uma propriedade de String, recebendo um valor-padrão para os casos em que não for encontrado o valor. Se valor
     * não existir e throwException for verdadeiro, lança exceção
     * 
     * @param key
     *            chave da propriedade
     * @param throwException
     *            Se deve lançar exceção caso retorne valor nulo
     * @param defaultValue
     *            valor padrão para o caso da chave não existir
     * 
     * @return valor
     */
    public String getProperty(final String key, final String defaultValue, final boolean throwException) {
        final String property = getProperty(key, throwException);

        // The default applies only when the key is absent. With throwException true it is never
        // reached for a missing key.
        return property == null ? defaultValue : property;
    }

    public void setProperty(final String key, final String value) {
        valida();

        props.setProperty(key, value);
    }

    private void valida() {
        if (props == null) {
            String msgErro = "Erro: a configuração '" + id + "' não foi corretamente inicializada. Verifique a presença do arquivo '"
                    + getNomeArquivoConfiguracao() + "' na raiz do CLASSPATH.";
            LOG.error(msgErro);

            throw new RuntimeException(msgErro);
        }
    }

    private void lancarExcecaoChaveNaoEncontrada(final String key) {
        throw new NullPointerException("A chave '" + key + "' está faltando no arquivo de configuracao localizado na raiz do CLASSPATH:" + getNomeArquivoConfiguracao());
    }
}
