package br.com.zenmeren.util.email;

import java.util.EventListener;

import javax.mail.Address;

/**
 * Interface de listener de eventos de email.
 */
public interface EmailListener extends EventListener {

    /**
     * Metodo chamado quando houver algum erro ao enviar o email
     *
     * @param evento objeto evento do email
     * @param iEmail objeto IEmail que falhou
     * @param e motivo da falha
     */
    void emailFalhou(EmailEvent evento, IEmail iEmail, Throwable e);

    /**
     * Metodo chamado quando o emails foi enviado com sucesso
     *
     * @param evento objeto evento do email
     * @param iEmail objeto IEmail que foi enviado corretamente
     */
    void emailEnviado(EmailEvent evento, IEmail iEmail);

    /**
     * Metodo chamado quando houve a remocao de assinantes, devido ao erro <code>SendFailedException</code> e
     * <code>AddressException</code>
     *
     * @param evento objeto evento do email
     * @param iEmail objeto IEmail que falhou o envio
     * @param enderecos enderecos que foram removidos dos destinatarios
     */
    void emailsInvalidosRemovidos(EmailEvent evento, IEmail iEmail, Address[] enderecos);

    /**
     * Metodo chamado em caso de falha de envio do email. Pode ser utilizado para utilizar um SimpleMail carregado do
     * banco com conta padrao e etc, para reenviar um email.
     */
    void buscarSimpleMailAtualizado(IEmail iEmail);

} // fim da interface EmailListener
