package br.com.zenmeren.env;

import java.util.Properties;

public class SystemPropertiesPropertySource implements PropertySource {

    private Properties properties;
    
    /**
     * Cria uma instância que irá recuperar as propriedades a partir das propriedades de sistema da JVM.
     */
    public SystemPropertiesPropertySource() {
        this(System.getProperties());
    }
    
    /**
     * Cria uma instância que irá recuperar as propriedades a partir das propriedades informadas.
     */
    public SystemPropertiesPropertySource(Properties properties) {
        this.properties = properties;
    }
    
    @Override
    public String getProperty(String key) {
        return this.properties.getProperty(key);
    } 
}
