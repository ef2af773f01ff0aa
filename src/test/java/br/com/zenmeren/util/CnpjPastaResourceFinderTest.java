/*
 * Checks file lookup by CNPJ base: CnpjPastaResourceFinder saves and finds "logo_" plus the base
 * plus ".png" and falls back to a default file, while FileResourceFinder handles one fixed file
 * name.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CnpjPastaResourceFinderTest {

	@TempDir
	File dir;

	@Test
	void figuraPorCnpjBaseOuPadrao() throws Exception {
		File padrao = new File(dir, "padrao.png");
		File origem = new File(dir, "origem.png");
		Arquivo.salvarArquivo(origem, "png");
		CnpjPastaResourceFinder finder = new CnpjPastaResourceFinder(dir, "logo_", ".png", padrao);
		// Saved under the 8-digit base; a lookup with a full 14-digit number uses its first 8
		// digits to reach the same file.
		finder.saveResource(origem, new UCpfCnpj("12345678"));
		assertEquals("logo_12345678.png", finder.getResource(new UCpfCnpj("12345678000195")).getName());
		// the default file does not exist
		assertThrows(FileNotFoundException.class, () -> finder.getResource(new UCpfCnpj("98765432000198")));
		Arquivo.salvarArquivo(padrao, "png");
		// Once the default exists, an unknown CNPJ gets it instead of an exception.
		assertEquals(padrao, finder.getResource(new UCpfCnpj("98765432000198")));

		FileResourceFinder arquivo = new FileResourceFinder(dir, "cert", ".pfx", padrao);
		// Saving bytes returns the folder plus the fixed prefix and suffix, and a lookup returns
		// that same file.
		assertEquals(new File(dir, "cert.pfx"), arquivo.saveResource("x".getBytes()));
		assertEquals(new File(dir, "cert.pfx"), arquivo.getResource());
	}
}
