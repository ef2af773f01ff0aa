package br.com.zenmeren.util.config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Pool de arquivos de propriedades, usando o design pattern Flyweight
 */
public class ConfigPool {
  private static final Logger LOG = Logger.getLogger(ConfigPool.class);

  /**
   * Configs without a directory, keyed by id. Each Config stays cached until removed, so later
   * edits to its file are seen only if it is dynamic.
   */
  private static final Map<String, Config> CONFIGS = new HashMap<>(64);
  /**
   * Per-directory caches keyed by canonical path, so different spellings of the same directory
   * share Configs.
   */
  private static final Map<String, Map<String, Config>> DIR_CONFIGS = new HashMap<>();

  private ConfigPool() {
  }
  
  /**
   * Retorna uma configuracao a partir do seu nomeCompletoEntidade
   * 
   * @param id
   *          Identificador da restricao de configuracao
   * @return objeto de configuracao
   */
  public static Config getConfig(final String id) {
    return getConfig(id, false);
  }

  /**
   * Retorna uma configuracao a partir do seu nomeCompletoEntidade
   * 
   * @param id
   *          Identificador da restricao de configuracao
   * @param silent
   *          controla se deve lancar excecoes
   * @return objeto de configuracao, mesmo que nao tenha sido criada no ato de chamar este metodo
   */
  public static Config getConfig(final String id, final boolean silent) {
    return getConfig(id, silent, null);
  }

  /**
   * Retorna uma configuracao a partir do seu nomeCompletoEntidade em um determinado {@code diretorio}
   * 
   * @param id
   *          Identificador da restricao de configuracao
   * @param silent
   *          controla se deve lancar excecoes
   * @param diretorio
   *          diretório onde está o arquivo de configuração que deve ser carregado
   * @return objeto de configuracao, mesmo que nao tenha sido criada no ato de chamar este metodo
   */
  public static Config getConfig(final String id, final boolean silent, File diretorio) {
    Map<String, Config> mapConfig;
    try {

      if (diretorio == null) {
        mapConfig = CONFIGS;
      } else {
        try {
          mapConfig = getDirConfig(diretorio);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      if (mapConfig == null) {
        return null;
      }

      Config c = mapConfig.get(id);

      if (c == null) {
        // Cached only after a successful load, so a failed id is attempted again on the next call.
        c = new Config(id, diretorio);

        LOG.info("Config: '" + c.getNomeArquivoConfiguracao() + "' criada com sucesso!");
        mapConfig.put(id, c);
      }

      return c;
    } catch (RuntimeException e) {
      if (!silent) {
        throw e;
      }
      LOG.warn(e.getMessage());
      return null;
    }

  }

  /**
   * Retorna o mapa de config para o diretorio passado
   * @param diretorio
   */
  private static synchronized Map<String, Config> getDirConfig(File diretorio) throws IOException {
    Map<String, Config> map = DIR_CONFIGS.get(diretorio.getCanonicalPath());

    if (map == null) {
      map = new HashMap<>();
      DIR_CONFIGS.put(diretorio.getCanonicalPath(), map);
    }

    return map;
  }

  public static Config getConfig(final String id, final File diretorio) {
    return getConfig(id, false, diretorio);
  }

  /**
   * Remove a config do pool para que possa ser recarregada do arquivo de configuração
   * 
   * @param config
   *          - configuração a ser removida
   * @param diretorio
   *          - caminho de onde a configuração está
   * @return true caso tenha removido do pool com sucesso, false caso não tenha achado ou não tenha conseguido remover do pool
   */
  public static Boolean removerConfigDoPool(Config config, String diretorio) {
    // Directory maps are stored under canonical paths, so diretorio must be in that form to match.
    // Removing it drops every Config of that directory.
    boolean result = false;

    if (CONFIGS.containsKey(config.getId())) {
      result = CONFIGS.remove(config.getId()) != null;
    }

    if (DIR_CONFIGS.containsKey(diretorio)) {
      result = DIR_CONFIGS.remove(diretorio) != null;
    }

    return result;
  }
}
