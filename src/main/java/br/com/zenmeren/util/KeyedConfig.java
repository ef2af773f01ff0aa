/*
 * Reads and writes typed settings through a Configuration that subclasses choose per key through
 * getConfigHandler. Most getters come in a String-key form and a ConfigKey form. The ConfigKey
 * forms use key.toString() as the property name and, when no default is passed, parse
 * getValorDefault() as the fallback. Writes end in setProperty(String, Object), which sets or
 * clears the value and then saves it when the handler, or a composite handler's in-memory part, is
 * a PropertiesConfiguration. The ReadablePropertyHolder methods map onto getString, taking
 * defaults from getDefaultValue.
 */
package br.com.zenmeren.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConversionException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class KeyedConfig implements Serializable, ReadablePropertyHolder
{
    private static final Logger LOG = Logger.getLogger(KeyedConfig.class);

    /**
     * Its toString() is the property name used by every ConfigKey overload, and getValorDefault()
     * gives the default as text, which the typed getters parse.
     */
    public interface ConfigKey
    {
        String getValorDefault();
    }

    public interface ConfigEditavelKey extends ConfigKey
    {
        Boolean getIsMapeado();
    }

    private static final long serialVersionUID = 5633588277426144372L;

    /*
     * HANDLER DE CONFIGURACAO
     */
    protected abstract Configuration getConfigHandler(String key);

    /*
     * String keys
     */

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return getConfigHandler(key).getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key)
    {
        // By the Configuration contract, the forms without a default throw NoSuchElementException
        // for an absent key and ConversionException for a value that can't be converted.
        return getConfigHandler(key).getBoolean(key);
    }

    public double getDouble(String key, double defaultValue)
    {
        return getConfigHandler(key).getDouble(key, defaultValue);
    }

    public double getDouble(String key)
    {
        return getConfigHandler(key).getDouble(key);
    }

    public List getList(String key, List defaultValue)
    {
        return getConfigHandler(key).getList(key, defaultValue);
    }

    public List getList(String key)
    {
        return getConfigHandler(key).getList(key);
    }

    public int getInt(String key, int defaultValue)
    {
        return getConfigHandler(key).getInt(key, defaultValue);
    }

    public int getInt(String key)
    {
        return getConfigHandler(key).getInt(key);
    }

    public long getLong(String key, long defaultValue)
    {
        return getConfigHandler(key).getLong(key, defaultValue);
    }

    public long getLong(String key)
    {
        return getConfigHandler(key).getLong(key);
    }

    public String getString(String key)
    {
        // With a null default, an absent key returns null instead of throwing.
        return getString(key, null);
    }

    public String getString(String key, String defaultValue)
    {
        String value = null;
        try {
            value = getConfigHandler(key).getString(key, defaultValue);
        } catch (ConversionException e) {
            // When the stored object can't be read as a String, it is read again as a boolean and
            // then as a long, and the result is turned into text. If the long read also fails, its
            // ConversionException propagates.
            try {
                LOG.warn(String.format("Key '%s' doesnt map to a String. Trying with boolean.", key));
                value = Boolean.toString(getConfigHandler(key).getBoolean(key));
            } catch (ConversionException e2) {
                LOG.warn(String.format("Key '%s' doesnt map to a Boolean. Trying with long.", key));
                value = Long.toString(getConfigHandler(key).getLong(key));
            }
        }
        // Trims the value, including a returned default, so " 8080 " becomes "8080"; a null value
        // stays null.
        return StringUtils.trim(value);
    }

    public String[] getStringArray(String key)
    {
        return getConfigHandler(key).getStringArray(key);
    }

    public Object getObject(String key)
    {
        // Returns the raw stored object, with no conversion or trimming.
        return getConfigHandler(key).getProperty(key);
    }

    /*
     * ConfigKey keys
     */

    public boolean getBoolean(ConfigKey key, boolean defaultValue)
    {
        // When a default is passed, getValorDefault() is ignored.
        return getConfigHandler(key.toString()).getBoolean(key.toString(), defaultValue);
    }

    public boolean getBoolean(ConfigKey key)
    {
        Configuration handler = getConfigHandler(key.toString());
        // Boolean.parseBoolean gives false for anything but "true" in any case, including null, so
        // a default of "yes" yields false.
        return handler.getBoolean(key.toString(), Boolean.parseBoolean(key.getValorDefault()));
    }

    public double getDouble(ConfigKey key, double defaultValue)
    {
        return getConfigHandler(key.toString()).getDouble(key.toString(), defaultValue);
    }

    public double getDouble(ConfigKey key)
    {
        // The default is parsed before the lookup, so a null or non-numeric getValorDefault()
        // throws here even when the key is set.
        return getConfigHandler(key.toString()).getDouble(key.toString(),
                Double.parseDouble(key.getValorDefault()));
    }

    public List<String> getList(ConfigKey key, List defaultValue)
    {
        return getConfigHandler(key.toString()).getList(key.toString(), defaultValue);
    }

    public List<String> getList(ConfigKey key)
    {
        return getConfigHandler(key.toString()).getList(key.toString());
    }

    public int getInt(ConfigKey key, int defaultValue)
    {
        try
        {
            // If the typed read fails for any reason, the catch reads the value again as a string,
            // with the default as text, and parses it with Integer.parseInt. A
            // NumberFormatException from that parse is not caught.
            return getConfigHandler(key.toString()).getInt(key.toString(), defaultValue);
        }
        catch (Exception e)
        {
            return Integer.parseInt(getConfigHandler(key.toString()).getString(key.toString(), defaultValue + ""));
        }
    }

    public int getInt(ConfigKey key)
    {
        try
        {
            // Integer.parseInt on the key's default runs inside the try, so a non-numeric default
            // lands in the catch, which parses the stored string directly. For example, with
            // default "abc", a stored "5" returns 5, while an absent key makes parseInt("abc")
            // throw.
            return getConfigHandler(key.toString()).getInt(key.toString(),
                    Integer.parseInt(key.getValorDefault()));
        }
        catch (Exception e)
        {
            return Integer.parseInt(getConfigHandler(key.toString()).getString(key.toString(),
                    key.getValorDefault()));
        }
    }

    public long getLong(ConfigKey key, long defaultValue)
    {
        try
        {
            // Uses the same fallback as the int getters, with Long.parseLong.
            return getConfigHandler(key.toString()).getLong(key.toString(), defaultValue);
        }
        catch (Exception e)
        {
            return Long.parseLong(getConfigHandler(key.toString()).getString(key.toString(), String.valueOf(defaultValue)));
        }
    }

    public long getLong(ConfigKey key)
    {
        try
        {
            return getConfigHandler(key.toString()).getLong(key.toString(),
                    Long.parseLong(key.getValorDefault()));
        }
        catch (Exception e)
        {
            return Long.parseLong(getConfigHandler(key.toString()).getString(key.toString(),
                    key.getValorDefault()));
        }
    }

    public String getString(ConfigKey key, String defaultValue)
    {
        // Delegates to the String-key getString, so it gets the same trimming and the boolean/long
        // fallback.
        return getString(key.toString(), defaultValue);
    }

    public String getString(ConfigKey key)
    {
        // The key's default is trimmed too, since trimming applies to whatever getString returns.
        return getString(key.toString(), key.getValorDefault());
    }

    public String[] getStringArray(ConfigKey key)
    {
        return getConfigHandler(key.toString()).getStringArray(key.toString());
    }

    public Object getObject(ConfigKey key)
    {
        return getConfigHandler(key.toString()).getProperty(key.toString());
    }

    /*
     * Escrita de propriedades
     */

    public void setProperty(ConfigKey key, Object newValue)
    {
        // Writes even when newValue equals the key's default.
        setProperty(key, newValue, false);
    }

    public void setProperty(ConfigKey key, Object newValue, boolean somenteSeDiferenteDoPadrao)
    {
        logSetProperty(key, newValue);
        // With the flag set and newValue's text equal to the default, any stored value is removed
        // rather than written, so reads fall back to the default. For example, with default "10",
        // setting 10 clears a stored "25".
        if (somenteSeDiferenteDoPadrao && key.getValorDefault() != null && newValue != null
                && key.getValorDefault().equals(newValue.toString()))
        {
            // ja que o valor eh o que deveria ser, elimina o que hah de
            // customizado
            String curval = getString(key, null);
            if (curval != null)
            {
                // Passing null through the two-argument overload reaches the String-key setter,
                // which clears the property and saves.
                setProperty(key, (Object)null);
            }
            return;
        }
        if (somenteSeDiferenteDoPadrao && key.getValorDefault() != null && newValue != null
                && key.getValorDefault().equals(newValue.toString()))
        {
            String curval = getString(key, null);
            if (curval == null || curval.equals(key.getValorDefault()))
            {
                // eh a mesma coisa
                return;
            }
        }
        // Reached whenever the flag is false, the default or newValue is null, or the texts
        // differ. A null newValue clears the property.
        setProperty(key.toString(), newValue);
    }

    /**
     * Stores the list as one comma-joined string without spaces, so [a, b, c] becomes "a,b,c". A
     * null or empty list leaves str null, which clears the property. A null element throws
     * NullPointerException at toString().
     */
    public void setProperty(ConfigKey key, List list)
    {
        String str = null;
        if (CollectionUtils.isNotEmpty(list))
        {
            StringBuilder sb = new StringBuilder();
            boolean comma = false;
            for (Object object : list)
            {
                String value = object.toString();
                // The comma flag puts the separator only between items, never before the first
                // one.
                sb.append((comma) ? "," : "").append(value);
                comma = true;
            }
            str = sb.toString();
        }
        setProperty(key.toString(), str);
    }

    public void setProperty(String key, Object newValue)
    {
        logSetProperty(key, newValue);
        Configuration conf = getConfigHandler(key);
        // A null value removes the key instead of storing null.
        if (newValue != null)
        {
            conf.setProperty(key, newValue);
        }
        else
        {
            conf.clearProperty(key);
        }
        // se o handler for composto, pegar o inferior (properties config) para
        // salvar
        if (conf instanceof CompositeConfiguration)
        {
            // For a composite handler, the in-memory part is the one saved, provided it is a
            // PropertiesConfiguration.
            CompositeConfiguration composite = (CompositeConfiguration)conf;
            Configuration primary = composite.getInMemoryConfiguration();
            if (primary instanceof PropertiesConfiguration)
            {
                conf = primary;
            }
        }
        // A handler of any other kind is changed in memory only, and nothing is saved.
        if (conf instanceof PropertiesConfiguration)
        {
            PropertiesConfiguration pconf = (PropertiesConfiguration)conf;
            try
            {
                // Writes the whole configuration back to its file, so every pending change in that
                // handler is persisted, not only this key.
                pconf.save();
            }
            catch (ConfigurationException e)
            {
                // The error message carries the value, the key and the file's base path, and keeps
                // the cause.
                throw new RuntimeException(String.format(
                        "Falha ao salvar o valor '%s' para a propriedade '%s' no arquivo '%s': %s", newValue, key,
                        pconf.getBasePath(), e.getMessage()), e);
            }
        }
    }

    public String getStringFromList(ConfigKey key)
    {
        return getStringFromList(key.toString(), key.getValorDefault());
    }

    @SuppressWarnings("unchecked")
    public String getStringFromList(String key, String defaultValue)
    {
        // Only an ArrayList value is joined, using ", ", so [a, b] gives "a, b" and an empty list
        // gives "". A String is returned as is, without trimming. Anything else, including null
        // for an absent key, returns defaultValue.
        Object value = getObject(key);
        if (value instanceof ArrayList)
        {
            List<String> list = (ArrayList)value;
            StringBuilder stringBuilder = new StringBuilder();

            for (String v : list)
            {
                if (stringBuilder.length() > 0)
                    stringBuilder.append(", ");

                stringBuilder.append(v);
            }

            return stringBuilder.toString();
        }
        else if (value instanceof String)
        {
            return (String)value;
        }
        else
        {
            return defaultValue;
        }
    }

    private void logSetProperty(Object key, Object newValue)
    {
        // Runs before any check, so a write that ends up skipped or turned into a removal is still
        // logged at debug level.
        LOG.debug(String.format("Trying to set prop '%s' with value '%s'", key.toString(),
                (newValue != null) ? newValue.toString() : "null"));
    }

    @Override
    public String getProperty(String key)
    {
        // The default comes from the subclass through getDefaultValue.
        return getString(key, getDefaultValue(key));
    }

    @Override
    public String getProperty(String key, String defaultValue)
    {
        return getString(key, defaultValue);
    }

    protected abstract String getDefaultValue(String key);
}
