/*
 * Loads a properties file named by an id and serves its keys. It first looks for the file on the
 * filesystem, resolved relative to the classpath, and records its modification time; if there is
 * no such file it reads the same name as a classpath stream. When the file sets config.dinamica to
 * true, each getProperty compares the file's modification time with the recorded one and reloads
 * when it is newer. Instances are normally obtained through ConfigPool, and salvar writes the
 * in-memory properties back to a file.
 */
package br.com.zenmeren.util.config;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * A função dessa classe é padronizar o acesso às configurações no sistema. Prefira obter as instâncias através do ConfigPool, que as mantém
 * em cache.
 * <p/>
 * 
 * Os arquivos de configuração seguem a seguinte formatação:
 * 
 * <p>
 * {raiz do classpath}/{id da configuração}.properties
 * </p>
 * 
 * Se a chave "config.dinamica" do arquivo tiver o valor "true", o arquivo é recarregado quando for modificado.
 * 
 * @see ConfigPool
 * 
 */

public class Config implements Serializable {

	private static final long			serialVersionUID					= 118361990430418065L;

	private static final String			KEY_COFIGURACAO_DINAMICA	= "config.dinamica";

	private static Logger					log								= Logger.getLogger(Config.class);

	private String								id;

	private Properties					props;

	private boolean							dynamic;

	private long							lastModified						= 0;

	protected Config(String id) {
		// Accepts letters, digits, '-', '_' and '.'; for example "app.db" passes, while null, ""
		// or "a/b" throw NullPointerException.
		if (id == null || !id.matches("[a-zA-Z0-9\\-_\\.]+")) {
			throw new NullPointerException(
					"O identificador do Config deve ser uma string nao vazia e deve ser constituido exclusivamente de letras, n\u00fameros e os caracteres '-' e '_'.");
		}
		this.id = id;
		// Loading happens in the constructor, so a missing or unreadable file makes construction
		// fail with a RuntimeException.
		carregar();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof Config)) {
			return false;
		}
		final Config other = (Config) o;

		// hashCode uses only id, which stays consistent here because configs that are equal always
		// have equal ids.
		return id.equals(other.id) && dynamic == other.dynamic && props.equals(other.props);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public String getId() {
		return id;
	}

	public void salvar(File dest, String cabecalho) throws IOException {
		// Runs before the canWrite check, which reports false for a file that does not exist.
		Arquivo.garantirExistencia(dest);
		if (!dest.canWrite()) {
			throw new IOException("Nao posso escrever no arquivo: " + dest.getAbsolutePath());
		}
		// Replaces the whole file content; the stream is closed in finally even if store fails.
		FileOutputStream fos = new FileOutputStream(dest);
		try {
			props.store(fos, cabecalho);
		} finally {
			fos.close();
		}
	}

	public void salvar(File dest) throws IOException {
		salvar(dest, null);
	}

	public void salvar(String cabecalho) throws IOException {
		salvar(getFile(), cabecalho);
	}

	public void salvar() throws IOException {
		salvar(getFile(), null);
	}

	private void carregar() {
		// A fresh Properties object is used on every load, so keys removed from the file disappear
		// after a reload.
		props = new Properties();
		InputStream is;
		try {
			try {
				// primeiro verifica se o arquivo de config existe no FS, guardando a data de modificação
				File arquivo = getFile();
				if (arquivo == null || !arquivo.isFile()) {
					// Turns the missing-file case into the catch below, which reads from the
					// classpath instead; lastModified then keeps its previous value, which is 0 on
					// the first load.
					throw new FileNotFoundException();
				}
				lastModified = arquivo.lastModified();
				log.info("carregando arquivo - " + arquivo.getPath());
				is = Arquivo.getInputStreamRelativoClasspath(getNomeArquivoConfiguracao());
			} catch (FileNotFoundException e) {
				is = Arquivo.getInputStreamRelativoClasspath(this.id + ".properties");
				if (is == null) {
					throw new IOException("Nao encontrei o arquivo de configuracao " + getNomeArquivoConfiguracao());
				}
			}

			try {
				props.load(is);
			} finally {
				is.close();
			}
			String dyna = props.getProperty(KEY_COFIGURACAO_DINAMICA);
			// Trimming and ignoring case make " TRUE " count as enabled. A reload only ever sets
			// the flag, never clears it.
			if (dyna != null && "true".equalsIgnoreCase(dyna.trim())) {
				log.info("configuracao dinamica");
				setDynamic(true);
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	public String getProperty(String key, boolean throwException) {
		try {
			// A FileNotFoundException from getFile is tolerated, and the properties already in
			// memory are used.
			if (isDynamic() && fileChanged()) {
				carregar();
			}
		} catch (FileNotFoundException ex) {
			// O arquivo de configuração não está físicamente no filesystem (existe no CLASSPATH?).
			// Tudo bem, podemos continuar com a carga das properties em memória.
			log.warn("O arquivo de configuracao nao est\u00e1 no filesystem. Continuando com a carga inicial.");
		}

		valida();
		String prop = props.getProperty(key);
		// With throwException true a missing key raises NullPointerException naming the key and
		// the file; otherwise null is returned.
		if (prop == null && throwException)
			lancarExcecaoChaveNaoEncontrada(key);
		return prop;
	}

	/**
	 * Returns the live object, so changes through it affect this config until a reload replaces
	 * it.
	 */
	public Properties getProperties() {
		return props;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	private boolean fileChanged() throws FileNotFoundException {
		// Only a strictly newer modification time triggers a reload; an equal time keeps the
		// cached properties.
		return getFile().lastModified() > this.lastModified;
	}

	private File getFile() throws FileNotFoundException {
		return Arquivo.getArquivoRelativoClasspath(getNomeArquivoConfiguracao());
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getProperty(String key) {
		return getProperty(key, false);
	}

	public String getProperty(String key, String defaultValue) {
		String property = getProperty(key);
		// The default applies only when the key is absent; an empty value is returned as it is.
		return property == null ? defaultValue : property;
	}

	public void setProperty(String key, String value) {
		valida();
		// The change is kept only in memory: a later reload of a dynamic config discards it unless
		// salvar wrote it first.
		props.setProperty(key, value);
	}

	private void valida() {
		if (props == null) {
			final String msgErro = new StringBuilder()
					.append("Erro: a configura\u00e7\u00e3o '").append(id).append("' ")
					.append("n\u00e3o foi corretamente inicializada. Verifique a presen\u00e7a ")
					.append("do arquivo '").append(getNomeArquivoConfiguracao()).append("' na raiz do ")
					.append("CLASSPATH.")
					.toString();
			log.error(msgErro);
			throw new RuntimeException(msgErro);
		}
	}

	private void lancarExcecaoChaveNaoEncontrada(String key) {
		throw new NullPointerException(new StringBuilder()
				.append("A chave '").append(key).append("' est\u00e1 ")
				.append("faltando no arquivo de configuracao localizado na ")
				.append("raiz do CLASSPATH:")
				.append(getNomeArquivoConfiguracao())
				.toString());
	}

	public String getNomeArquivoConfiguracao() {
		// The leading slash marks the classpath root; for example, id "app" gives
		// "/app.properties".
		return "/" + this.id + ".properties";
	}

}
