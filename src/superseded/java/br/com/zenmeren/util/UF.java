/*
 * Lists the Brazilian states and Federal District, each with its two-letter abbreviation, its IBGE
 * code and whether a taxpayer registry query is available, and finds a constant by abbreviation or
 * by code through linear scans over values().
 */
package br.com.zenmeren.util;

public enum UF {

    ACRE("AC", 12, false), ALAGOAS("AL", 27, false), AMAPA("AP", 16, false), AMAZONAS("AM", 13, false), BAHIA("BA", 29, true), CEARA("CE", 23,
            false), DISTRITO_FEDERAL("DF", 53, true), ESPIRITO_SANTO("ES", 32, true), GOIAS("GO", 52, true), MARANHAO(
            "MA", 21, false), MATO_GROSSO("MT", 51, true), MATO_GROSSO_DO_SUL("MS", 50, false), MINAS_GERAIS("MG", 31,
            false), PARA("PA", 15, false), PARAIBA("PB", 25, false), PARANA("PR", 41, false),

    PERNAMBUCO("PE", 26, true), PIAUI("PI", 22, false), RIO_DE_JANEIRO("RJ", 33, false), RIO_GRANDE_DO_NORTE("RN", 24,
            false), RIO_GRANDE_DO_SUL("RS", 43, true), RONDONIA("RO", 11, true), RORAIMA("RR", 14, false), SANTA_CATARINA(
            "SC", 42, false), SAO_PAULO("SP", 35, true), SERGIPE("SE", 28, false), TOCANTINS("TO", 17, false);

    private String sigla;
    private int codIbge;
    private boolean temConsultaCadastro;

    /**
     * 
     * @param sigla A sigla correta da unidade
     * @param codIbge o codigo do estado no IBGE
     * @param temConsultaCadastro define se o estado aceita consultar o cadastro do contribuinte
     */
    private UF(String sigla, int codIbge, boolean temConsultaCadastro) {
        this.sigla = sigla;
        this.codIbge = codIbge;
        this.temConsultaCadastro = temConsultaCadastro;
    }

    private UF(String sigla, int codIbge) {
        this.sigla = sigla;
        this.codIbge = codIbge;
    }

    private UF(String sigla) {
        this.sigla = sigla;
    }

    private UF(int codIbge) {
        this.codIbge = codIbge;
    }

    private UF(boolean temConsultaCadastro) {
        this.temConsultaCadastro = temConsultaCadastro;
    }

    public static UF fromSigla(String siglaUf) {

        for (UF uf : UF.values()) {

            // Matching is exact and case-sensitive, so "sp" fails; a null argument never matches
            // and ends in the RuntimeException below.
            if (uf.sigla.equals(siglaUf)) {
                return uf;
            }
        }

        throw new RuntimeException("UF invalida: '" + siglaUf + "'");
    }

    public static UF fromCodigo(int cod) {

        for (UF uf : UF.values()) {

            // Each code appears once in the list, so the first match is the only one.
            if (uf.codIbge == cod) {
                return uf;
            }
        }

        throw new RuntimeException("Codigo de UF invalido: " + cod);
    }

    public static UF fromCodigo(String cod) {
        // Integer.parseInt accepts leading zeros, so "035" maps to SAO_PAULO; non-numeric text
        // throws NumberFormatException before the search.
        return fromCodigo(Integer.parseInt(cod));
    }

    public int getCodIbge() {
        return codIbge;
    }

    public String getCodIbgeString() {
        // No padding is added; every code listed here already has two digits.
        return Integer.toString(getCodIbge());
    }

    public String getSigla() {
        return sigla;
    }

    public boolean getTemConsultaCadastro() {
        return temConsultaCadastro;
    }
}
