/*
 * Single-method contract for looking up a property value by key.
 */
package br.com.zenmeren.env;

public interface PropertySource {

    public abstract String getProperty(String key);

}
