package br.com.zenmeren.util.fila;

/**
 * Define métodos básicos para interação com filas.
 */
public interface Fila
{
    /**
     * @return o nome da fila com a qual essa instância irá se comunicar
     */
    String getNomeFila();

    /**
     * @return a quantidade de mensagens que estão na fila
     * @throws EnfileiramentoException se houver algum erro ao tentar contar as mensagens na fila
     */
    int contarMensagens() throws EnfileiramentoException;
}
