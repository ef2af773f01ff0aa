/*
 * Checked exception that RequestCache.getInstance throws when asked for settings that differ from
 * those of its existing instance.
 */
package br.com.zenmeren.util.fila.http.cache;

public class InvalidInitializationException extends Exception {

    public InvalidInitializationException(final String message) {
        super(message);
    }
}
