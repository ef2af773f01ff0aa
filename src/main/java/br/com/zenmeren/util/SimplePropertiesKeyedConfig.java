/*
 * Properties-file configuration without per-key defaults.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.configuration.ConfigurationException;

public class SimplePropertiesKeyedConfig extends PropertiesKeyedConfig
{
    private static final long serialVersionUID = 8021438022379681415L;
    
    public SimplePropertiesKeyedConfig(File configFile) throws ConfigurationException
    {
        super(configFile);
    }
    
    public SimplePropertiesKeyedConfig(String classpathConfigFilePath) throws ConfigurationException, FileNotFoundException
    {
        super(classpathConfigFilePath);
    }
    
    @Override
    protected String getDefaultValue(String key)
    {
        // Because this returns null, getProperty(key) returns null for an absent key instead of a
        // fallback.
        return null;
    }
}
