/*
 * Typed read and write access to configuration properties where each property name picks its own
 * Apache Commons Configuration object. Every accessor first calls getConfigHandler with the
 * property name, then delegates the read or write to the Configuration returned for it, so a
 * subclass decides which backing store owns which key. The ConfigKey overloads use the key's
 * toString() as the property name and, where no default is passed, fall back to the default text
 * the key carries.
 */
package br.com.zenmeren.util;

import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * Encapsula problemas referentes a Configuration
 * 
 */
public abstract class KeyedConfig {

    /**
     * Called once per access with the exact property name about to be used; the returned
     * Configuration must hold that name, since the same string is then passed to it.
     */
    protected abstract Configuration getConfigHandler(String key);

    public boolean getBoolean(String key, boolean defaultValue) {
        return getConfigHandler(key).getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        // Without a default, a missing key is left to Configuration, which in Commons
        // Configuration throws for primitive getters instead of returning a value.
        return getConfigHandler(key).getBoolean(key);
    }

    public double getDouble(String key, double defaultValue) {
        return getConfigHandler(key).getDouble(key, defaultValue);
    }

    public double getDouble(String key) {
        return getConfigHandler(key).getDouble(key);
    }

    @SuppressWarnings("unchecked")
    public List getList(String key, List defaultValue) {
        return getConfigHandler(key).getList(key, defaultValue);
    }

    @SuppressWarnings("unchecked")
    public List getList(String key) {
        return getConfigHandler(key).getList(key);
    }

    public int getInt(String key, int defaultValue) {
        return getConfigHandler(key).getInt(key, defaultValue);
    }

    public int getInt(String key) {
        return getConfigHandler(key).getInt(key);
    }

    public long getLong(String key, long defaultValue) {
        return getConfigHandler(key).getLong(key, defaultValue);
    }

    public long getLong(String key) {
        return getConfigHandler(key).getLong(key);
    }

    public String getString(String key, String defaultValue) {
        return getConfigHandler(key).getString(key, defaultValue);
    }

    public String getString(String key) {
        return getConfigHandler(key).getString(key);
    }

    public String[] getStringArray(String key) {
        return getConfigHandler(key).getStringArray(key);
    }

    public Object getObject(String key) {
        return getConfigHandler(key).getProperty(key);
    }

    public boolean getBoolean(ConfigKey key, boolean defaultValue) {
        // Handler and property are both resolved from key.toString(), so two ConfigKey objects
        // with the same text address the same property.
        return getConfigHandler(key.toString()).getBoolean(key.toString(), defaultValue);
    }

    public boolean getBoolean(ConfigKey key) {
        // The key's default text is parsed even when the property exists; Boolean.parseBoolean
        // gives true only for "true" ignoring case, so a null or other default becomes false.
        return getConfigHandler(key.toString()).getBoolean(key.toString(),
                Boolean.parseBoolean(key.getValorDefault()));
    }

    public double getDouble(ConfigKey key, double defaultValue) {
        return getConfigHandler(key.toString()).getDouble(key.toString(), defaultValue);
    }

    public double getDouble(ConfigKey key) {
        // Double.parseDouble runs before the lookup, so an unparseable or null default text throws
        // even when the property is present; the int and long overloads below behave the same way.
        return getConfigHandler(key.toString()).getDouble(key.toString(), Double.parseDouble(key.getValorDefault()));
    }

    @SuppressWarnings("unchecked")
    public List getList(ConfigKey key, List defaultValue) {
        return getConfigHandler(key.toString()).getList(key.toString(), defaultValue);
    }

    @SuppressWarnings("unchecked")
    public List getList(ConfigKey key) {
        // Unlike the scalar ConfigKey getters, this one and the string-array and object getters
        // take no fallback from the key.
        return getConfigHandler(key.toString()).getList(key.toString());
    }

    public int getInt(ConfigKey key, int defaultValue) {
        return getConfigHandler(key.toString()).getInt(key.toString(), defaultValue);
    }

    public int getInt(ConfigKey key) {
        return getConfigHandler(key.toString()).getInt(key.toString(), Integer.parseInt(key.getValorDefault()));
    }

    public long getLong(ConfigKey key, long defaultValue) {
        return getConfigHandler(key.toString()).getLong(key.toString(), defaultValue);
    }

    public long getLong(ConfigKey key) {
        return getConfigHandler(key.toString()).getLong(key.toString(), Long.parseLong(key.getValorDefault()));
    }

    public String getString(ConfigKey key, String defaultValue) {
        return getConfigHandler(key.toString()).getString(key.toString(), defaultValue);
    }

    public String getString(ConfigKey key) {
        // Here the default text is used as is, with no parsing, so a missing property yields
        // getValorDefault() itself.
        return getConfigHandler(key.toString()).getString(key.toString(), key.getValorDefault());
    }

    public String[] getStringArray(ConfigKey key) {
        return getConfigHandler(key.toString()).getStringArray(key.toString());
    }

    public Object getObject(ConfigKey key) {
        return getConfigHandler(key.toString()).getProperty(key.toString());
    }

    /**
     * seta uma property. o ideal é nunca usar essa API, mas prudentemente sempre usar uma chave
     * 
     * @param key chave
     * @param newValue valor a ser setado
     */
    public void setProperty(String key, Object newValue) {
        getConfigHandler(key).setProperty(key, newValue);
    }

    /**
     * seta uma property a partir de uma chave
     * 
     * @param key chave
     * @param newValue valor a ser setado
     */
    public void setProperty(ConfigKey key, Object newValue) {
        // Routing through the String overload keeps handler choice identical for both write paths.
        setProperty(key.toString(), newValue);
    }

    public static interface ConfigKey {

        /**
         * Text form of the key's fallback value; numeric and boolean getters parse it, so it must
         * be parseable as the type requested.
         */
        String getValorDefault();

    }

}
