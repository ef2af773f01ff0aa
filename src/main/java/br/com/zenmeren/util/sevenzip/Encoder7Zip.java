package br.com.zenmeren.util.sevenzip;

import br.com.zenmeren.util.Texto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.SevenZipNativeInitializationException;
import net.sf.sevenzipjbinding.simple.ISimpleInArchiveItem;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class Encoder7Zip {

	private static final Logger LOGGER = Logger.getLogger(Encoder7Zip.class);

	private static final String EXTENSAO_DE_ARQUIVOS_COMPRIMIDOS = "(?i).*(\\.7z|\\.rar|\\.tar|\\.zip)";

	static {
		try {
			SevenZip.initSevenZipFromPlatformJAR();
		} catch (final SevenZipNativeInitializationException e) {
			LOGGER.error("Falha ao inicializar biblioteca nativa do 7Zip, verifique se esta no classpath da aplicacao", e);
		}
	}

	private Encoder7Zip() {
	}

	/**
	 * Descompacta os dados que pertencem a um arquivo comprimido.
	 *
	 * @param allData
	 *            Bytes brutos do arquivo comprimido.
	 * @param regexName
	 *            Retorna todos os arquivos cujo nome atende a esta regex.
	 *            Exemplo: ".*.csv".
	 * @param deveDescomprimirRecursivo
	 *            O arquivo de entrada é descompactado e todos os arquivos
	 *            comprimidos contidos nele são descompactados até aterrisar nos
	 *            arquivos finais.<br>
	 *            Os arquivos finais são todos que não são arquivos comprimidos
	 *            (ZIP, RAR, 7Z, TAR).
	 * @param podeLancarExcecao
	 *            Indica se podem ser lancadas excecoes em caso de exceptions
	 *            inesperadas.
	 * @return Um {@link Map} com o nome de cada arquivo extraido e seus bytes.
	 * @throws SevenZipException
	 */
	public static Map<String, byte[]> decompress7Zip(final byte[] allData, final String regexName, final boolean deveDescomprimirRecursivo,
			final boolean podeLancarExcecao) throws SevenZipException {

		validarDadosEntrada(allData, regexName);

		final ByteArrayStream fluxo = new ByteArrayStream(allData, false, Integer.MAX_VALUE);

		final Map<String, byte[]> mapa = new ConcurrentHashMap<>();

		IInArchive arquivoCompactado = null;
		try {
			arquivoCompactado = SevenZip.openInArchive(null, fluxo);
			final ISimpleInArchiveItem[] arquivos = arquivoCompactado.getSimpleInterface().getArchiveItems();

			for (final ISimpleInArchiveItem arquivo : arquivos) {

				final List<byte[]> dadosArquivo = new ArrayList<>(1);
				final String nomeArquivo = arquivo.getPath();
				final boolean isArquivoComprimido = nomeArquivo.matches(EXTENSAO_DE_ARQUIVOS_COMPRIMIDOS);
				final boolean arquivoBateComRegex = arquivo.getPath().matches(regexName);

				if (deveDescomprimirRecursivo && isArquivoComprimido || arquivoBateComRegex) {

					final ExtractOperationResult resultado = extractBytesSlow(arquivo, nomeArquivo, dadosArquivo);

					if (resultado == ExtractOperationResult.OK && CollectionUtils.isNotEmpty(dadosArquivo)) {

						final byte[] array = getBytesArquivo(dadosArquivo);

						final String dados = replaceInvalidCharacters(nomeArquivo, "_".charAt(0));
						mapa.put(dados, array);
					}
				}
			}

		} catch (final Exception e) {
			if (podeLancarExcecao) {
				throw new SevenZipException(e);
			} else {
				LOGGER.error("Problema ignorado, ao descompactar arquivo: ", e);
			}
		} finally {
			if (arquivoCompactado != null) {
				try {
					arquivoCompactado.close();
				} catch (final SevenZipException e) {
					LOGGER.error("Falha ao fechar arquivo compactado: ", e);
				}
			}
		}

		/* Procura por arquivos compactados dentro dos compactados. */
		if (deveDescomprimirRecursivo) {
			for (final Map.Entry<String, byte[]> map : mapa.entrySet()) {
				if (map.getKey().matches(EXTENSAO_DE_ARQUIVOS_COMPRIMIDOS)) {
					final Map<String, byte[]> mapAux = decompress7Zip(map.getValue(), regexName, Boolean.TRUE, podeLancarExcecao);
					for (final Map.Entry<String, byte[]> anotherMap : mapAux.entrySet()) {
						mapa.put(anotherMap.getKey(), anotherMap.getValue());
					}
				}
			}
		}

		/* Recupera os ultimos arquivos não compactados */
		final Map<String, byte[]> mapToReturn = new ConcurrentHashMap<>();
		for (final Map.Entry<String, byte[]> map : mapa.entrySet()) {
			if (!map.getKey().matches(EXTENSAO_DE_ARQUIVOS_COMPRIMIDOS)) {
				mapToReturn.put(map.getKey(), map.getValue());
			}
		}

		return mapToReturn;
	}

	/**
	 * Extrai um item completo do arquivo compactado.
	 *
	 * @param arquivo
	 *            Item do arquivo compactado.
	 * @param nomeArquivo
	 *            Nome do item.
	 * @param dadosArquivo
	 *            Lista que recebe os bytes extraidos.
	 * @return {@link ExtractOperationResult} Resultado da extracao do arquivo
	 *         comprimido.
	 * @throws SevenZipException
	 */
	private static ExtractOperationResult extractBytesSlow(final ISimpleInArchiveItem arquivo, final String nomeArquivo, final List<byte[]> dadosArquivo)
			throws SevenZipException {

		final ExtractOperationResult result = arquivo.extractSlow(data -> {
			dadosArquivo.add(data);
			return data.length;
		});

		logResultadoExtractSlow(nomeArquivo, result);

		return result;
	}

	/**
	 * Os arquivos compactados podem conter varios segmentos de um arquivo
	 * comprimido, esta rotina concatena estes diferentes pedacos para obter a
	 * sequencia de bytes correta do arquivo descompactado.
	 *
	 * @param dadosArquivo
	 *            {@link List} de bytes do arquivo comprimido.
	 * @return byte[] do arquivo.
	 */
	private static byte[] getBytesArquivo(final List<byte[]> dadosArquivo) {

		final byte[] array;
		if (dadosArquivo.size() > 1) {
			array = concatenarArquivos(dadosArquivo);
		} else {
			array = dadosArquivo.get(0);
		}
		return array;
	}

	/**
	 * Substitui caracteres inválidos no nome do arquivo pelo caractere
	 * informado.
	 *
	 * @param nomeArquivo
	 * @param invalidCharacter
	 */
	private static String replaceInvalidCharacters(final String nomeArquivo, final char invalidCharacter) {
		return Texto.replaceInvalidCharacters(nomeArquivo, invalidCharacter);
	}

	/**
	 * Concatena os dados
	 *
	 * @param dadosDoArquivo
	 *            {@link List} de bytes que sera concatenada.
	 * @return Os bytes resultantes da concatenacao.
	 */
	private static byte[] concatenarArquivos(final List<byte[]> dadosDoArquivo) {
		int tamanho = 0;
		for (final byte[] bs : dadosDoArquivo) {
			tamanho = tamanho + bs.length;
		}
		final byte[] array = new byte[tamanho];

		int i = 0;
		for (final byte[] b : dadosDoArquivo) {
			if (i == 0) {
				System.arraycopy(b, 0, array, 0, b.length);
				i = i + b.length;
			} else {
				System.arraycopy(b, 0, array, i, b.length);
				i = i + b.length;
			}
		}
		return array;
	}

	/**
	 * Exibe o resultado da extracao.
	 *
	 * @param nomeArquivo
	 * @param result
	 */
	private static void logResultadoExtractSlow(final String nomeArquivo, final ExtractOperationResult result) {
		if (result == ExtractOperationResult.OK) {
			LOGGER.trace("arquivo extraido com sucesso: " + nomeArquivo);
		} else {
			LOGGER.error(String.format("erro extraindo item %s. Resultado: %s", nomeArquivo, result));
		}
	}

	/**
	 * Valida argumentos básicos para continuar o processamento.
	 *
	 * @param allData
	 * @param regexName
	 */
	private static void validarDadosEntrada(final byte[] allData, final String regexName) {
		if (StringUtils.isBlank(regexName)) {
			throw new IllegalArgumentException("'regexName' não deve ser nulo ou vazio.");
		}
		if (ArrayUtils.isEmpty(allData)) {
			throw new IllegalArgumentException("'allData' não deve ser nulo ou vazio.");
		}
	}
}
