package br.com.zenmeren.env;

import java.util.Map;

public class SystemEnvironmentPropertySource implements PropertySource {

    private Map<String, String> environmentProperties;
    
    /**
     * Cria uma instância que irá recuperar as propriedades a partir de variáveis de ambiente do sistema.
     */
    public SystemEnvironmentPropertySource() {
        this(System.getenv());
    }
    
    /**
     * Cria uma instância que irá recuperar as propriedades a partir do mapa informado.
     * 
     * @param environmentProperties Um mapa contendo as propriedades a serem recuperadas.
     */
    public SystemEnvironmentPropertySource(Map<String, String> environmentProperties) {
        // The map is stored as given, not copied, so later changes the caller makes to it show up
        // in lookups.
        this.environmentProperties = environmentProperties;
    }
    
    @Override
    public String getProperty(String key) {
        // Returns null for an absent key, which lets an environment fall through to its next
        // source.
        return this.environmentProperties.get(key);
    } 
}
