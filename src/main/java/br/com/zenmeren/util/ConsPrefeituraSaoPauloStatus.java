/*
 * Pairs status codes 1 and 2 with descriptions; fromCodigo maps a code back to its constant by
 * scanning all values.
 */
package br.com.zenmeren.util;

public enum ConsPrefeituraSaoPauloStatus {
    NORMAL(1, "Normal"),
    CANCELADA(2, "Cancelada");

    private final Integer codigo;
    private final String descricao;

    private ConsPrefeituraSaoPauloStatus(Integer codigo, String descricao) {
        this.codigo = codigo;
        this.descricao = descricao;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public static ConsPrefeituraSaoPauloStatus fromCodigo(Integer codigo) {
        for (ConsPrefeituraSaoPauloStatus status : ConsPrefeituraSaoPauloStatus.values()) {
            // Calling equals on the constant's code means a null argument matches nothing and
            // reaches the exception, as does an unknown code like 3.
            if (status.getCodigo().equals(codigo)) {
                return status;
            }
        }
        throw new IllegalArgumentException("Código de status inválido: " + codigo);
    }
}
