/*
 * Puts a build tag file in a temporary folder and checks that Version parses the version, patch
 * and date out of the file name into a banner and an application name.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionTest {

	@Test
	void bannerDaVersaoLidoUmaVezDoArquivoTag(@TempDir Path dir) throws Exception {
		new File(dir.toFile(), "app").mkdir();
		new File(dir.toFile(), "app/build-backend-app-20240115-1230-8.1.2-Patch3.tag").createNewFile();
		Version.setPath(dir.toString());
		assertTrue(Version.getVersion().startsWith("v.8.1.2, p.3, d.20240115, jre."), Version.getVersion());
		assertEquals("Acmesoft-DFe-8.1.2", Version.getVersionAplication());

		// A second tag file at the root and another identifyVersionBuild call must still leave the
		// major version at 8.
		new File(dir.toFile(), "build-backend-app-20250101-0000-9.0.0.tag").createNewFile();
		Version.identifyVersionBuild();
		assertEquals("8", Version.getMajorVersion());
	}
}
