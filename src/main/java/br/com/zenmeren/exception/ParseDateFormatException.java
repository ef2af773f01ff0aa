package br.com.zenmeren.exception;

/**
 * Realiza o empacotamento de uma exceção checada ocorrida durante a conversão 
 * de uma data em uma exceção runtime para facilitar o código.
 * 
 *
 */
public class ParseDateFormatException extends RuntimeException {
  
  /**
   * Neither constructor takes a cause, so any detail from the parse failure must go into the
   * message.
   */
  public ParseDateFormatException() {
    super();
  }

  public ParseDateFormatException(String msg) {
    super(msg);
  }
}
