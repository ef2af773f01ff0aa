/*
 * Resolves a key by asking each property source in insertion order and returning the first
 * non-null value; a variant substitutes a default for blank results.
 */
package br.com.zenmeren.env;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DefaultPropertyEnvironment implements PropertyEnvironment {

    /**
     * Insertion order sets precedence; getPropertySources hands out this same list.
     */
    private List<PropertySource> propertySources = new ArrayList<PropertySource>();
    
    @Override
    public void addPropertySource(PropertySource propertySource) {
        this.propertySources.add(propertySource);
    }
    
    @Override
    public List<PropertySource> getPropertySources() {
        return this.propertySources;
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        // Blank values such as "  " also yield defaultValue, not just null.
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
    
    /**
     * Retorna o valor da primeira fonte, na ordem de inclusão, que possua a propriedade.
     */
    @Override
    public String getProperty(String key) {
        for (PropertySource p : this.propertySources) {
            String value = p.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        
        return null;
    }
}
