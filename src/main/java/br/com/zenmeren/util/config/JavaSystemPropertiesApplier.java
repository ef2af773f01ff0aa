/*
 * Copies each non-empty entry of a Config's Properties into the JVM system properties. Run as a
 * program, the first argument names the config to fetch from ConfigPool; otherwise a Config is
 * passed in, and apply() only logs a warning when none is held.
 */
package br.com.zenmeren.util.config;

import java.util.Properties;

import org.apache.log4j.Logger;

public class JavaSystemPropertiesApplier {

  private static final Logger LOG = Logger.getLogger(JavaSystemPropertiesApplier.class);

  private Config config;
  private String configFileName = "";

  public JavaSystemPropertiesApplier(String propertiesFileName) throws IllegalArgumentException {
    this(ConfigPool.getConfig(propertiesFileName));
  }

  public JavaSystemPropertiesApplier(Config config) throws IllegalArgumentException {
    if (config != null) {
      this.config = config;
    } else {
      // configFileName is still the empty string here, so this asks ConfigPool for id "", which
      // the Config constructor rejects with IllegalArgumentException and the non-silent pool call
      // rethrows.
      this.config = ConfigPool.getConfig(configFileName);
    }

    this.configFileName = config != null ? config.getNomeArquivoConfiguracao() : null;
  }

  public static void main(String[] args) {
    if (args != null && args.length > 0) {
      String config = args[0];

      LOG.info("Aplicando configuracoes do arquivo de nome: " + config);

      new JavaSystemPropertiesApplier(config).apply();
    } else {
      LOG.warn("Nenhum parametro informado. A aplicacao de parametros nao prosseguira...");
    }
  }

  public void apply() {
    if (this.config != null) {
      applyConfigurations();
    } else {
      LOG.warn("Nao foi possivel carregar o arquivo " + configFileName + ".properties. As configuracoes nao serao aplicadas.");
    }
  }

  private void applyConfigurations() {
    Properties props = this.config.getProperties();

    if (props != null) {
      // stringPropertyNames also covers keys from the Properties defaults; empty values are
      // skipped, leaving any existing system property of that key unchanged.
      for (String key : props.stringPropertyNames()) {
        String value = props.getProperty(key);

        if (value == null || value.isEmpty()) {
          LOG.warn("Chave '" + key + "' possui valor nulo ou em branco e sera ignorada.");
          continue;
        }

        LOG.debug(String.format("Aplicando propriedade de chave '%s' e valor '%s' ao conjunto de propriedades.", key, value));

        System.setProperty(key, value);
      }
    } else {
      LOG.warn("Nao foi possivel carregar o conjunto de propriedades do arquivo " + this.config.getNomeArquivoConfiguracao() + "As configuracoes nao serao devimente aplicadas.");
    }
  }
}
