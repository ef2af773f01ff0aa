/*
 * Maps the numeric status of an HTTP consume reply to named outcomes: 100 means a message was
 * returned, 101 means the timeout passed with no message, and 102 means access validation failed.
 */
package br.com.zenmeren.util.fila.http;

/**
 * Status possiveis da resposta do consumo de mensagens HTTP.
 */
public enum STATUS_CONSUMO {
    NOVA_MENSAGEM(100, "Mensagem consumida."), TIMEOUT(101, "Tempo limite atingido sem mensagens."), ERRO_VALIDACAO(102,
        "Violacao de seguranca na validacao do acesso");

    private final int cod;
    private final String desc;

    STATUS_CONSUMO(int cod, String desc) {
        this.cod = cod;
        this.desc = desc;
    }

    /**
     * Any code outside 100 to 102 throws a RuntimeException rather than returning null, so callers
     * never need a null check.
     */
    public static STATUS_CONSUMO fromCodigo(int cod) {
        STATUS_CONSUMO[] values = values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].getCodigo() == cod) {
                return values[i];
            }
        }
        throw new RuntimeException("Codigo de STATUS_CONSUMO nao reconhecido: " + cod);
    }

    public int getCodigo() {
        return cod;
    }

    public String getDescricao() {
        return desc;
    }
}
