package br.com.zenmeren.util.email;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.email.exception.CloneBeanRuntimeException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Gerenciador de email que utiliza um ThreadLocal com um IEmail definido por {@link #setDynamicTemplate(IEmail)}.
 * Depois de cada envio o ThreadLocal e limpo.<br/>
 * 
 * <p>
 * Caso o IEmail do ThreadLocal esteja diferente de nulo a instancia dessa classe vai sobrescrever alguns
 * comportamentos:<br/>
 * <ul>
 * <li>A lista de destinatarios que sera considerada é a que esta dentro do IEmail do ThreadLocal, se nao for vazia
 * <li>Caso o IEmail do ThreadLocal tenha o template pronto, esse sera o conteudo HTML do email, caso nao tenha sera
 * utilizado o conteudo do email passado por parametro
 * <li>Utiliza o assunto do IEmail do ThreadLocal como titulo nos casos em que ele nao seja nulo, e nao vazio.
 * </ul>
 * ATENCAO: o metodo {@link #setDynamicTemplate(IEmail)} deve ser chamado antes do envio de email, na mesma thread que
 * realiza o envio.
 * </p>
 */
public class DynamicThreadLocalMailManager extends MailManager {

  /**
   * The field is static, so all instances share one value per thread, set by setDynamicTemplate on
   * the sending thread.
   */
  private static ThreadLocal<IEmail> dynamicTemplateThreadLocal = new ThreadLocal<IEmail>();

  public DynamicThreadLocalMailManager(SimpleMail simpleMail) {
    super(simpleMail);
  }

  public static void setDynamicTemplate(IEmail iemail) {
    dynamicTemplateThreadLocal.set(iemail);
  }

  @Override
  protected String getTitulo(String titulo) {
    IEmail iemail = dynamicTemplateThreadLocal.get();
    // A null or blank subject in the thread-local email falls back to the given title.
    return (iemail != null && StringUtils.isNotBlank(iemail.getAssunto())) ? iemail.getAssunto() : titulo;
  }

  @Override
  protected void enviar(IEmail iemailParam) throws FalhaEmailException {

    try {
      IEmail iemailClone;
      try {
        // The overrides below are applied to a BeanUtils clone, so the caller's IEmail is not
        // altered. Params are handed over from the original only when not empty.
        iemailClone = (IEmail) BeanUtils.cloneBean(iemailParam);
        if ((iemailParam.getParams() != null) && (!iemailParam.getParams().isEmpty())) {
          iemailClone.setParams(iemailParam.getParams());
        }
      } catch (Exception e) {
        // Any cloning failure escapes as the unchecked CloneBeanRuntimeException, not as
        // FalhaEmailException.
        throw new CloneBeanRuntimeException(e);
      }

      IEmail iemailTL = dynamicTemplateThreadLocal.get();
      if (iemailTL != null) {
        if ((iemailTL.getTo() != null) && (iemailTL.getTo().length > 0)) {
          iemailClone.setTo(iemailTL.getTo());
        }

        String emailTemmplateDb = iemailTL.getTemplatePronto();
        if (StringUtils.isNotBlank(emailTemmplateDb)) {
          // The template is filled with the clone's params, and the email is then forced to HTML.
          emailTemmplateDb = aplicarTemplatePronto(emailTemmplateDb, iemailClone.getParams());
          iemailClone.setTipo(IEmail.TipoEmail.HTML);
          iemailClone.setEmailHtml(emailTemmplateDb);
        }
      }

      super.enviar(iemailClone);
    }
    finally {
      // Cleared in finally, so the template applies to one send only, even when it fails. A pooled
      // thread would otherwise carry it into the next send.
      dynamicTemplateThreadLocal.remove();
    }
  }
}
