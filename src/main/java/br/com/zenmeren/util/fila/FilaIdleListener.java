package br.com.zenmeren.util.fila;

/**
 * Indica que o gerenciador está ocioso ou ativo.
 */
public interface FilaIdleListener
{
    /**
     * Called with true on entering idle and false on leaving it.
     */
    void setIdle(boolean idle);
}
