/*
 * Keeps a single shared instance wrapping the Config that ConfigPool returns for the "sistema"
 * name, and reads typed settings from it. Each getter looks up the key named by a
 * SistemaPropertiesParams constant. When the stored value is blank or missing, the getter falls
 * back to that constant's default. The static helpers work on the constants alone and need no
 * instance. The folder passed on the first getInstance call fixes the Config for every later call.
 */
package br.com.zenmeren.util.config.sistemaproperties;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SistemaProperties {

    public static final String SISTEMA = "sistema";

    /**
     * Created on the first getInstance call and reused afterwards; folder arguments on later calls
     * are ignored.
     */
    private static SistemaProperties instance;

    private Config config;

    private SistemaProperties(File pastaConfig){
        config = ConfigPool.getConfig(SISTEMA, pastaConfig);
    }

    public static SistemaProperties getInstance(){
        // Passes a null folder through to ConfigPool when this is the first call.
        return getInstance(null);
    }

    public static SistemaProperties getInstance(File pastaConfig){
        if( instance== null ){
            instance = new SistemaProperties(pastaConfig);
        }
        return instance;
    }

    /**
     * Maps each key to its default, e.g. is.bureau to "true". Collectors.toMap throws on a
     * duplicate key, which the listed constants do not have.
     */
    public static Map<String, String> getPropertyMap(){
        return Arrays.stream(SistemaPropertiesParams.values())
                .collect(Collectors.toMap(SistemaPropertiesParams::getProperty, SistemaPropertiesParams::getDefaultValue));
    }

    /**
     * A property passes when it is present with a non-empty value, or when it is not required. For
     * example, is.central set to "" fails because it is required, while a missing url.timeout.sat
     * passes.
     */
    public static boolean requiredPropertiesInformed(Properties properties){
        return Arrays.stream(SistemaPropertiesParams.values()).allMatch(
                value -> {
                    String property = value.getProperty();
                    return (properties.stringPropertyNames().contains(property) && StringUtils.isNotEmpty(properties.getProperty(property))) || !value.isRequired();
                }
        );
    }

    public Config getConfig() {
        return config;
    }

    public Boolean isBureau(){
        return getBoolean(SistemaPropertiesParams.IS_BUREAU);
    }

    /**
     * parseBoolean gives true only for "true" in any case, so a stored "yes" reads as false, while
     * a blank value uses the default.
     */
    private Boolean getBoolean(SistemaPropertiesParams param) {
        String property = config.getProperty(param.getProperty());
        return Boolean.parseBoolean(StringUtils.isNotBlank(property)? property : param.getDefaultValue());
    }

    public Boolean isCentral(){
        return getBoolean(SistemaPropertiesParams.IS_CENTRAL);
    }

    public String getDiretorioInstalacaoPadrao(){
        String property = config.getProperty(SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO.getProperty());
        return StringUtils.isNotBlank(property) ? property : SistemaPropertiesParams.DIRETORIO_INSTALACAO_PADRAO.getDefaultValue();
    }

    public OrigemConfig getOrigemConfig(){
        String property = config.getProperty(SistemaPropertiesParams.ORIGEM_CONFIG.getProperty());
        // valueOf needs the exact constant name, so "file" or any other unknown text throws
        // IllegalArgumentException; a blank value gives FILE.
        return StringUtils.isNotBlank(property) ? OrigemConfig.valueOf(property) : OrigemConfig.valueOf(SistemaPropertiesParams.ORIGEM_CONFIG.getDefaultValue());
    }

    public MetodoTpEmis getMetodoDeterminacaoTpEmis(){
        String property = config.getProperty(SistemaPropertiesParams.METODO_DETERMINACAO_TP_EMIS.getProperty());
        // Same parsing as getOrigemConfig: an exact constant name is required, and a blank value
        // gives PROPRIEDADE.
        return StringUtils.isNotBlank(property) ? MetodoTpEmis.valueOf(property) : MetodoTpEmis.valueOf(SistemaPropertiesParams.METODO_DETERMINACAO_TP_EMIS.getDefaultValue());
    }

    /**
     * Returns the configured url.path.codigoSat, or the built-in default when it is blank.
     */
    public String getPathGerarCodigoVinculo(){
        String property = config.getProperty(SistemaPropertiesParams.PATH_CODIGO_VINCULO_SAT.getProperty());
        return StringUtils.isNotBlank(property) ? property : SistemaPropertiesParams.PATH_CODIGO_VINCULO_SAT.getDefaultValue();
    }

    /**
     * Returned as text, e.g. "3000" when unset; no number parsing happens here.
     */
    public String getTimeoutSatService(){
        String property = config.getProperty(SistemaPropertiesParams.TIMEOUT_SAT_SERVICE.getProperty());
        return StringUtils.isNotBlank(property) ? property : SistemaPropertiesParams.TIMEOUT_SAT_SERVICE.getDefaultValue();
    }
}
