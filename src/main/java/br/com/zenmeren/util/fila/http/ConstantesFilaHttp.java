/*
 * Holds the form-parameter names shared by the HTTP queue clients, plus the ACAO enum that maps
 * each queue action to the short code sent as the action parameter.
 */
package br.com.zenmeren.util.fila.http;

public abstract class ConstantesFilaHttp {

  public static final String PARAM_NOME_FILA = "jha_f";
  public static final String PARAM_ACAO = "jha_a";
  public static final String PARAM_VERSAO = "jha_v";
  public static final String PARAM_VERSAO_MENSAGEM = "jha_vm";
  public static final String PARAM_MENSAGEM = "jha_m";
  public static final String PARAM_MSG_PROPS = "jha_p";
  public static final String PARAM_SELECTOR = "jha_s";
  public static final String PARAM_TIMEOUT_MS = "jha_t";
  public static final String PARAM_AUTOCOMMIT = "jha_u";
  public static final String PARAM_COMPACTAR = "jha_c";
  public static final String PARAM_ID_COMMIT = "jha_i";
  public static final String PROP_USUARIO_HTTP = "usuario_http";
  public static final String RESP_PING = "pong";

  public enum ACAO {
    ENFILEIRAR("E"),
    CONSUMIR("C"),
    CONSUMIR_BATCH("CONSUMO_BATCH"),
    COMMIT("T"),
    COMMIT_BATCH("COMMIT_BATCH"),
    ROLLBACK("R"),
    ROLLBACK_BATCH("ROLLBACK_BATCH"),
    PING("P");

    private final String valor;

    ACAO(final String valor) {
      this.valor = valor;
    }

    /**
     * Linear scan with an exact, case-sensitive match, e.g. "T" gives COMMIT but "t" throws. Null
     * or unknown values throw IllegalArgumentException.
     */
    public static ACAO fromValor(final String valor) {
      ACAO[] values = ACAO.values();
      for (int i = 0; i < values.length; i++) {
        if (values[i].getValor().equals(valor)) {
          return values[i];
        }
      }
      throw new IllegalArgumentException("Valor nao reconhecido: " + valor);
    }

    public String getValor() {
      return valor;
    }
  }
}
