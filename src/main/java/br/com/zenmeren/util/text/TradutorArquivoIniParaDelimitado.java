/*
 * Turns INI text into delimiter-separated lines according to mappings registered per section name.
 * Callers register mappings with putTraducao, then call traduzir, which parses the text with
 * LeitorArquivoIni and walks the sections in file order. Each mapping of a section yields one
 * line: the group name followed by one field per configured key. The lines are joined with the
 * platform line separator.
 */
package br.com.zenmeren.util.text;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.text.exception.TraducaoNaoMapeadaException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TradutorArquivoIniParaDelimitado {

	final String LINE_SEP = System.getProperty("line.separator");
	final String delim;
	final Map<String, List<TraducaoMapping>> mapTraducoes = new HashMap<>();
	/**
	 * The single-argument constructor sets this to true, so unmapped sections then raise
	 * TraducaoNaoMapeadaException.
	 */
	final boolean throwExceptionTraducaoNaoMapeada;

	public TradutorArquivoIniParaDelimitado(String delim) {
		this(delim, true);
	}

	public TradutorArquivoIniParaDelimitado(String delim, boolean throwExceptionTraducaoNaoMapeada) {
		this.delim = delim;
		this.throwExceptionTraducaoNaoMapeada = throwExceptionTraducaoNaoMapeada;
	}

	static String[] splitGrupo(String grupo) {
		final String[] split = new String[2];

		// Splits a leading letter run from the digits and optional letters after it, e.g. ABC12x
		// gives ABC and 12x, and ABC gives ABC and an empty suffix.
		split[0] = grupo.replaceFirst("([a-zA-Z]+)([0-9]+[a-zA-Z]*)?", "$1");
		split[1] = grupo.replaceFirst("([a-zA-Z]+)([0-9]+[a-zA-Z]*)?", "$2");

		return split;
	}

	public void putTraducao(String nomeSecaoIni, String nomeGrupo) {
		putTraducao(nomeSecaoIni, nomeGrupo, new String[0]);
	}

	public void putTraducao(String nomeSecaoIni, String nomeGrupo, String[] chavesCampos) {
		putTraducao(nomeSecaoIni, nomeGrupo, chavesCampos, false);
	}

	public void putTraducao(String nomeSecaoIni, String nomeGrupo, String[] chavesCampos, boolean omitirSeVazio) {
		// Mappings accumulate: registering the same section again adds another output line for it
		// rather than replacing the first.
		getListTraducoes(nomeSecaoIni).add(new TraducaoMapping(nomeSecaoIni, nomeGrupo, chavesCampos, omitirSeVazio));
	}

	private List<TraducaoMapping> getListTraducoes(String nomeSecaoIni) {
		// Uppercased because LeitorArquivoIni stores section names in uppercase.
		final String key = nomeSecaoIni.toUpperCase();
		List<TraducaoMapping> list = mapTraducoes.get(key);
		if (list == null) {
			list = new ArrayList<>();
			mapTraducoes.put(key, list);
		}
		return list;
	}

	public void putTraducao(String nomeSecaoIni, String nomeGrupo, String chavesCamposDelimitadas) {
		putTraducao(nomeSecaoIni, nomeGrupo, chavesCamposDelimitadas, false);
	}

	public void putTraducao(String nomeSecaoIni, String nomeGrupo, String chavesCamposDelimitadas, boolean omitirSeVazio) {

		// Escapes regex characters in the delimiter before splitting, so with delimiter | the text
		// NOME|CPF yields the keys NOME and CPF rather than being cut at every character.
		putTraducao(nomeSecaoIni, nomeGrupo,
				chavesCamposDelimitadas.split(delim.replaceAll("([\\|\\(\\)\\[\\]\\+\\-\\.\\?\\*])", "\\\\$1")), omitirSeVazio);

	}

	public String traduzir(File arquivo) throws TraducaoNaoMapeadaException {
		return traduzir(arquivo, "UTF-8");
	}

	public String traduzir(File arquivo, String codificacao) throws TraducaoNaoMapeadaException {
		return traduzir(Arquivo.getConteudos(arquivo, codificacao));
	}

	public String traduzir(String textoIni) throws TraducaoNaoMapeadaException {
		// A new instance per call, so no translation state carries over between calls.
		return new TraducaoInstance(textoIni).getTraducao();
	}

	/**
	 * Essa classe guarda o mapeamento de uma secao Ini para uma linha Delimitada
	 */
	private static class TraducaoMapping {
		private final String nomeSecaoIni;
		private final String nomeGrupo;
		private final String[] chavesCampos;
		private final boolean omitirSeVazio;

		TraducaoMapping(String nomeSecaoIni, String nomeGrupo, String[] chavesCampos, boolean omitirSeVazio) {
			this.nomeSecaoIni = nomeSecaoIni;
			this.nomeGrupo = nomeGrupo;
			this.chavesCampos = chavesCampos;
			this.omitirSeVazio = omitirSeVazio;
		}

		public String getNomeSecaoIni() {
			return nomeSecaoIni;
		}

		public String getNomeGrupo() {
			return nomeGrupo;
		}

		public String[] getChavesCampos() {
			return chavesCampos;
		}

		public boolean isOmitirSeVazio() {
			return omitirSeVazio;
		}
	}

	/**
	 * A classe traduz e contem o estado do processo de traduzir
	 */
	private class TraducaoInstance {
		private final LeitorArquivoIni leitor;
		private List<String> listLinhas = new ArrayList<>();
		private String traducao;

		TraducaoInstance(String textoIni) {
			this.leitor = new LeitorArquivoIni(textoIni);
		}

		public String getTraducao() throws TraducaoNaoMapeadaException {
			if (traducao == null) {
				traducao = traduzir();
			}

			return traducao;
		}

		private String traduzir() throws TraducaoNaoMapeadaException {

			final StringBuilder sb = new StringBuilder(5000);

			for (final SecaoArquivoIni proximaSecao : leitor) {
				final List<TraducaoMapping> listaTraducoes = mapTraducoes.get(proximaSecao.getNome().toUpperCase());

				// When not throwing, sections with no mapping contribute nothing to the output.
				if (listaTraducoes == null) {
					if (throwExceptionTraducaoNaoMapeada) {
						throw new TraducaoNaoMapeadaException("Traducao nao mapeada para a secao: " + proximaSecao.getNome());
					} else {
						continue;
					}
				}

				for (final TraducaoMapping trad : listaTraducoes) {
					// The builder is reused for every line, so it is cleared before each one.
					sb.setLength(0);
					sb.append(trad.getNomeGrupo()).append(delim);

					final String[] chaves = trad.getChavesCampos();
					boolean vazio = true;
					if (chaves != null) {
						for (int i = 0; i < chaves.length; i++) {
							// A key wrapped in brackets is a literal: its inner text is written as
							// the field and counts as content.
							if (chaves[i].matches("\\[.*{1,}\\]")) {
								vazio = false;
								sb.append(chaves[i].substring(1, chaves[i].length() - 1));
								sb.append(delim);

							} else {
								// Blank or absent values leave an empty field, but the delimiter
								// is still written so positions stay fixed; e.g. group R01,
								// delimiter |, keys NOME and [X] with NOME=Ana gives R01|Ana|X|.
								final String value = proximaSecao.getProperty(chaves[i]);
								if (StringUtils.isNotBlank(value)) {
									vazio = false;
									sb.append(value);
								}
								sb.append(delim);
							}
						}
					}
					// The group name never counts as content, so with omitirSeVazio a line whose
					// keys are all blank is dropped.
					if (trad.isOmitirSeVazio() && vazio) {
						continue;
					}

					listLinhas.add(sb.toString());

				}

			}

			sb.setLength(0);
			// Every line, including the last, ends with the line separator; with no lines the
			// result is an empty string.
			for (final String string : listLinhas) {
				sb.append(string).append(LINE_SEP);
			}
			return sb.toString();
		}
	}

}
