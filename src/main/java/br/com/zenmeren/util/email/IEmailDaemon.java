/*
 * Contract for a background email sender: it is started, accepts queued emails, reports its mode
 * and takes the default-SMTP fallback flag.
 */
package br.com.zenmeren.util.email;

import br.com.zenmeren.util.enuns.ModoEnvioEmail;

public interface IEmailDaemon {

	public void start();

	public void adicionarEmail(IEmail iEmail);

	public ModoEnvioEmail getModo();

	public void setEnviarSimpleMailPadraoSeFalhar(boolean enviarSimpleMailPadraoSeFalhar);

}
