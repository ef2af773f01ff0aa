package br.com.zenmeren.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe Utilitária para verificação de condições especiais em argumentos.
 *
 */
public final class Args {
  /**
   * Suffixes appended to the argument name, so notNull(null, "valor") throws "valor nao deveria
   * ser nulo".
   */
  private static final String NAO_DEVERIA_CONTER_ESPACO_EM_BRANCO = " nao deveria conter espaco em branco";
  private static final String NAO_DEVERIA_ESTAR_EM_BRANCO = " nao deveria estar em branco";
  private static final String NAO_DEVERIA_SER_NEGATIVO = " nao deveria ser negativo";
  private static final String NAO_DEVERIA_SER_NEGATIVO_OU_ZERO = " nao deveria ser negativo ou zero";
  private static final String NAO_DEVERIA_SER_VAZIO = " nao deveria estar vazio";
  private static final String NAO_DEVERIA_SER_NULO = " nao deveria ser nulo";

  /**
   * The private constructor leaves only the static methods in use.
   */
  private Args() {
    // EMPTY
  }

  /**
   * Verifica se a condição foi satisfeita. Caso esteja falsa, IllegalArgumentException é
   * lançada.
   *
   * @param expression uma expressão boleana
   * @param message a mensagem da exceção
   * @throws IllegalArgumentException se a expressão for falsa
   */
  public static void check(boolean expression, String message) {
    if (!expression) {
      throw new IllegalArgumentException(message);
    }
  }

  /**
   * Verifica se a condição foi satisfeita. Caso esteja falsa, IllegalArgumentException é
   * lançada.
   *
   * @param expression uma expressão boleana
   * @param message a mensagem da exceção
   * @throws IllegalArgumentException se a expressão for falsa
   * @throws NullPointerException se a expressão for falsa e a mensagem for nula
   */
  public static void check(boolean expression, String message, Object... args) {
    // The message is formatted only when the check fails, so passing checks pay no formatting
    // cost.
    if (!expression) {
      // The message is a String.format pattern, e.g. check(false, "%s invalido", x). A malformed
      // pattern throws IllegalFormatException instead.
      throw new IllegalArgumentException(String.format(message, args));
    }
  }

  /**
   * A single extra argument selects this overload rather than the varargs one. A null argument is
   * formatted as "null".
   */
  public static void check(boolean expression, String message, Object arg) {
    if (!expression) {
      throw new IllegalArgumentException(String.format(message, arg));
    }
  }

  /**
   * Verifica se argumento possui não está nulo
   *
   * @param argument um argumento
   * @param nome o nome do argumento
   * @return o argumento não nulo
   * @throws IllegalArgumentException se o argumento for nulo
   */
  public static <T> T notNull(T argument, String nome) {
    // Returns the argument so the check can be used inline, e.g. this.x = Args.notNull(x, "x").
    if (argument == null) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NULO);
    }

    return argument;
  }

  /**
   * Verifica se o texto possui não está vazio
   *
   * @param <T> o tipo com sequencia de caracteres
   * @param argument um argumento
   * @param nome o nome do argumento
   * @return o argumento não vazio
   * @throws IllegalArgumentException se o argumento for nulo ou vazio
   */
  public static <T extends CharSequence> T notEmpty(T argument, String nome) {
    // Null is reported separately from empty, so the message says which case failed.
    if (argument == null) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NULO);
    }

    // Empty means length 0. " " passes here but fails notBlank.
    if (StringUtils.isEmpty(argument)) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_VAZIO);
    }

    return argument;
  }

  /**
   * Verifica se o texto possui não está em branco
   *
   * @param <T> o tipo com sequencia de caracteres
   * @param argument um argumento
   * @param nome o nome do argumento
   * @return o argumento não vazio
   * @throws IllegalArgumentException se o argumento for nulo ou estiver em branco
   */
  public static <T extends CharSequence> T notBlank(T argument, String nome) {
    if (argument == null) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NULO);
    }

    // Blank covers both empty and whitespace-only input, e.g. "" or " \t".
    if (StringUtils.isBlank(argument)) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_ESTAR_EM_BRANCO);
    }

    return argument;
  }

  /**
   * Verifica se o texto contém espaço em branco
   *
   * @param <T> o tipo com sequencia de caracteres
   * @param argument um argumento
   * @param nome o nome do argumento
   * @return o argumento sem espaço em branco
   * @throws IllegalArgumentException se o argumento for nulo ou possuir espaço em branco
   */
  public static <T extends CharSequence> T containsNoBlanks(T argument, String nome) {
    if (argument == null) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NULO);
    }

    // Whitespace anywhere fails, including tabs and newlines in the middle. "" passes.
    if (StringUtils.containsWhitespace(argument)) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_CONTER_ESPACO_EM_BRANCO);
    }

    return argument;
  }

  /**
   * Verifica se a coleção não está vazia.
   *
   * @param <T> o tipo da coleção
   * @param <E> o tipo dos elementos da coleção
   * @param collection coleção não nula
   * @param nome nome do argumento
   * @return coleção não vazia
   * @throws IllegalArgumentException se a coleção for nula ou estiver vazia
   */
  public static <E, T extends Collection<E>> T notEmpty(T collection, String nome) {
    if (collection == null) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NULO);
    }

    // Elements are not inspected, so a list holding only nulls passes.
    if (collection.isEmpty()) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_VAZIO);
    }

    return collection;
  }

  /**
   * Verifica se um inteiro é positivo.
   *
   * @param number o valor inteiro
   * @param nome o nome do argumento
   * @return o número positivo
   * @throws IllegalArgumentException se o número for negativo ou zero
   */
  public static int positive(int number, String nome) {
    // Zero is rejected too. Use notNegative when zero must be allowed.
    if (number <= 0) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NEGATIVO_OU_ZERO);
    }

    return number;
  }

  /**
   * Verifica se um long é positivo.
   *
   * @param number o valor de long
   * @param nome o nome do argumento
   * @return o número positivo
   * @throws IllegalArgumentException se o número for negativo ou zero
   */
  public static long positive(long number, String nome) {
    // Same rule as the int version: 0 and below fail.
    if (number <= 0) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NEGATIVO_OU_ZERO);
    }

    return number;
  }

  /**
   * Verifica se um inteiro não é negativo.
   *
   * @param number o número inteiro
   * @param nome o nome do argumento
   * @return o número não negativo.
   * @throws IllegalArgumentException se o número for negativo
   */
  public static int notNegative(int number, String nome) {
    // Zero is accepted; only values below zero fail.
    if (number < 0) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NEGATIVO);
    }

    return number;
  }

  /**
   * Verifica se um long não é negativo.
   *
   * @param number o valor long
   * @param nome o nome do argumento
   * @return o número não negativo.
   * @throws IllegalArgumentException se o número for negativo
   */
  public static long notNegative(long number, String nome) {
    if (number < 0) {
      throw new IllegalArgumentException(nome + NAO_DEVERIA_SER_NEGATIVO);
    }

    return number;
  }
}
