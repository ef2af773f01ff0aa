package br.com.zenmeren.util.fila.http.server;

import javax.jms.Message;

/**
 * Carries a queue message together with the id the client sends back to commit or roll it back.
 */
public interface MensagemTransacionada {

    public String getIdCommit();

    /**
     * Informa o id de commit que deve ser usado no commit desta mensagem.
     * 
     * @param idCommit
     */
    public void setIdCommit(String idCommit);

    /**
     * Retorna a mensagem JMS.
     * 
     * @return javax.jms.Message
     */
    public Message getMessage();

    /**
     * Informa a mensagem do sistema de filas para ser transmitida.
     * 
     * @param message
     */
    public void setMessage(Message message);

}
