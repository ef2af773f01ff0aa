package br.com.zenmeren.hsm;

/**
 * Fornecedores de HSM reconhecidos na assinatura (comparados sem distincao de caixa com o
 * fornecedor configurado no DadosCertCliente).
 */
public enum FornecedorHsm {

    DINAMO("DINAMO");

    private final String id;

    private FornecedorHsm(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
