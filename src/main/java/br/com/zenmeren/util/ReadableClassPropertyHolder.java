/*
 * Scopes lookups by class: each key is prefixed with the class's simple name and "$" before
 * delegating, so class Foo and key "x" read "Foo$x".
 */
package br.com.zenmeren.util;

public class ReadableClassPropertyHolder implements ReadablePropertyHolder
{
    private final String simpleClassName;
    private final ReadablePropertyHolder props;
    
    public ReadableClassPropertyHolder(ReadablePropertyHolder props, Class<?> simpleClassName)
    {
        this.props = props;
        this.simpleClassName = simpleClassName.getSimpleName();
    }
    
    @Override
    public String getProperty(String key)
    {
        return props.getProperty(simpleClassName + "$" + key);
    }
    
    @Override
    public String getProperty(String key, String defaultValue)
    {
        return props.getProperty(simpleClassName + "$" + key, defaultValue);
    }
}
