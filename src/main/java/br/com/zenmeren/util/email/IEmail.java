package br.com.zenmeren.util.email;

import java.util.List;
import java.util.Map;

/**
 * Interface completa para emails. Serve para padronizar os objetos que contem dados de emails.
 */
public interface IEmail {

  String getAssunto();

  void setAssunto(String assunto);

  public String getEmailTxt();

  public void setEmailTxt(String emailTxt);

  public String getEmailHtml();

  public void setEmailHtml(String emailHtml);

  /** remetente do email (nulo = configuracao padrao from) */
  String getFrom();

  /** @return destinatarios do email */
  public String[] getTo();

  /** @param to destinatarios do email */
  public void setTo(String[] to);

  /** @return lista de anexos. Cada item é um <Nome do Arquivo,Arquivo> */
  public List<Map<String, byte[]>> getAttachments();

  TipoEmail getTipo();

  void setTipo(TipoEmail tipo);

  /** charset para o email (UTF-8, ISO-8859-1, etc) */
  public String getCharset();

  /**
   * Adiciona um item ao mapa de parametros, para mesclar o corpo do email com campos personalizados
   * 
   * @param nome
   * @param valor
   */
  public void addParam(String nome, Object valor);

  /**
   * DynamicThreadLocalMailManager fills templatePronto with these params.
   */
  public Map<String, Object> getParams();

  public void setParams(Map<String, Object> params);

  public Object getParam(String nome);

  /** @return SimpleMail deste email */
  SimpleMail getSimpleMail();

  /**
   * Used when getSimpleMail() is null. It also serves as the fallback after a failure when
   * isUtilizarSmtpConta() is true.
   */
  SimpleMail getSimpleMailConta();

  /**
   * When this is not blank in the thread-local email of DynamicThreadLocalMailManager, it becomes
   * the HTML body and the type is set to HTML.
   */
  public String getTemplatePronto();

  public void setTemplatePronto(String templatePronto);

  public Boolean getIsAutomatico();

  public void setIsAutomatico(Boolean isAutomatico);

  OrigemEnvioEmail getOrigemEnvio();

  void setOrigemEnvio(OrigemEnvioEmail origemEnvio);

  /**
   * DynamicThreadLocalMailManager sets HTML whenever it replaces the body with a template.
   */
  public enum TipoEmail {
    TXT, HTML
  }

}
