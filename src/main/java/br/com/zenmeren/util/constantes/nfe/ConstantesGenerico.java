/*
 * Groups string constants for the NFe namespace URI, version numbers and ID prefix, plus an enum
 * holding a single rule context.
 */
package br.com.zenmeren.util.constantes.nfe;

public class ConstantesGenerico {

    public static final String NAMESPACE_URI_NFE = "http://www.portalfiscal.inf.br/nfe";
    public static final String VERSAO_ENVIO = "1.10";

    public static final String VERSAO_OUTROS_SERVICOS = "1.07";
    public static final String PREFIXO_CAMPO_ID = "NFe";
    public static final String VER_PROC = "1.0";

    public enum CONTEXTO_REGRA {
        ENTIDADE_NFE;
    }
}
