package br.com.zenmeren.util;

import java.lang.reflect.Array;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class Utilitaria {

	/**
	 * The sizes of these arrays must match the nextInt bounds below: 5 vowels and 16 consonants.
	 */
	private static char[] vogais = new char[] {'a', 'e', 'i', 'o', 'u'};
	private static char[] consoantes = new char[] {'b', 'c', 'd', 'f', 'g', 'j', 'k', 'm', 'n', 'p', 'r', 's', 't', 'v', 'x', 'z'};

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Verifica se o argumento eh nulo ou vazio.
	 * 
	 * @param arg
	 * @return true, se for nulo ou vazio e false se nao for.
	 */
	public static boolean isNullVazio(String arg) {
		return arg == null || arg.equals("") ? true : false;
	}

	/**
	 * Verifica se o argumento eh nulo ou vazio.
	 * 
	 * @param arg
	 * @return true, se for nulo ou vazio e false se nao for.
	 */
	public static boolean isNullVazio(Integer arg) {
		// Zero counts as empty, as in the Long and Double overloads.
		return arg == null || arg == 0 ? true : false;
	}

	/**
	 * Verifica se o argumento eh nulo ou vazio.
	 * 
	 * @param arg
	 * @return true, se for nulo ou vazio (0) e false se nao for.
	 */
	public static boolean isNullVazio(Long arg) {
		return arg == null || arg == 0 ? true : false;
	}

	/**
	 * Verifica se o argumento eh nulo ou vazio.
	 * 
	 * @param arg
	 * @return true, se for nulo ou vazio e false se nao for.
	 */
	public static boolean isNullVazio(Double arg) {
		return arg == null || arg == 0 ? true : false;
	}

	/**
	 * Verifica se a lista eh nula ou vazia.
	 * 
	 * @param arg
	 * @return true, se for nulo ou vazio e false se nao for.
	 */
	public static boolean isNullVazio(Collection<?> arg) {
		return arg == null || arg.isEmpty() ? true : false;
	}

	/**
	 * Verifica se o argumento passado pode ser convertido em boolean.
	 * 
	 * @param arg
	 * @return boolean
	 */
	public static boolean isBoolean(String arg) {
		boolean retorno = true;
		try {
			if (!"true".equalsIgnoreCase(arg) && !"false".equalsIgnoreCase(arg)) {
				retorno = false;
			}
		} catch (Exception e) {
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Verifica se o argumento passado eh um numero inteiro.
	 * 
	 * @param arg
	 * @return boolean
	 */
	public static boolean isInteger(String arg) {
		boolean retorno = true;
		try {
			// A sign is allowed. Decimals, spaces, null and values outside int range, such as
			// "2147483648", give false.
			Integer.valueOf(arg);
		} catch (Exception e) {
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Verifica se o argumento passado eh um numero.
	 * 
	 * @param arg
	 * @return boolean
	 */
	public static boolean isDouble(String arg) {
		boolean retorno = true;
		try {
			// Double.valueOf trims whitespace and accepts forms such as "NaN", "1e3" and "2d".
			// Null gives false.
			Double.valueOf(arg);
		} catch (Exception e) {
			retorno = false;
		}
		return retorno;
	}

	/**
	 * Retorna uma lista com os elementos do array passado
	 * 
	 * @param args
	 * @return lista
	 */
	public static List<?> montarLista(Object[] args) {
		// A null array gives null, not an empty list.
		List<Object> lista = null;
		if (args != null) {
			lista = new ArrayList<Object>();
			for (int i = 0; i < args.length; i++) {
				lista.add(args[i]);
			}
		}
		return lista;
	}

	/**
	 * Gera uma senha com seis letras e dois numeros, evitando prefixos inadequados.
	 * @return String.
	 */
	public static String gerarSenha() {
		// The layout is three consonant-vowel pairs followed by two digits, for example
		// "fimoja42".
		char[] senha = new char[8];
		int j = 0;
		for (int i = 0; i < 3; i++) {
			senha[j++] = getConsoanteAleatoria();
			senha[j++] = getVogalAleatoria();
		}
		senha[6] = getNumeroAleatorio();
		senha[7] = getNumeroAleatorio();

		String strSenha = new String(senha);

		// Every listed prefix is six letters long, so only the syllable part can match. On a match
		// a fresh attempt is generated recursively. Each attempt is independent, so a match does
		// not bias the next one.
		if (strSenha.startsWith("buceta") || strSenha.startsWith("xoxota") || strSenha.startsWith("vagina")
				|| strSenha.startsWith("cacete") || strSenha.startsWith("kacete") || strSenha.startsWith("capado")
				|| strSenha.startsWith("kapado") || strSenha.startsWith("cuzado") || strSenha.startsWith("kuzado")
				|| strSenha.startsWith("fedido") || strSenha.startsWith("micose") || strSenha.startsWith("xereca")
				|| strSenha.startsWith("xereka") || strSenha.startsWith("piroca") || strSenha.startsWith("piroka")
				|| strSenha.startsWith("suvaco") || strSenha.startsWith("caraka") || strSenha.startsWith("caraca")
				|| strSenha.startsWith("careca") || strSenha.startsWith("kareca") || strSenha.startsWith("topera")
				|| strSenha.startsWith("putona") || strSenha.startsWith("mecoma") || strSenha.startsWith("putari")
				|| strSenha.startsWith("suruba")) {

			return gerarSenha();

		} else {
			return strSenha;
		}
	}

	/**
	 * Gera uma senha com letras e numeros de acordo com a quantidade desejada.
	 * 
	 * @param quantidadeSilabas
	 * @param quantidadeNumeros
	 * @return String
	 */
	public static String gerarSenha(int quantidadeSilabas, int quantidadeNumeros) {
		// Length is 2 × syllables + digits, so (2, 3) gives 7 characters such as "kadu123". A
		// negative total throws NegativeArraySizeException.
		char[] senha = new char[(quantidadeSilabas * 2) + quantidadeNumeros];
		int j = 0;

		for (int i = 0; i < quantidadeSilabas; i++) {
			senha[j++] = getConsoanteAleatoria();
			senha[j++] = getVogalAleatoria();
		}
		for (int i = 0; i < quantidadeNumeros; i++) {
			senha[j++] = getNumeroAleatorio();
		}
		return new String(senha);
	}

	/**
	 * Retorna uma consoante aleatoria.
	 * 
	 * @return char
	 */
	private static char getConsoanteAleatoria() {
		return consoantes[random.nextInt(16)];
	}

	/**
	 * Retorna uma vogal aleatoria.
	 * 
	 * @return char
	 */
	private static char getVogalAleatoria() {
		return vogais[random.nextInt(5)];
	}

	/**
	 * Retorna um numero aleatorio.
	 * 
	 * @return char
	 */
	private static char getNumeroAleatorio() {
		// 48 is '0', so the result is '0' to '9'.
		return (char) (48 + random.nextInt(10));
	}

	/**
	 * Verifica se a data eh menor que a anterior.
	 * 
	 * @param dataPrevista
	 * @param dataConclusao
	 * @return true - se for e false se nao for.
	 */
	public static boolean isDataMenor(Date dataPrevista, Date dataConclusao) {

		// Strictly earlier at one-second precision. Equal seconds give false.
		if (Utilitaria.comparaDatas(dataPrevista, dataConclusao) < 0)
			return true;

		return false;
	}

	/**
	 * Compara as datas com precisao de segundos.
	 */
	public static int comparaDatas(Date dataPrevista, Date dataConclusao) {

		// The format/parse round trip drops milliseconds, so 10:00:00.900 and 10:00:00.100 compare
		// equal. Both steps use the default time zone.
		SimpleDateFormat simple = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			dataPrevista = simple.parse(simple.format(dataPrevista));
			dataConclusao = simple.parse(simple.format(dataConclusao));
		} catch (ParseException e) {
			throw new RuntimeException("Utilitaria: Erro ao converter data");
		}

		return dataPrevista.compareTo(dataConclusao);
	}

	/**
	 * Verifica se a data eh maior que a anterior.
	 * 
	 * @param dataPrevista
	 * @param dataConclusao
	 * @return true - se for e false se nao for.
	 */
	public static boolean isDataMaior(Date dataPrevista, Date dataConclusao) {
		// Compares at full millisecond precision, unlike isDataMenor.
		return dataPrevista.after(dataConclusao);
	}
	
	/**
	 * Walks the cause chain and joins messages with ": ". Blank messages are skipped, and so is
	 * any message already contained in the text built so far. For example "A" caused by "B" caused
	 * by "A" gives "A: B".
	 */
	public static String consolidarException(Throwable t) {
		if (t == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String message = null;
		Throwable cause = t;
		
		String sep = "";		
		do {
			message = cause.getMessage();
			if (StringUtils.isNotBlank(message) && sb.toString().indexOf(message) < 0) {
				sb.append(sep);
				sb.append(message);
				
				sep = ": ";
			}
			
		} while ((cause = cause.getCause()) != null);
		
	    return sb.toString();
	}

	/**
	 * Remove os objetos repetidos e os nulos de um array.
	 * @param <T>
	 * @param array
	 * @return array sem repetidos, ou null se todos os elementos forem nulos
	 */
	public static <T> T[] removerDuplicados(T[] array) {
	    // Null or empty input is returned as given.
	    if (array == null || array.length == 0 ) {
			return array;
		}
	    
		Object naoNulo = null;
	    HashSet<T> set = new HashSet<T>(array.length);
	    for (T obj : array) {
	    	if (obj != null) {
		        set.add(obj);
		        naoNulo = obj;
	    	}
	    }
	    
	    // If every element is null, the result is null.
	    if (naoNulo == null) {
	    	return null;
	    }
	    
	    // The component type comes from the input array's component type, so every kept
	    // element is assignable to it. The result follows HashSet iteration order, not input
	    // order.
	    T[] newarray = (T[]) Array.newInstance(array.getClass().getComponentType(), set.size());
	    int i = 0;
	    for (T t : set) {
	    	newarray[i++] = t;
	    }
	    set = null;
	    return newarray;
	}
	
	public static boolean isWindows() {
		// Case-insensitive substring match on os.name, for example "Windows 10".
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
			return true;
		}
		return false;
	}
	
	public static boolean isLinux() {
		if (System.getProperty("os.name").toLowerCase().indexOf("linux") > -1) {
			return true;
		}
		return false;
	}
}
