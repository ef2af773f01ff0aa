package br.com.zenmeren.util.config.sistemaproperties;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SistemaPropertiesTest {

	@TempDir
	File dir;

	@Test
	void valoresEPadroes() throws Exception {
		Arquivo.salvarArquivo(new File(dir, "sistema.properties"), "is.central=true\nis.bureau=\n");
		SistemaProperties sistema = SistemaProperties.getInstance(dir);
		assertTrue(sistema.isCentral());
		assertTrue(sistema.isBureau());
		assertEquals(OrigemConfig.FILE, sistema.getOrigemConfig());
		assertEquals("3000", sistema.getTimeoutSatService());
		assertFalse(SistemaProperties.requiredPropertiesInformed(sistema.getConfig().getProperties()));
	}
}
