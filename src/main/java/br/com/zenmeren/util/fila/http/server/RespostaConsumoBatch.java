/*
 * Response body for CONSUMIR_BATCH, written as XML by XStream: a status, its reason text and the
 * messages taken. The servlet treats a still-null cStat as a normal end of the loop, and mensagens
 * stays null after a validation error.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.util.fila.http.STATUS_CONSUMO;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

public class RespostaConsumoBatch {

    private STATUS_CONSUMO cStat;
    private String xMotivo;
    @XStreamImplicit
    private List<MensagemTransacionada> mensagens;

    public List<MensagemTransacionada> getMensagens() {
        return mensagens;
    }

    public void setMensagens(List<MensagemTransacionada> mensagens) {
        this.mensagens = mensagens;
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
