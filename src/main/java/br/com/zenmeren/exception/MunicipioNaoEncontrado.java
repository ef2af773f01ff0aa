package br.com.zenmeren.exception;

/**
 * Quando não é encontrado o município para o serviço for realizado. 
 * 
 * 
 */
public class MunicipioNaoEncontrado  extends RuntimeException {

  /**
   * The message is fixed and says nothing about which municipality was looked up.
   */
  public MunicipioNaoEncontrado() {
    super("Nenhum municipio encontrado!");
  }
}
