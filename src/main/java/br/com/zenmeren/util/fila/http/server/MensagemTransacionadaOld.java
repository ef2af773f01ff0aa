package br.com.zenmeren.util.fila.http.server;

import javax.jms.Message;

/**
 * Carries the JMS message itself, as answered to clients older than message protocol 2.0.
 */
public class MensagemTransacionadaOld implements MensagemTransacionada {

    private String idCommit;
    private Message message;

    @Override
    public String getIdCommit() {
        return idCommit;
    }

    @Override
    public void setIdCommit(String idCommit) {
        this.idCommit = idCommit;
    }

    @Override
    public Message getMessage() {
        return message;
    }

    @Override
    public void setMessage(Message message) {
        this.message = message;
    }
}
