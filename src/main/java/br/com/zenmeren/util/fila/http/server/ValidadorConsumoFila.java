package br.com.zenmeren.util.fila.http.server;

import java.util.Map;

/**
 * Um validador de consumo de mensagens. Pode ser implementado por demanda
 * e aplicado especificamente para uma fila ou globalmente a todas 
 * 
 */
public interface ValidadorConsumoFila {

    /**
     * Throwing ValidacaoAcessoFilaException makes the consume request answer with ERRO_VALIDACAO
     * and no message.
     */
    public void validar(String nomeFila, String user, String selector, String tipoConsumo, 
                        Map<String, Object> propriedades) throws ValidacaoAcessoFilaException;
}
