/*
 * Reads numbers from a dom4j document through XPath expressions kept in a properties file. Each
 * property key names an expression, and XMLReader evaluates the expression found for the key and
 * converts the node text.
 */
package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.zenmeren.util.config.ConfigPool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLReaderTest {

	@Test
	void leValoresPelasChavesDoConfig(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("leitura.properties"),
				"valor=//item/valor\nnumero=/nota/numero\nausente=/nota/nada\n".getBytes(StandardCharsets.ISO_8859_1));
		Document doc = XMLParseUtil.dom4jParseDocument("<nota><numero> 12 </numero><item><valor>1.5</valor></item><item><valor>2</valor></item></nota>");

		XMLReader leitor = new XMLReader(doc, ConfigPool.getConfig("leitura", dir.toFile()));
		assertEquals(Integer.valueOf(12), leitor.buscarValorPropriedadeInt("numero"));
		// "valor" selects two nodes, and index 1 picks the second, 2, so the index counts from
		// zero.
		assertEquals(Double.valueOf(2), leitor.buscarValorPropriedadeDouble("valor", 1));
		// An expression that selects nothing gives null rather than zero.
		assertNull(leitor.buscarValorPropriedadeLong("ausente"));
		// The static getLongValue takes the document directly, and the " 12 " text is trimmed
		// before conversion here too.
		assertEquals(12L, XMLReader.getLongValue(doc, "numero"));
	}
}
