/*
 * A property source that aggregates other sources and adds lookup with a default value.
 */
package br.com.zenmeren.env;

import java.util.List;

public interface PropertyEnvironment extends PropertySource {

    void addPropertySource(PropertySource propertySource);

    List<PropertySource> getPropertySources();

    String getProperty(String key, String defaultValue);

}
