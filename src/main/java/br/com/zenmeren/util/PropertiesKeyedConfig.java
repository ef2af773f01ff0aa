/*
 * Backs KeyedConfig with one PropertiesConfiguration, loaded at construction and returned for
 * every key, so setProperty saves to that file. Subclasses still provide getDefaultValue.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public abstract class PropertiesKeyedConfig extends KeyedConfig
{
    private static final long serialVersionUID = -3811931622726941841L;
    
    private Configuration config;
    
    public PropertiesKeyedConfig(File configFile) throws ConfigurationException
    {
        config = new PropertiesConfiguration(configFile);
    }
    
    public PropertiesKeyedConfig(String classpathConfigFilePath) throws ConfigurationException, FileNotFoundException
    {
        config = new PropertiesConfiguration(Arquivo.getArquivoRelativoClasspath(classpathConfigFilePath));
    }
    
    @Override
    protected Configuration getConfigHandler(String key)
    {
        // The key is ignored because one file holds every setting.
        return config;
    }
}
