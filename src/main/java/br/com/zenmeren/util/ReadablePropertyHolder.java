/*
 * Read-only access to string properties, with an optional default.
 */
package br.com.zenmeren.util;

public interface ReadablePropertyHolder
{
    String getProperty(String key);
    
    String getProperty(String key, String defaultValue);
}
