/*
 * A mutable holder with no checks: both fields start null and change only through the accessors
 * below.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.http.EnfileiradorHttp;

/**
 * Enqueue response holding a status and a reason.
 */
public class RespostaEnfileiramento {

    /**
     * The status type is nested in EnfileiradorHttp, unlike the consumption response's
     * STATUS_CONSUMO.
     */
    private EnfileiradorHttp.STATUS_ENFILEIRAMENTO cStat;
    private String xMotivo;

    public EnfileiradorHttp.STATUS_ENFILEIRAMENTO getCStat() {
        return cStat;
    }

    public void setCStat(EnfileiradorHttp.STATUS_ENFILEIRAMENTO stat) {
        cStat = stat;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    public void setXMotivo(String motivo) {
        xMotivo = motivo;
    }
}
