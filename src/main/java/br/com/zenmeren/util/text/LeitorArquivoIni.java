/*
 * Parses INI-style text into named sections, each holding a Properties object built from the lines
 * under its bracketed header. Parsing happens once, lazily, on the first call that needs the
 * section list. Lookups uppercase the requested name to match the stored ones. Besides a fresh
 * iterator per iterator() call, one shared cursor is advanced together by proximaSecao,
 * existeMaisSecoes and the Enumeration methods.
 */
package br.com.zenmeren.util.text;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LeitorArquivoIni implements Iterable<SecaoArquivoIni>, Enumeration<SecaoArquivoIni> {

	private final String texto;
	/**
	 * Null until the first getSecoes call fills it; duplicate headers stay as separate entries in
	 * file order.
	 */
	private List<SecaoArquivoIni> secoes;
	/**
	 * Cursor shared by proximaSecao, existeMaisSecoes and the Enumeration methods; it is created
	 * once and never reset.
	 */
	private Iterator<SecaoArquivoIni> iter;

	public LeitorArquivoIni(File arquivo) {
		this(arquivo, "UTF-8");
	}

	public LeitorArquivoIni(File arquivo, String codificacao) {
		this(Arquivo.getConteudos(arquivo, codificacao));
	}

	public LeitorArquivoIni(String texto) {
		this.texto = texto;
	}

	public List<SecaoArquivoIni> getSecoes() {
		if (secoes == null) {
			// The list is assigned before lerSecoes runs because lerSecoes appends through
			// getSecoes; assigning it afterwards would make that call recurse without end.
			secoes = new ArrayList<>();
			lerSecoes();
		}
		return secoes;
	}

	private Iterator<SecaoArquivoIni> getSecoesIterator() {
		if (iter == null) {
			iter = getSecoes().iterator();
		}
		return iter;
	}

	public SecaoArquivoIni proximaSecao() {
		if (iter == null) {
			iter = getSecoes().iterator();
		}
		return getSecoesIterator().next();
	}

	public boolean existeSecao(String nomeSecao) {
		return getPrimeiraOcorrenciaSecao(nomeSecao) != null;
	}

	public boolean existeMaisSecoes() {
		return getSecoesIterator().hasNext();
	}

	private void lerSecoes() {
		// Headers are only brackets around letters and digits, so text before the first header is
		// never read into any section.
		final Matcher matcher = Pattern.compile("\\[[a-zA-Z0-9]+\\]").matcher(texto.subSequence(0, texto.length()));

		int lastPropsStart = 0;
		String lastName = null;
		boolean houveSecao = false;
		while (matcher.find()) {
			houveSecao = true;
			int inicio = matcher.start();

			// Skips the first header, whose body is only known once the next header or the end of
			// the text is reached.
			if (lastPropsStart != 0 && lastName != null) {
				String corpo = texto.substring(lastPropsStart, inicio);
				// Doubles each backslash so Properties.load keeps it literally instead of reading
				// it as an escape, e.g. C:\dir stays C:\dir.
				corpo = corpo.replaceAll("\\\\", "\\\\\\\\");
				final Properties props = new Properties();
				try {
					props.load(new StringReader(corpo));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				getSecoes().add(new SecaoArquivoIni(lastName, props));
			}

			lastPropsStart = matcher.end();
			lastName = texto.substring(inicio + 1, matcher.end() - 1).toUpperCase();

		}

		// Closes the last section with everything after its header; text with no header yields an
		// empty list.
		if (houveSecao) {
			String corpo = texto.substring(lastPropsStart);
			corpo = corpo.replaceAll("\\\\", "\\\\\\\\");
			final Properties props = new Properties();
			try {
				props.load(new StringReader(corpo));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			getSecoes().add(new SecaoArquivoIni(lastName, props));
		}

	}

	public List<SecaoArquivoIni> getSecao(String nomeSecao) {

		final ArrayList<SecaoArquivoIni> lista = new ArrayList<SecaoArquivoIni>();
		nomeSecao = nomeSecao.toUpperCase();
		for (final SecaoArquivoIni secao : getSecoes()) {
			if (secao.getNome().equals(nomeSecao)) {
				lista.add(secao);
			}
		}

		return lista;
	}

	public SecaoArquivoIni getPrimeiraOcorrenciaSecao(String nomeSecao) {
		nomeSecao = nomeSecao.toUpperCase();
		for (final SecaoArquivoIni secao : getSecoes()) {
			if (secao.getNome().equals(nomeSecao)) {
				return secao;
			}
		}
		return null;
	}

	public int contarOcorrenciasSecao(String nomeSecao) {
		return getSecao(nomeSecao).size();
	}

	@Override
	public Iterator<SecaoArquivoIni> iterator() {
		return getSecoes().iterator();
	}

	@Override
	public boolean hasMoreElements() {
		return existeMaisSecoes();
	}

	@Override
	public SecaoArquivoIni nextElement() {
		return proximaSecao();
	}

}
