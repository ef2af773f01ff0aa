/*
 * Builds PKCS#11 configuration text by loading the pkcs11.cfg template from the classpath and
 * replacing its $library, $name and $slot placeholders with the map's values.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.Arquivo;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapPropertiesPKCS11 {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MapPropertiesPKCS11.class);
	private static final String RESOURCE = "pkcs11.cfg";
	
	public static String montarProperties(Map<String, String> properties){
		String pkcs11 = "";
		try {
			pkcs11 = Arquivo.lerResourceRelativoClasspathString(RESOURCE);
		} catch (IOException e) {
			LOGGER.error("Arquivo nao {} encontrado", RESOURCE, e);
			throw new IllegalStateException("Arquivo " + RESOURCE + " nao encontrado", e);
		}
		
		// All three keys must be present, because String.replace throws NullPointerException for a
		// null replacement.
		pkcs11 = pkcs11.replace("$library", properties.get("library"))
						.replace("$name", properties.get("name"))
						.replace("$slot", properties.get("slot"));
		return pkcs11;
	}

}
