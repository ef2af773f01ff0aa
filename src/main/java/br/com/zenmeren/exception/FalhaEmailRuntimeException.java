package br.com.zenmeren.exception;

/**
 * Realiza o empacotamento de uma exceção checada ocorrida durante o envio
 * de um email em uma exceção RuntimeException para maior facilidade de
 * manipulação por pärte de camadas de negócio.
 *
 */
public class FalhaEmailRuntimeException extends RuntimeException {
  
  private static final long serialVersionUID = -7758149365710004615L;

  /**
   * Unchecked, so callers need not declare it. The original checked exception stays available as
   * the cause.
   */
  public FalhaEmailRuntimeException(Throwable cause) {
    super(cause);
  }

  public FalhaEmailRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
