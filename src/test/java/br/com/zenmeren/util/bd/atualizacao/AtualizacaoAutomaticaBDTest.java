/*
 * Runs AtualizacaoAutomaticaBD against a tiny Ant build whose targets only append to a log file,
 * so the order of the applied steps can be read back. The current version is 1 and three versions
 * are declared, so only versions 2 and 3 are applied. Each version's before and after executor
 * classes record into the shared static passos list. An anonymous subclass supplies the Ant
 * properties, target names, file prefixes and a recorder for saved versions.
 */
package br.com.zenmeren.util.bd.atualizacao;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtualizacaoAutomaticaBDTest {

	@TempDir
	static File dir;

	/**
	 * Shared by the executor classes and the final assertion. Nothing clears it, so it holds only
	 * the steps of this single method.
	 */
	static final List<String> passos = new ArrayList<>();

	@Test
	void aplicaAsVersoesPosterioresPorTargetsAnt() throws Exception {
		File build = new File(dir, "build.xml");
		Arquivo.salvarArquivo(build, "<project name=\"bd\">"
				+ "<target name=\"schema\"><echo file=\"log.txt\" append=\"true\" message=\"schema${versao_db}${banco};\"/></target>"
				+ "<target name=\"dados\"><echo file=\"log.txt\" append=\"true\" message=\"dados${versao_db};\"/></target></project>");
		// An empty schema file for version 2, which the last assertion expects to be deleted after
		// the update.
		Arquivo.salvarArquivo(new File(dir, "schema_2.xml"), "");
		List<String> salvas = new ArrayList<>();

		new AtualizacaoAutomaticaBD(build, "1", new VersaoBD[] { versao("1", true, false), versao("2", true, false), versao("3", true, true) }) {
			protected Map<String, String> getAntProperties() {
				return Collections.singletonMap("banco", "@pg");
			}

			protected void salvarVersao(VersaoBD versao) {
				salvas.add(versao.getId());
			}

			protected String getPrefixoArquivoSchema() {
				return "schema";
			}

			protected String getPrefixoArquivoDados() {
				return "dados";
			}

			protected String getTargetAtualizarSchema() {
				return "schema";
			}

			protected String getTargetAtualizarDados() {
				return "dados";
			}

			protected File getArquivoBD(String nome) {
				return new File(dir, nome);
			}
		}.atualizarBanco(true);

		// Versions 2 and 3 changed the schema, so each runs the schema target with its versao_db
		// and the banco property. Only version 3 changed data, so dados runs once, after both
		// schema steps.
		assertEquals("schema2@pg;schema3@pg;dados3;", Arquivo.getConteudos(new File(dir, "log.txt"), "UTF-8", false));
		assertEquals(List.of("2", "3"), salvas);
		// Each applied version runs Antes and then Depois, and Depois reads the value that Antes
		// put into the shared context map.
		assertEquals(List.of("antes", "depois:antes", "antes", "depois:antes"), passos);
		assertFalse(new File(dir, "schema_2.xml").exists());
	}

	public static class Antes implements ExecutorAtualizacaoBD {
		public void executar(Map<String, Object> contexto) {
			contexto.put("passo", "antes");
			passos.add("antes");
		}
	}

	public static class Depois implements ExecutorAtualizacaoBD {
		public void executar(Map<String, Object> contexto) {
			passos.add("depois:" + contexto.get("passo"));
		}
	}

	@SuppressWarnings("unchecked")
	private static VersaoBD versao(String id, boolean schema, boolean dados) {
		return new VersaoBD() {
			public String getId() {
				return id;
			}

			public boolean isMudouSchema() {
				return schema;
			}

			public boolean isMudouDados() {
				return dados;
			}

			public Class<? extends ExecutorAtualizacaoBD>[] getExecutoresAntes() {
				return new Class[] { Antes.class };
			}

			public Class<? extends ExecutorAtualizacaoBD>[] getExecutoresDepois() {
				return new Class[] { Depois.class };
			}
		};
	}
}
