/*
 * Enqueue check, registered per queue or globally through the servlet; it reports a refusal by
 * throwing ValidacaoAcessoFilaException.
 */
package br.com.zenmeren.util.fila.http.server;

import java.util.Map;

public interface ValidadorAcessoFila {

    public void validar(String nomeFila, String user, String msg, Map<String, ? super Object> propriedades,
        Map<String, Object> propriedadeSaida) throws ValidacaoAcessoFilaException;

}
