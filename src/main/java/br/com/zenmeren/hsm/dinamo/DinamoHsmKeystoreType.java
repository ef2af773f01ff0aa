package br.com.zenmeren.hsm.dinamo;

/**
 * Tipos de keystore do HSM, com o nome do tipo de KeyStore JCA do provider "ND".
 */
public enum DinamoHsmKeystoreType {

    TACCON("TACCON");

    private final String keystoreType;

    private DinamoHsmKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    /**
     * @return o tipo com o nome informado (sem distincao de caixa), ou null se nao houver
     */
    public static DinamoHsmKeystoreType from(String nome) {
        for (DinamoHsmKeystoreType tipo : values()) {
            if (tipo.name().equalsIgnoreCase(nome)) {
                return tipo;
            }
        }
        return null;
    }
}
