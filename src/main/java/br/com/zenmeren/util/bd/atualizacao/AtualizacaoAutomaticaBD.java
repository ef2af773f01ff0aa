package br.com.zenmeren.util.bd.atualizacao;

import br.com.zenmeren.util.AntCaller;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Esta classe pode ser utilizada para automatizar a atualização do banco de dados a partir de uma lista ordenada de {@link VersaoBD}. As
 * versões posteriores à versão atual do banco são aplicadas em ordem. Para cada versão são executados os executores "antes", o target ANT de
 * schema e/ou o de dados (conforme a versão indicar), os executores "depois" e, por fim, a versão é salva através de
 * {@link AtualizacaoAutomaticaBD#salvarVersao(VersaoBD)}. <br/>
 * <br/>
 * 
 * Os nomes dos arquivos de schema e de dados de cada versão seguem a regra: prefixo + "_" + id da versão + ".xml", onde os prefixos são
 * informados por {@link AtualizacaoAutomaticaBD#getPrefixoArquivoSchema()} e {@link AtualizacaoAutomaticaBD#getPrefixoArquivoDados()}.
 * 
 */
public abstract class AtualizacaoAutomaticaBD {

	private static final Logger	log	= Logger.getLogger(AtualizacaoAutomaticaBD.class);

	private final String	vbdAtual;
	/**
	 * Must be ordered oldest to newest and must not be empty; the last element is taken as the
	 * target version.
	 */
	private final VersaoBD[]	versoes;
	private final File			antBuild;

	public AtualizacaoAutomaticaBD(File antBuild, String vbdAtual, VersaoBD[] versoes) {
		this.antBuild = antBuild;
		this.vbdAtual = vbdAtual;
		this.versoes = versoes;
	}

	/**
	 * Applies, in array order, every version after vbdAtual. A null vbdAtual applies all versions;
	 * an id not found in the array leaves i at versoes.length, so nothing is applied. Any
	 * exception stops the run, leaving later versions unapplied.
	 */
	public void atualizarBanco(boolean apagarArquivosBD) {
		if (!versoes[versoes.length - 1].getId().equals(this.vbdAtual)) {
			log.debug(String.format("Versao do banco (%s) nao eh a ultima: %s", this.vbdAtual, versoes[versoes.length - 1].getId()));
			int i = 0;
			if (this.vbdAtual != null) {
				for (; i < versoes.length; i++) {
					if (versoes[i].getId().equals(vbdAtual)) {
						// Skip past the current version so it is not applied again.
						i++;
						break;
					}
				}
			}
			for (; i < versoes.length; i++) {
				log.debug(String.format("Atualizando para versao %s", versoes[i].getId()));
				atualizarBanco(versoes[i], apagarArquivosBD);
			}
		} else {
			log.debug("Banco ja esta atualizado: " + this.vbdAtual);
		}
	}

	/**
	 * Aplica uma única versão. Se apagarArquivosBD for verdadeiro, os arquivos de schema e de dados da versão são apagados depois de
	 * executados os targets ANT.
	 * 
	 * @param versao
	 * @param apagarArquivosBD
	 */
	private void atualizarBanco(VersaoBD versao, boolean apagarArquivosBD) {
		log.debug("Atualizando banco para versao " + versao.getId());
		// One context per version, shared by its "before" and "after" executors, so they can pass
		// data to each other.
		Map<String, Object> contexto = new HashMap<String, Object>();
		try {
			Class<? extends ExecutorAtualizacaoBD>[] execs = versao.getExecutoresAntes();
			if (execs != null) {
				for (int i = 0; i < execs.length; i++) {
					Class<? extends ExecutorAtualizacaoBD> cl = execs[i];
					log.debug("Executor antes: " + cl.getName());
					// Class.newInstance needs an accessible no-argument constructor.
					ExecutorAtualizacaoBD executorAntes = cl.newInstance();
					executorAntes.executar(contexto);
				}
			}
		} catch (Exception e) {
			// A failure here stops the update before any ANT target runs and before the version is
			// saved.
			log.error(e.getMessage(), e);
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// Both files are resolved even when the version changes neither, because the deletion
		// below does not depend on the flags.
		File fSchema = getArquivoBD(getPrefixoArquivoSchema() + "_" + versao.getId() + ".xml");
		File fDados = getArquivoBD(getPrefixoArquivoDados() + "_" + versao.getId() + ".xml");
		Map<String, String> props = new HashMap<String, String>();
		// Example: version "3" reaches the targets as versao_db=3.
		props.put("versao_db", versao.getId());
		if (versao.isMudouSchema()) {
			log.debug("Atualizando schema");
			executarTarget(getTargetAtualizarSchema(), props);
		}
		if (versao.isMudouDados()) {
			log.debug("Atualizando dados");
			executarTarget(getTargetAtualizarDados(), props);
		}
		// The files are deleted before the "after" executors run, so those executors cannot rely
		// on them.
		if (apagarArquivosBD) {
			fSchema.delete();
			fDados.delete();
		}
		try {
			Class<? extends ExecutorAtualizacaoBD>[] execs = versao.getExecutoresDepois();
			if (execs != null) {
				for (int i = 0; i < execs.length; i++) {
					Class<? extends ExecutorAtualizacaoBD> cl = execs[i];
					log.debug("Executor depois: " + cl.getName());
					ExecutorAtualizacaoBD executorDepois = cl.newInstance();
					executorDepois.executar(contexto);
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		// Reached only when every step above succeeded; a failure leaves this version unsaved.
		salvarVersao(versao);
	}

	private void executarTarget(String target, Map<String, String> props) {
		try {
			Map<String, String> antProps = getAntProperties();
			Map<String, String> mergeProps = new HashMap<String, String>();
			mergeProps.putAll(props);
			// Subclass properties are put last, so a versao_db key from getAntProperties replaces
			// the version id.
			mergeProps.putAll(antProps);
			AntCaller.executeTarget(this.antBuild, target, mergeProps);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Propriedades adicionais passadas aos targets ANT. Em caso de chave repetida, sobrepõem a propriedade "versao_db".
	 * 
	 * @return propriedades para o ANT
	 */
	protected abstract Map<String, String> getAntProperties();

	/**
	 * Salva a versão executada. É chamado somente depois que todos os passos da atualização daquela versão terminaram sem erro.
	 * 
	 * @param versao
	 */
	protected abstract void salvarVersao(VersaoBD versao);

	/**
	 * Informa o prefixo do arquivo de schema. O nome do arquivo de cada versão é formado por prefixo + "_" + id da versão + ".xml" e resolvido
	 * por {@link AtualizacaoAutomaticaBD#getArquivoBD(String)}. <br/>
	 * Ex.: com o prefixo <b>"prefixo"</b>, a versão 1 usa o arquivo <b>"prefixo_1.xml"</b>.
	 * 
	 * @return nome do prefixo
	 */
	protected abstract String getPrefixoArquivoSchema();

	/**
	 * Analogamente a {@link AtualizacaoAutomaticaBD#getPrefixoArquivoSchema()}, informa o prefixo do arquivo de dados. O nome do arquivo de
	 * cada versão é formado por prefixo + "_" + id da versão + ".xml" e resolvido por {@link AtualizacaoAutomaticaBD#getArquivoBD(String)}.
	 * 
	 * @return nome do prefixo
	 */
	protected abstract String getPrefixoArquivoDados();

	/**
	 * Informa o nome do target ANT executado quando a versão muda o schema. O id da versão é passado ao target na propriedade "versao_db".
	 * 
	 * @return nome do target de atualização do schema
	 */
	protected abstract String getTargetAtualizarSchema();

	/**
	 * Informa o nome do target ANT executado quando a versão muda os dados. O id da versão é passado ao target na propriedade "versao_db".
	 * 
	 * @return nome do target de atualização dos dados
	 */
	protected abstract String getTargetAtualizarDados();

	/**
	 * Resolve o arquivo a partir do nome informado (ex.: "prefixo_1.xml").
	 * 
	 * @param nome
	 * @return o arquivo a partir do nome
	 */
	protected abstract File getArquivoBD(String nome);
}
