/*
 * Supplies the connection settings that FilaHttp passes to each producer and consumer it creates.
 */
package br.com.zenmeren.util.fila.http;

public interface FilaHttpConnectionConfigProvider {

    EnfileiradorConnectionConfig getConfig();
}
