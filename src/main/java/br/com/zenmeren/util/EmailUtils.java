package br.com.zenmeren.util;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe utilitária para realizar validações e tratamentos a serem realizados pelo domínio de e-mails 
 * do sistema
 * 
 *
 */
public final class EmailUtils {
  private static final Logger LOG = Logger.getLogger(EmailUtils.class);

  private EmailUtils() {
    // EMPTY
  }
  
  /**
   * Corrige os e-mails informados, tentando recuperar os inválidos a partir do padrão de endereço de e-mail.
   * E-mails em branco ou mascarados são descartados. Os e-mails retornados não se repetem e ficam em ordem alfabética.
   * 
   * @param mails - e-mails a serem filtrados e corrigidos.
   * @return e-mails filtrados e corrigidos, prontos para serem utilizados
   */
  public static String[] corrigirEnderecoDeEmail(String[] mails) {

      // Fallback pattern, used only after InternetAddress rejects an address. The final label is
      // limited to 2 to 4 letters.
      String patternMail = "\\b[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b";
      Pattern regexPattern = Pattern.compile(patternMail);
      Set<String> auxList = new TreeSet<String>();
      
      // A null array throws NullPointerException. Null or blank entries are skipped.
      for (String mail : mails) {
          if (StringUtils.isNotBlank(mail) && !isEmailMascarado(mail)) {
              validarEmail(regexPattern, auxList, mail);
          }
      }

      int listSize = auxList.size();
      
      LOG.debug(String.format("Quantidade de emails informados para correcao: %d. Quantidade de emails validos retornados: %d", mails.length, listSize));

      // Sized exactly, so toArray fills this array instead of allocating a new one.
      return auxList.toArray(new String[listSize]);
  }

  /**
   * Adds the address as given when it is valid, otherwise the first pattern match found inside it.
   */
  private static void validarEmail(Pattern regexPattern, Set<String> auxList, String mail) {
      try {
          InternetAddress intAddrs = new InternetAddress(mail);
          intAddrs.validate();
          // The original string is stored, not a normalized form.
          auxList.add(mail);
      } catch (AddressException e) {

          LOG.debug(mail + ": endereco de email invalido. Iniciando tentativa de recuperacao...");

          Matcher mat = regexPattern.matcher(mail);
          if (!mat.matches()) {
              LOG.debug("Endereco de email nao bate com o padrao. Iniciando reset do Matcher...");
              // reset() clears the state left by matches(), so find() scans from the start of the
              // string.
              mat.reset();
              // Only the first matching substring is kept, so text holding two addresses yields
              // just the first.
              if (mat.find()) {
                  LOG.debug("Endereco de email invalido recuperado com sucesso: " + mat.group());
                  auxList.add(mat.group());
                  return;
              }
          }
          LOG.warn(String.format("Endereco de e-mail invalido e nao recuperado sera ignorado: '%s'. Motivo: %s", mail, e.getMessage()), e);
      }
  }

 /**
  * Determina se um endereço de e-mail foi mascarado.
  * 
  * Considera-se um endereço mascarado aquele que tenha pelo menos um asterisco antes do arroba e pelo menos um
  * entre o arroba e o último ponto, como em: te**@2***o.com  
  * 
  * @param email - Endereço de e-mail a ser verificado
  * @return true: mascarado; false caso contrário.
  */
  private static boolean isEmailMascarado(String email) {
      // Splits at the first '@'. The domain part may still contain more '@' characters.
      int atIndex = email.indexOf('@');
      if (!email.contains("@")) {
          return false;
      }
      
      String localPart = email.substring(0, atIndex);
      String domain = email.substring(atIndex + 1);
      
      // The last dot separates off the ending, e.g. "2***o.com" gives "2***o".
      int dotIndex = domain.lastIndexOf('.');
      if (!domain.contains(".")) {
          return false;        
      }
      
      String domainWithoutTld = domain.substring(0, dotIndex);
      
      // Both parts need an asterisk, so "te**@site.com" is kept and goes on to validation.
      boolean isMascarado = isParteMascarada(localPart) && isParteMascarada(domainWithoutTld);
    
      if (isMascarado) {
        LOG.info(String.format("Endereco de email '%s' será descartado pois está descaracterizado.", email));
      }
      
      return isMascarado;
  }

  private static boolean isParteMascarada(String parte) {
      return parte.contains("*");
  }



}
