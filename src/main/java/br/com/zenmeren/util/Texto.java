package br.com.zenmeren.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public final class Texto {

    public static final String DEFAULT_LIST_SEPARATOR = ",";

    // Regex para validacao de email.
    public static final String REGEX_EMAIL = "\\b[a-zA-Z0-9.&_%-]+@[a-zA-Z0-9.&-]+\\.[a-zA-Z]+\\b";
    public static final String CRLF = "\r\n";
    public static final String CRLF_SPLIT = "[\\r\\n]+";
    public static final String PIPE_REGEX = "\\|";
    public static final String PONTO_VIRGULA = ";";
    public static final String IGUAL = "=";
    public static final String ESPACO_BRANCO = " ";
    public static final String BARRA = "/";
    public static final String UNDERLINE = "_";
    public static final String TRACO = "-";

    public static final String VIRGULA_ESPACO = ", ";

    public static final String DOIS_PONTOS = ":";
    private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(Texto.class);
    private static final char ILLEGAL_CHARACTERS[] = {
        '/',
        '\n',
        '\r',
        '\t',
        '\0',
        '\f',
        '`',
        '?',
        '*',
        '\\',
        '<',
        '>',
        '|',
        '\"',
        ':'
    };
    /**
     * Reaching this count starts a new IN group, so each group holds at most 999 items.
     */
    private static final int MAX_QTD_ITENS_SQL_IN = 1000;

    private static final String SEPARATOR_PADRAO_INPLIT = ",";


    /**
     * Substituie caracteres inválidos no nome do arquivo pelo caractere informado.
     *
     * @param name
     * @return
     */
    public static String replaceInvalidCharacters(String name, char replace) {
        // Whitespace-only names are rejected as well.
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Parametro 'name' nao deve ser nulo.");
        }

        char chars[] = new char[name.length()];
        for (int i = 0; i < name.length(); i++) {
            // A non-matching comparison copies the original character, so chars[i] ends up as
            // replace only when a break happened. The result has the same length as the input.
            for (char c : ILLEGAL_CHARACTERS) {
                if (name.charAt(i) == c) {
                    chars[i] = replace;
                    break;
                } else {
                    chars[i] = name.charAt(i);
                }
            }
        }

        return new String(chars);
    }

    /**
     * Verifica se o nome do arquivo e valido para o Windows.
     *
     * @param name
     * @return
     */
    public static boolean isValidWindowsFileName(String name) {
        // COMMENTS mode ignores whitespace and # text in the pattern, which is why the space in
        // the last character class is escaped. Reserved device names are rejected in any case,
        // with or without an extension. Empty input fails because the last class needs one
        // character. The pattern is compiled on every call.
        Pattern pattern = Pattern.compile(""
                + "# Match a valid Windows filename (unspecified file system).          \n"
                + "^                                # Anchor to start of string.        \n"
                + "(?!                              # Assert filename is not: CON, PRN, \n"
                + "  (?:                            # AUX, NUL, COM1, COM2, COM3, COM4, \n"
                + "    CON|PRN|AUX|NUL|             # COM5, COM6, COM7, COM8, COM9,     \n"
                + "    COM[1-9]|LPT[1-9]            # LPT1, LPT2, LPT3, LPT4, LPT5,     \n"
                + "  )                              # LPT6, LPT7, LPT8, and LPT9...     \n"
                + "  (?:\\.[^.]*)?                  # followed by optional extension    \n"
                + "  $                              # and end of string                 \n"
                + ")                                # End negative lookahead assertion. \n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F]*     # Zero or more valid filename chars.\n"
                + "[^<>:\"/\\\\|?*\\x00-\\x1F\\ .]  # Last char is not a space or dot.  \n"
                + "$                                # Anchor to end of string.            ",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.COMMENTS);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    /**
     * Substituir o nome do arquivo para que este seja um nome de arquivo valido para o Windows.
     *
     * @param name
     * @return
     */
    public static String escapeWindowsFileName(String name) {
        // Only a reserved word followed by an optional extension and the end of the name matches,
        // so "CONTRATO.txt" is kept as it is.
        Pattern pattern = Pattern.compile("^(?:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?=(?:\\.[^.]*)?$)",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {

            String match = matcher.group(0);
            // Only the leading reserved word is wrapped: "con.con" becomes "_con_.con".
            String replaceMatch = "_" + match + "_" + name.substring(match.length());

            LOGGER.error("O valor informado nao e um nome valido para arquivo/diretorio no Windows"
                    + " ( {} ). Substituindo caracteres invalidos. Novo nome do arquivo: {}",
                    name, replaceMatch);

            return replaceMatch;
        }
        return name;
    }

    /**
     * Substitui todas as ocorrencias da String procurada pela nova String.
     *
     * @param valor
     * @param procurar
     * @param novo
     * @return
     */
    public static String substituir(String valor, String procurar, String novo) {
        // Positions here are 1-based, as posicaoString returns them, and 0 means not found. That
        // is why the loop runs while pos > 0 and the substrings use pos - 1.
        int pos = 1;
        String resp = valor;
        pos = posicaoString(resp, procurar, pos, true);

        while (pos > 0) {
            resp = resp.substring(0, pos - 1) + novo + resp.substring(pos + procurar.length() - 1);
            // The next search starts right after the inserted text, so a replacement that contains
            // the searched text is never matched again. Example: substituir("aXa", "a", "aa")
            // gives "aaXaa" and stops.
            pos = posicaoString(resp, procurar, pos + novo.length(), true);
        }

        return resp;
    }

    /**
     * Retorna a posicao em que uma string comeca dentro de outra.
     * <p>
     * Não encontrando retorna zero.
     *
     * @param origem
     * @param procurar
     * @param posicaoInicial
     * @param caseSensitive
     * @return
     */
    public static int posicaoString(String origem, String procurar, int posicaoInicial, boolean caseSensitive) {
        //
        // Obtendo os tamanhos da string procurada e da string origem (a string
        // onde sera procurada
        // a string desejada).
        // 
        int pos = procurar.length();
        int tam = origem.length();
        int i = posicaoInicial - 1;
        String aux1 = "";
        String auxOrigem;
        String auxProcurar;

        // Efetuar a pesquisa dependendo do caseSentive.
        if (caseSensitive) {
            auxOrigem = origem;
            auxProcurar = procurar;
        } else {
            auxOrigem = origem.toUpperCase();
            auxProcurar = procurar.toUpperCase();
        }

        // pos is the exclusive end of the current window. Each pass slides the window [i, pos) one
        // character right, and the first window starts at index posicaoInicial - 1.
        pos += posicaoInicial - 2;
        while (i < tam && pos < tam && !aux1.equals(auxProcurar)) {
            pos++;
            aux1 = auxOrigem.substring(i, pos);
            i++;
        }

        if (aux1.equals(auxProcurar)) {
            // i was incremented after the matching window, so it equals the 1-based start.
            // Example: origem "abcde", procurar "cd", posicaoInicial 1 returns 3. An empty
            // procurar skips the loop and returns posicaoInicial - 1.
            return i;
        } else {
            return 0;
        }
    }

    /**
     * Remove espaços em branco duplicados.
     *
     * @param str
     * @return
     */
    public static String removeEspacosDuplicados(String str) {
        if (str == null) {
            return null;
        }

        // Only runs of ASCII spaces collapse; tabs and other whitespace stay.
        return str.replaceAll("[ ]{2,}", ESPACO_BRANCO);
    }

    /**
     * Remove caracteres de controle do texto.
     *
     * @param txt
     * @return
     */
    public static String removerCaracteresControle(String txt) {
        if (txt == null) {
            return null;
        }

        // Removes C0 controls and DEL but keeps tab, LF, VT, FF and CR, which \p{Space} covers.
        return txt.replaceAll("[\\p{Cntrl}&&[^\\p{Space}]]", "");
    }

    /**
     * Remove a formatacao de uma string, deixando apenas os valores numericos. Ao passar em branco, retorna branco.
     *
     * @param string - valor para retirar a formatacao
     * @return
     */
    public static String removerFormatacao(String string) {
        string = Texto.tratarCampoNulo(string, "");
        // All non-digits are removed, a minus sign included.
        return string.replaceAll("\\D", "");
    }

    /**
     * Retorna o <b>valor</b> ja com o trim caso não seja nulo, não seja o texto "null" e nao esteja vazio no lugar
     * retorna o <b>valorPadrao</b>.
     *
     * @param valor
     * @param valorPadrao
     * @return
     */
    public static String tratarCampoNulo(String valor, String valorPadrao) {
        // Emptiness is tested before the trim, so whitespace-only input returns "" rather than
        // valorPadrao. "null" is compared exactly and case-sensitively.
        return (valor == null || valor.equals("null") || valor.isEmpty()) ? valorPadrao : valor.trim();
    }

    /**
     * Remove todos os caracteres que nao sejam numericos.
     * <p>
     * Para remover apenas a formatacao use: {@link #removerFormatacao(String) }
     *
     * @param s
     * @return
     */
    public static String removerNaoNumericos(String s) {
        s = tratarCampoNulo(s, "");
        // Only a leading minus survives, and it is checked after the trim: " -1.234,5" gives
        // "-12345".
        return (s.startsWith("-") ? "-" : "") + s.replaceAll("\\D", "");
    }

    /**
     * Garante que a String <b>str</b> terminará com o caractere informado <b>c</b>, somente se a String não possuí-lo
     * por padrão.
     *
     * @param str
     * @param c
     * @return
     */
    public static String garantirCaractereFim(String str, char c) {
        // null or empty input returns null, not a string holding just c.
        if (str == null || str.length() == 0) {
            return null;
        }
        if (str.charAt(str.length() - 1) == c) {
            return str;
        } else {
            return str + c;
        }
    }

    /**
     * Input: <code>usuario1@dominio.example,usuario2@dominio.example, usuario3@dominio.example ,  usuario4@dominio.example
     * </code> Output: <code>true</code>
     * <p>
     *
     * @param listaEmails - input com os emails separados pelos separadores informados.
     * @param separadores - caracteres que separam os emails (alem do espaco).
     *
     * @return true se todos os emails da lista estiverem em formato <b>VALIDO</b>
     */
    public static boolean validarListaEmails(String listaEmails, String separadores) {
        // separadores goes inside a regex character class next to the space, so characters such as
        // ']', '^', '-' or '\' change the class. A run of separators counts as one. A leading
        // separator yields an empty first element, which fails validation.
        String[] arr = listaEmails.trim().split("[ " + separadores + "]+");
        // Input made only of separators splits into no elements, because split drops trailing
        // empty strings.
        if (arr.length == 0) {
            return false;
        }
        for (String s : arr) {
            if (!validarEmail(s.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recebe um e-mail e valida se é valido ou não, utilizando {@link #REGEX_EMAIL}.
     *
     * @param email
     * @return
     */
    public static boolean validarEmail(String email) {
        if (email == null) {
            return false;
        }
        // matches() requires the whole string to fit REGEX_EMAIL, so surrounding whitespace fails.
        return email.matches(REGEX_EMAIL);
    }

    /**
     * Remove duplicações de elementos de uma lista, separados pelo separador "," (vírgula). Ex: "A,B,A,C,B,D" =>
     * "A,B,C,D"
     *
     * @param list
     * @return
     */
    public static String removerDuplicacoesLista(String list) {
        return removerDuplicacoesLista(list, DEFAULT_LIST_SEPARATOR, true);
    }

    /**
     * Remove duplicações de elementos de uma lista. Ex: "A,B,A,C,B,D" => "A,B,C,D"
     *
     * @param list
     * @param separator
     * @param trimElements
     * @return
     */
    public static String removerDuplicacoesLista(String list, String separator, boolean trimElements) {
        if (list == null) {
            return null;
        }

        Set<String> set = new LinkedHashSet<>();
        // separator is a regex for the split but is joined back literally. With trimming, a
        // separator such as ", " becomes ",". Blank elements are dropped only when trimming.
        for (String element : list.split(trimElements ? separator.trim() : separator)) {

            if (trimElements) {
                element = element.trim();
                if (StringUtils.isNotBlank(element)) {
                    set.add(element);
                }
            } else {
                set.add(element);
            }
        }
        // Elements keep the order of their first occurrence in the input.
        return StringUtils.join(set, trimElements ? separator.trim() : separator);
    }

    /**
     * Formata uma cadeia de caracteres em blocos separados por um delimitador.
     * <p>
     * Ex: <tt>formatarEmBlocos("112255", 4, " ")</tt>: <br />
     * <tt><b>1122 55</b></tt>
     * <p>
     * Semelhante ao php function str_split, mas com delimitador separador de bloco
     * <p>
     *
     * @param str - texto a ser formatado.
     * @param tamanho - quantidade de tamanho dos blocos.
     * @param separator
     *
     * @return
     */
    public static String formatarEmBlocos(String str, int tamanho, String separator) {
        // gaps counts full blocks, and the loop runs gaps + 1 times to emit a trailing partial
        // block. Example: "112255" with 4 gives gaps 1 and the blocks "1122" and "55". A tamanho
        // of 0 throws ArithmeticException.
        final int gaps = str.length() / tamanho;
        final StringBuilder sb = new StringBuilder(str.length() + gaps * separator.length());
        for (int i = 0; i <= gaps; i++) {
            final int start = i * tamanho;
            // This is reached when the length is an exact multiple of tamanho, e.g. "11223344"
            // with 4, so no empty block or dangling separator is added.
            if (start >= str.length()) {
                break;
            }
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(str, start, Math.min(start + tamanho, str.length()));
        }
        return sb.toString();
    }

    /**
     * Quebra o texto em linhas sem que as palavras sejam quebradas entre as linhas. <br>
     * As quebras de linhas devem ser realizadas pelo parametro que for informado via parametro 'separator".
     * <p>
     * ATENÇÃO: Se em determinada linha existir uma palavra que é maior do que o 'tamanhoMaximoLinha', esta não será
     * adicionada!
     *
     * @param texto
     * @param separator - separador para identificar uma nova linha.
     * @param tamanhoMaximoLinha
     * @return
     */
    public static List<String> quebrarLinhasSemQuebrarPalavrasSeparator(String texto, String separator, int tamanhoMaximoLinha) {
        List<String> linhasList = new ArrayList<>();
        // The separator is matched as a literal string, not a regex. Lines within the limit are
        // kept untrimmed.
        String[] linhas = StringUtils.splitByWholeSeparator(texto, separator);
        for (String linha : linhas) {

            if (linha.length() > tamanhoMaximoLinha) {
                linhasList.addAll(tratarLinha(linha, tamanhoMaximoLinha));
            } else {
                linhasList.add(linha);
            }
        }
        return linhasList;
    }

    /**
     * Consecutive spaces count as one. The fit test includes the trailing space already in
     * linhaTemp. A word longer than tamanhoMaximoLinha is dropped.
     */
    private static List<String> tratarLinha(String linha, int tamanhoMaximoLinha) {
        List<String> linhasList = new ArrayList<>();
        String[] palavras = StringUtils.split(linha, ESPACO_BRANCO);

        StringBuilder linhaTemp = new StringBuilder();
        for (String palavra : palavras) {
            if ((linhaTemp.toString() + "" + palavra).length() <= tamanhoMaximoLinha) {
                linhaTemp.append(palavra).append(ESPACO_BRANCO);
            } else {
                linhasList.add(linhaTemp.toString().trim());
                linhaTemp = new StringBuilder();
                if ((linhaTemp.toString() + "" + palavra).length() <= tamanhoMaximoLinha) {
                    linhaTemp.append(palavra).append(ESPACO_BRANCO);
                }
            }
        }

        if (linhaTemp.toString().length() > 0) {
            // The last line keeps its trailing space, unlike earlier lines, which are trimmed.
            linhasList.add(linhaTemp.toString());
        }
        return linhasList;
    }
    
    /**
     * Quebra o texto em linhas sem que as palavras sejam quebradas entre as linhas.
     * 
     * ATENÇÃO: Se em determinada linha existir uma palavra que é maior do que o 'tamanhoMaximoLinha', esta será quebrada!
     *
     * @param texto
     * @param tamanhoMaximoLinha
     * @return
     */
    public static List<String> quebrarLinhasSemQuebrarPalavras(String texto, int tamanhoMaximoLinha) {
        List<String> linhas = new ArrayList<>();
        
        // Blank input gives a one-element list holding "" rather than an empty list.
        if (StringUtils.isBlank(texto)) {
            linhas.add("");
            return linhas;
        }
        
        final char CHAR_SPACE = ' ';
        int corte, i;

        String remanescente = texto;
        do {
            corte = Math.min(tamanhoMaximoLinha, remanescente.length());
            String linhaCandidata = StringUtils.stripEnd(remanescente.substring(0, corte), null);
            // The candidate is cut back only when it still fills the limit after trailing
            // whitespace is stripped, more text remains, and the next character is not a space.
            if (linhaCandidata.length() == tamanhoMaximoLinha && remanescente.length() > tamanhoMaximoLinha && remanescente.charAt(tamanhoMaximoLinha) != CHAR_SPACE) {
                i = linhaCandidata.trim().indexOf(CHAR_SPACE);
                // A candidate with no space between words is kept whole, so a long word is split at
                // exactly tamanhoMaximoLinha characters.
                if (i >= 0) {
                    // Back up to the last space in the candidate, then move i to the last
                    // non-space before it. corte then points just past that space, where the
                    // remainder begins. Example: "abc defgh" with 6 yields "abc", then "defgh".
                    for (corte = linhaCandidata.length() - 1; corte >= 0; --corte) {
                        if (linhaCandidata.charAt(corte) == CHAR_SPACE) {
                            i = corte;
                            do {
                                --i;
                            } while (linhaCandidata.charAt(i) == CHAR_SPACE);
                            break;
                        }
                    }
                    corte += 1;
                    linhaCandidata = linhaCandidata.substring(0, i + 1);
                }
            }
            linhas.add(linhaCandidata.trim());
            if (remanescente.length() > corte) {
                // Trimming the remainder drops the spaces left at the cut.
                remanescente = remanescente.substring(corte).trim();
            } else {
                remanescente = "";
            }
        } while (StringUtils.isNotBlank(remanescente));

        return linhas;
    }
    
    /**
     * @param lista
     * @param separator
     * @param removerDuplicados
     * @return
     */
    public static String merge(List<String> lista, String separator, boolean removerDuplicados) {
        return merge(lista.toArray(new String[0]), separator, removerDuplicados);
    }

    /**
     * @param valores
     * @param separator
     * @param removerDuplicadosEVazios
     * @return
     */
    public static String merge(String[] valores, String separator, boolean removerDuplicadosEVazios) {
        // With the flag false, every item is appended, blanks included and null as "null", and the
        // set is never checked. With it true, duplicates are compared exactly and the first
        // occurrence keeps its place.
        Set<String> set = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (String item : valores) {
            if (!removerDuplicadosEVazios || (!StringUtils.isBlank(item) && !set.contains(item))) {
                sb.append(sep).append(item);
                sep = separator;
                set.add(item);
            }
        }
        return sb.toString();
    }

    /**
     * @param lista - elementos a serem concatenados.
     * @param separador que sera colocado entre os elementos.
     * @return String dos elementos da lista com o separador informado.
     */
    public static String merge(List<String> lista, String separador) {
        String[] arr = lista.toArray(new String[0]);
        return merge(arr, separador);
    }

    /**
     * Cria uma String com separador no de cada elementos do array.
     *
     * @param array
     * @param separador que sera colocado entre os elementos.
     * @return
     */
    public static String merge(String[] array, String separador) {
        return merge(array, separador, false);
    }

    /**
     * @param lista - elementos a serem concatenados.
     * @return String dos elementos da lista com separador ESPACO_BRANCO.
     */
    public static String merge(List<String> lista) {
        StringBuilder sb = new StringBuilder();
        for (String param : lista) {
            sb.append(param);
            // indexOf finds the first occurrence, so a last element that also appears earlier gets
            // a trailing space. The final trim removes that space, along with any outer whitespace
            // of the first and last elements.
            if (lista.indexOf(param) != lista.size() - 1) {
                sb.append(ESPACO_BRANCO);
            }
        }
        return sb.toString().trim();
    }

    /**
     * Retorna a última linha não vazia da String informada.
     *
     * @param conteudo
     * @return
     */
    public static String getUltimaLinhaNaoVazia(String conteudo) {

        String last;
        String aux = conteudo;

        do {
            int i = aux.lastIndexOf('\n');
            // With no newline, or only one at index 0, the remaining text is the answer: trimmed,
            // or null when blank.
            if (i <= 0) {
                return StringUtils.isBlank(aux) ? null : aux.trim();
            }
            // When the newline is the last character, the slice is "\n" itself, which the replace
            // empties, so the loop goes on with the text before it. Removing \r lets CRLF content
            // work. Example: "a\nb\r\n\n" returns "b".
            last = aux.substring(i + 1 < aux.length() ? i + 1 : i).replaceAll("[\\r\\n]", "");
            aux = aux.substring(0, i);
        } while (!StringUtils.isNotBlank(last));

        return last;
    }

    /**
     *
     * Transforma os valores de cada linha de um conteúdo texto em campos de tamanho definido. Retorna um novo conteúdo.
     *
     * Ex: <code> texto=01|23|456 delimitador=| regexDelimitador=\\| definicoes: 01|2|3 </code> Covertido para:
     * 01|23|456|\r\n
     *
     * ou
     *
     * Ex: <code> texto=01|123 delimitador=| regexDelimitador=\\| definicoes: 01|6n </code> Covertido
     * para:
     * 01|000123|\r\n
     *
     * @param texto conteúdo original.
     * @param delimitador delimitardo que será colocado nas posição dos grupos.
     * @param regexDelimitador regex do delimitador.
     * @param definicoes um conjunto de definições do grupo seguido dos tamanhos dos campos, separados pelo
     * delimitador. Tamanhos terminados em 'n' sao numericos (preenchidos com zeros a esquerda).
     *
     */
    public static String transformarTamanhoFixo(String texto, String delimitador, String regexDelimitador,
                                                String... definicoes) {
        HashMap<String, String> mapdef = new HashMap<>();

        for (String definicao : definicoes) {
            // Limit 2 keeps the group code apart from all its field sizes. A repeated group code
            // keeps the last definition.
            String[] split = definicao.split(regexDelimitador, 2);
            mapdef.put(split[0], split.length > 1 ? split[1] : "");
        }

        StringBuilder sb = new StringBuilder();

        for (String linha : retornarLinhasNaoVaziasTrim(texto)) {
            // regexDelimitador is used to split and delimitador is written out literally, so both
            // must denote the same text. Field 0 is the group code and selects the definition.
            String[] split = linha.split(regexDelimitador);

            String def = mapdef.get(split[0]);
            if (def == null) {
                throw new RuntimeException("Nao foi informada a definicao do grupo: " + split[0]);
            }

            sb.append(split[0]).append(delimitador);

            String[] camposdef = def.split(regexDelimitador);

            // Only defined fields are written. Extra input fields are dropped, and missing ones
            // become pure padding.
            for (int i = 0; i < camposdef.length; i++) {
                String defCampo = camposdef[i].trim();

                boolean isNumerico = false;

                if (defCampo.endsWith("n")) {
                    isNumerico = true;
                    defCampo = defCampo.substring(0, defCampo.length() - 1);
                }

                // A size that is not an integer, apart from the trailing 'n', throws
                // NumberFormatException.
                int tamanho = Integer.parseInt(defCampo);

                String aux;

                if (isNumerico) {
                    // Numeric fields are zero-padded on the left but truncated from the right:
                    // "123" in "6n" becomes "000123", while "1234567" becomes "123456".
                    aux = StringUtils.leftPad(split.length > i + 1 ? split[i + 1] : "", tamanho, "0");
                    sb.append(truncar(aux, tamanho)).append(delimitador);
                } else {
                    aux = StringUtils.rightPad(split.length > i + 1 ? split[i + 1] : "", tamanho, " ");
                    sb.append(truncar(aux, tamanho)).append(delimitador);
                }
            }

            // Every output line ends with the delimiter and then CRLF, e.g. "01|000123|\r\n".
            sb.append(CRLF);
        }

        return sb.toString();
    }

    /**
     * @param conteudo
     * @return
     */
    public static String[] retornarLinhasNaoVaziasTrim(String conteudo) {
        if (StringUtils.isBlank(conteudo)) {
            return new String[]{};
        }

        List<String> list = new ArrayList<>();
        // Splitting on runs of CR and LF handles \n, \r\n and \r. Whitespace-only lines are
        // skipped and the rest are trimmed.
        String[] linhas = conteudo.split(CRLF_SPLIT);
        for (String linha : linhas) {
            if (StringUtils.isNotBlank(linha)) {
                list.add(linha.trim());
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Retorna uma String truncada no tamanho máximo informado, caso a String seja menor que o tamanho informado não
     * fara nada
     *
     * @return
     */
    public static String truncar(String str, int max) {
        if (str == null) {
            return null;
        }
        // A negative max throws from substring.
        if (str.length() > max) {
            str = str.substring(0, max);
        }
        return str;
    }

    /**
     * Retorna a String alinhada à esquerda com tratamento nulo.
     *
     * @param textoOriginal
     * @param tamanhoTexto
     * @param textoPreencher
     * @return
     */
    public static String alinhaEsquerdaTruncado(String textoOriginal, int tamanhoTexto, String textoPreencher) {
        // null, "null" or empty input is replaced by textoPreencher before padding, so (null, 3,
        // "0") gives "000". Other input is trimmed, cut to tamanhoTexto, then padded on the right.
        return StringUtils.rightPad(
                truncar(
                        tratarCampoNulo(textoOriginal, textoPreencher)
                        , tamanhoTexto), tamanhoTexto
                , textoPreencher);
    }

    /**
     * Retorna a String alinhada à direita com tratamento nulo.
     *
     * @param textoOriginal
     * @param tamanhoTexto
     * @param textoPreencher
     * @return
     */
    public static String alinhaDireitaTruncado(String textoOriginal, int tamanhoTexto, String textoPreencher) {
        // Same steps, padded on the left: (" 12", 5, "0") gives "00012".
        return StringUtils.leftPad(
                truncar(
                        tratarCampoNulo(textoOriginal, textoPreencher)
                        , tamanhoTexto), tamanhoTexto
                , textoPreencher);
    }

    /**
     * Remove os zeros a esquerda da String informada, caso a String seja composta somente por zeros, retorna uma String
     * vazia.
     * <p>
     * Se a String informada for nula, ao invés de disparar um NPE, retorna a própria String informada.
     *
     * @param textoOriginal
     * @return
     */
    public static String removerZeroAEsquerda(String textoOriginal) {
        return removerZeroAEsquerda(textoOriginal, false);
    }

    /**
     * Remove os zeros a esquerda da String informada, caso a String seja composta somente por zeros retorna um zero.
     * <p>
     * Se a String informada for nula, ao invés de disparar um NPE, retorna a própria String informada.
     *
     * @param textoOriginal
     * @param manterUmZeroCasoTodaStringPossuirZeros
     * @return
     */
    public static String removerZeroAEsquerda(String textoOriginal, boolean manterUmZeroCasoTodaStringPossuirZeros) {
        final String ZERO = "0";
        try {
            // stripStart returns null for null. With the flag set, isEmpty is also true for null,
            // so both null and "000" yield "0". Without the flag, "000" yields "" and null stays
            // null.
            String resultado = StringUtils.stripStart(textoOriginal, ZERO);

            if (!manterUmZeroCasoTodaStringPossuirZeros) {
                return resultado;
            }

            if (StringUtils.isEmpty(resultado)) {
                return ZERO;
            }

            return resultado;

        } catch (Exception e) {
            return textoOriginal;
        }
    }

    /**
     * Recebe o texto completo, quebra por um separador e joga em um Set.
     * <p>
     * Removendo também elementos vazios.
     *
     * @param texto
     * @param separador
     * @return
     */
    public static Set<String> splitTextoEmConjunto(String texto, String separador) {
        return splitTextoEmConjunto(texto, separador, null);
    }

    /**
     * Recebe o texto completo, quebra por um separador e joga em um Set.
     * <p>
     * Removendo também elementos vazios.
     *
     * @param texto
     * @param separador
     * @param conjunto - conjunto onde os valores serao adicionados; se nulo, um novo e criado.
     * @return
     */
    public static Set<String> splitTextoEmConjunto(String texto, String separador, Set<String> conjunto) {
        Set<String> conjuntoValores = conjunto != null ? conjunto : new HashSet<String>();
        if (texto == null) {
            return conjuntoValores;
        }
        // separador is a regex. A given set is filled and returned as the same instance. Only ""
        // is removed; whitespace-only elements stay untrimmed.
        String[] arrayValores = texto.split(separador);
        conjuntoValores.addAll(Arrays.asList(arrayValores));

        conjuntoValores.remove("");
        return conjuntoValores;
    }

    /**
     * Remove de uma String os caracteres fora dos blocos Basic Latin e Latin-1 Supplement.
     *
     * @param str String a ser tratada.
     * @return A String devidamente tratada.
     */
    public static String removeNonUTF8(String str) {
        // Mantem apenas os blocos:
        // InBasic Latin
        // InLatin-1 Supplement
        // onde demais caracteres seram removidos.
        return str.replaceAll("[\\P{InBasic Latin}&&\\P{InLatin-1 Supplement}]", "");
    }

    /**
     * Substituir acentos em uma string. (Ex: à, é, ô,ü => a, e, o, u)
     *
     * @param str String a ser tratada.
     * @return A String devidamente tratada.
     */
    public static String substituirCaracteresEspeciais(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, which are then
        // removed: "ç" becomes "c". Other non-ASCII characters are kept. Whitespace-only input
        // also returns "".
        String normalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        return normalizedString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Verifica se a String str possui a String strBuscada, não levando em consideração maiúscula e minúscula, caracteres
     * não alfanuméricos e acentuações.
     * <ul>
     * Exemplo: Se str = "n-Án2" e strBuscada = "an" o resultado será true.
     * </ul>
     *
     * @see #removerFormatacaoExcetoAlfanumericos(java.lang.String)
     * @see #removeAcentuacaoAscii(java.lang.String)
     * @param str
     * @param strBuscada
     * @return
     */
    public static boolean containsIgnoreCaseAndNaoAlfanumericos(String str, String strBuscada) {

        // Accents are removed before non-word characters; otherwise "Á" would be dropped instead
        // of becoming "A". "n-Án2" becomes "nAn2", which contains "an". A blank strBuscada becomes
        // "" and always matches.
        str = removerFormatacaoExcetoAlfanumericos(removeAcentuacaoAscii(str));
        strBuscada = removerFormatacaoExcetoAlfanumericos(removeAcentuacaoAscii(strBuscada));

        return StringUtils.containsIgnoreCase(str, strBuscada);
    }

    /**
     * Remove a formatacao de uma string, deixando apenas os valores alfanuméricos(a-z, A-Z, 0-9).
     *
     * @param string - valor para retirar a formatacao
     * @return
     */
    public static String removerFormatacaoExcetoAlfanumericos(String string) {
        return substituirNaoAlfanumericos(string, "");
    }

    /**
     * Recebe uma palavra com acentos, removendo e substituindo pelo respectivo caractere em ASCII.
     *
     * @param str String a ser tratada.
     * @return A String devidamente tratada.
     */
    public static String removeAcentuacaoAscii(String str) {
        if (StringUtils.isBlank(str)) {
            return "";
        }

        String aux = Normalizer.normalize(str, Normalizer.Form.NFD);

        // After NFD, everything outside ASCII is dropped, so characters without an ASCII base
        // letter vanish entirely.
        return aux.replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Substitui caracteres não alfanuméricos(a-z, A-Z, 0-9).
     *
     * @param string - valor para remover.
     * @param subst - valor para substituir.
     * @return String
     */
    public static String substituirNaoAlfanumericos(String string, String subst) {
        string = tratarCampoNulo(string, "");
        // \W is ASCII-only here, so accented letters are replaced, while underscore counts as a
        // word character and is kept. The input is trimmed first, and null or "null" becomes "".
        return string.replaceAll("\\W", subst);
    }

    /**
     * Retorna uma expressão "IN" formada a partir da lista de números informada. A cada 999 itens é iniciada uma nova
     * expressão "IN" ligada por "OR".
     * <p/>
     * Exemplos de uso: <ul> criaExpressaoInParaQuerySql("ID", ids) resultado: " (ID IN (1, 2) ) " </ul>
     *
     * @param nomeColuna - nome da coluna usada na expressão.
     * @param lista - lista de números para criar a lista separado por vírgula.
     * @return A String com a expressão "IN"
     */
    public static String criaExpressaoInParaQuerySql(String nomeColuna, Collection<Number> lista) {

        // An empty collection yields " (X IN () ) ". nomeColuna and each item's toString are
        // concatenated as they are.
        StringBuilder in = new StringBuilder(" (");

        in.append(nomeColuna).append(" IN (");

        int contador = 0;
        for (@SuppressWarnings("rawtypes")
                Iterator iterator = lista.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            contador++;

            // The counter resets to 1 when it reaches 1000, and the item that triggered the reset
            // opens the next group. So each IN holds at most 999 items: 1000 ids give one IN with
            // 999 and one with 1.
            if (contador == MAX_QTD_ITENS_SQL_IN) {
                contador = 1;
                in.append(") OR ").append(nomeColuna).append(" IN (");
            }

            if (contador > 1) {
                in.append(", ");
            }

            in.append(item);
        }

        return in.append(") ) ").toString();
    }

    /**
     * Cria uma lista (input) separada por vírgulas (inplit) através da coleção passada por parâmetro.
     * <p/>
     * Exemplo de uso: <ul> String result = inplitTexto(lista); resultado: "a,b,c" </ul>
     *
     * @param <T>   - Tipo dos itens da coleção pesquisada.
     * @param items - coleção de itens da qual será criada a lista separada por vírgulas.
     * @return Os itens formatados em lista separada por vírgulas .
     */
    public static <T> String inplitTexto(Collection<T> items) {
        return inplitTexto(items, SEPARATOR_PADRAO_INPLIT);
    }

    /**
     * Cria uma lista (input) separada pelo separador informado através da coleção passada por parâmetro.
     * <p/>
     * Exemplo de uso: <ul> String result = inplitTexto(lista, "|"); resultado: "a|b|c" </ul>
     *
     * @param <T>      - Tipo dos itens da coleção pesquisada.
     * @param items    - coleção de itens da qual será criada a lista.
     * @param separator - separador dos itens do resultado.
     * @return Os itens formatados em lista separada pelo separador informado.
     */
    public static <T> String inplitTexto(Collection<T> items, String separator) {
        return inplitTexto(items, separator, null);
    }

    /**
     * Cria uma lista (input) separada por vírgulas (inplit) através da coleção passada por parâmetro.
     * <p/>
     * Exemplo de uso: <ul> String result = inplitTexto(lista, formatter); resultado: "a,b,c" </ul>
     *
     * @param <T>   - Tipo dos itens da coleção pesquisada.
     * @param items - coleção de itens da qual será criada a lista separada por vírgulas.
     * @param formatter - método para formatação do conteúdo de cada item transformado em String.
     * @return Os itens formatados em lista separada por vírgulas.
     */
    public static <T> String inplitTexto(Collection<T> items, Function<T, String> formatter) {
        return inplitTexto(items, null, formatter);
    }

    /**
     * Cria uma lista (input) separada pelo separador informado através da coleção passada por parâmetro.
     * <p/>
     * Exemplo de uso: <ul> String result = inplitTexto(lista, "|", formatter); resultado: "a|b|c" </ul>
     *
     * @param <T>       - Tipo dos itens da coleção pesquisada.
     * @param items     - coleção de itens da qual será criada a lista.
     * @param separator - separador dos itens do resultado; se nulo, usa vírgula.
     * @param formatter - método para formatação do conteúdo de cada item transformado em String.
     * @return Os itens formatados em lista separada pelo separador informado.
     */
    public static <T> String inplitTexto(Collection<T> items, String separator, Function<T, String> formatter) {

        // A null or empty collection returns null, not "".
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }

        if (separator == null) {
            separator = SEPARATOR_PADRAO_INPLIT;
        }

        StringBuilder retorno = new StringBuilder();

        for (T item : items) {

            // The separator is added only once something has been written, so leading items that
            // render as "" are not followed by a separator.
            if (retorno.length() != 0) {
                retorno.append(separator);
            }

            if (formatter != null) {
                retorno.append(formatter.apply(item));
            } else {
                retorno.append(item);
            }
        }

        return retorno.toString();
    }

    /**
     * Método que deve remover as quebras de linhas e os carriage return caso estejam presentes na string.
     *
     * @param conteudo
     * @return
     */
    public static String removeLineFeedAndCarriageReturn(String conteudo) {
        return conteudo.replace("\n", "").replace("\r", "");
    }
}
