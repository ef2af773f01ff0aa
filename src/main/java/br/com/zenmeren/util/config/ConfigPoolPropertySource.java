/*
 * Adapts a pooled Config to PropertySource: the constructor fetches it from ConfigPool by name,
 * and lookups forward to it.
 */
package br.com.zenmeren.util.config;

import br.com.zenmeren.env.PropertySource;

public class ConfigPoolPropertySource implements PropertySource {
    private Config config;

    public ConfigPoolPropertySource(String pathFileConfig) {
        config = ConfigPool.getConfig(pathFileConfig);
    }

    @Override
    public String getProperty(String key) {
        return config.getProperty(key);
    }

}
