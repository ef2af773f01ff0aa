/*
 * A plain holder that consumption code fills through setters and reads through getters; nothing is
 * validated, so each field stays null until it is set.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.http.STATUS_CONSUMO;

/**
 * Consumption response holding a status, a reason and one transacted message.
 */
public class RespostaConsumo {

    private STATUS_CONSUMO cStat;
    private String xMotivo;
    /**
     * Declared by the interface type, so any implementation, such as MensagemTransacionadaOld, can
     * be stored here.
     */
    private MensagemTransacionada mensagem;

    public MensagemTransacionada getMensagem() {
        return mensagem;
    }

    public void setMensagem(MensagemTransacionada mensagem) {
        this.mensagem = mensagem;
    }

    public STATUS_CONSUMO getCStat() {
        return cStat;
    }

    public void setCStat(STATUS_CONSUMO stat) {
        cStat = stat;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    public void setXMotivo(String motivo) {
        xMotivo = motivo;
    }
}
