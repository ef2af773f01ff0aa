/*
 * Lists each system setting with its key, the default SistemaProperties falls back on, and whether
 * requiredPropertiesInformed demands it. The two enum-valued entries take their defaults from
 * constant names, so valueOf can parse them back.
 */
package br.com.zenmeren.util.config.sistemaproperties;

public enum SistemaPropertiesParams {

    ORIGEM_CONFIG("origem.config", OrigemConfig.FILE.name(), false), //FILE / BD
    METODO_DETERMINACAO_TP_EMIS("metodo.determinacao.tpEmis", MetodoTpEmis.PROPRIEDADE.name(), false), // PROPRIEDADE / CADASTRO

    IS_CENTRAL("is.central", "false", true),
    IS_BUREAU("is.bureau", "true", true),


    DIRETORIO_INSTALACAO_PADRAO("diretorio.instalacao.padrao", "", true),
    PATH_CODIGO_VINCULO_SAT("url.path.codigoSat", "/gerarCodigoVinculo", true),
    TIMEOUT_SAT_SERVICE("url.timeout.sat", "3000", false);

    private String property;
    private String defaultValue;
    /**
     * When true, the key must be present and non-empty to pass the check, though the getters still
     * fall back to the default.
     */
    private boolean required;

    SistemaPropertiesParams(String property, String defaultValue, boolean required) {
        this.property = property;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public String getProperty() {
        return property;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }
}
