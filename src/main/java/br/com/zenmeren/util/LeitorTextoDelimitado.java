/*
 * Parses a text of delimited lines, each starting with a group name, and returns matching lines as
 * Grupo objects whose fields are read by index or in order. The constructor splits the text into
 * lines once. Each lookup splits lines with the delimiter regex and compares the first field, or
 * the second when ignorarDelimitadorInicial is set and the line starts with the delimiter.
 * Searches record the matched line in ultimaPosicaoGrupo, and the getProximo methods resume after
 * it, so a caller locates a group first and then walks forward.
 */
package br.com.zenmeren.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class LeitorTextoDelimitado
{

	/**
	 * Permite ler campos de linhas usando expressões regulares como delimitadores. A ideia é
	 * pegar primeiro todos os grupos encontrados através do método:
	 * 
	 * getGrupos(grupo) (ou outros similares). Cada linha encontrada é transformada em um objeto
	 * Grupo, correspondendo à busca. Para pegar o valor dos campos realiza-se as propriedades:
	 * 
	 * grupo.next() ou grupo.getCampo(i), aonde i é o número do campo ou outro delimitador
	 * já usado em outros métodos desta classe.
	 */

    private static final int UMA_POSICAO_A_MAIS = 1;
    /**
     * This is a regular expression, so a delimiter such as a pipe has to be passed escaped, as
     * "\\|".
     */
    private final String delim;
    /**
     * Stays null with the package-private constructor, where the instance only serves as the outer
     * object for Grupo.
     */
    private String[] linhas;
    /**
     * Index of the last matched line. It starts at 0 and is shared by all lookups on this reader.
     */
    private int ultimaPosicaoGrupo = 0;
    private boolean ignorarDelimitadorInicial;

    /**
     * Sem texto; usado por LeitorTextoDelimitadoSequencialStream para criar grupos
     */
    LeitorTextoDelimitado(String regexDelimitador, boolean ignorarDelimitadorInicial)
    {
        delim = regexDelimitador;
        this.ignorarDelimitadorInicial = ignorarDelimitadorInicial;
    }

    public LeitorTextoDelimitado(String texto, String regexDelimitador)
    {
        this(texto, regexDelimitador, false);
    }

    public LeitorTextoDelimitado(String texto, String regexDelimitador, boolean ignorarDelimitadorInicial)
    {
        delim = regexDelimitador;
        this.ignorarDelimitadorInicial = ignorarDelimitadorInicial;
        // Whitespace around line breaks and runs of blank lines are removed, so "A;1  \n\n  B;2"
        // gives ["A;1", "B;2"]. Leading spaces on the first line and trailing spaces on the last
        // line remain.
        linhas = texto.split("[ \\t]*([\\r\\n][ \\t]*)+");
    }

    public Grupo getGrupoNullSafe(String nomeGrupo)
    {
        // When nothing is found, it returns a Grupo built from "", whose getCampo returns null for
        // any index of 0 or more.
        return ObjectUtils.defaultIfNull(getGrupo(nomeGrupo), new Grupo(""));
    }

    public Grupo getGrupo(String grupo)
    {
        for (int i = 0; i < linhas.length; i++)
        {
            // A limit of 3 is enough to read the name. Requiring at least two fields means a line
            // without the delimiter never matches here.
            String[] campos = linhas[i].split(delim, 3);
            if (campos.length >= 2)
            {
                int c = 0;

                // With ";A;1", split gives ["", "A", "1"], so the name is taken from index 1.
                if (ignorarDelimitadorInicial && StringUtils.isBlank(campos[0]))
                    c = UMA_POSICAO_A_MAIS;

                // The name is trimmed and compared case-sensitively.
                if (campos[c].trim().equals(grupo))
                {
                    ultimaPosicaoGrupo = i;
                    return new Grupo(linhas[i]);
                }
            }
        }

        return null;
    }

    public List<Grupo> getGrupos(String grupo)
    {
        List<Grupo> grupos = new ArrayList<Grupo>();
        for (int i = 0; i < linhas.length; i++)
        {
            String[] campos = linhas[i].split(delim, 3); // so serve para ver o
                                                         // nome do grupo

            if (campos.length >= 2)
            {
                int indexDelimitador = 0;
                if (ignorarDelimitadorInicial && StringUtils.isBlank(campos[0]))
                    indexDelimitador = UMA_POSICAO_A_MAIS;

                if (campos[indexDelimitador].trim().equals(grupo))
                {
                    // After the loop, ultimaPosicaoGrupo points at the last match. The list is
                    // empty when nothing matches.
                    ultimaPosicaoGrupo = i;
                    grupos.add(new Grupo(linhas[i]));
                }
            }
        }

        return grupos;
    }

    /**
     * Ao contrário de getGrupo(), não procura a partir do início do texto mas sim de
     * onde parou
     */
    public Grupo getProximoGrupo(String grupo)
    {
        return getProximoGrupo(grupo, false);
    }

    private Grupo getProximoGrupo(String grupo, boolean consecutivo)
    {
        for (int i = ultimaPosicaoGrupo + UMA_POSICAO_A_MAIS; i < linhas.length; i++)
        {
            if (!StringUtils.isBlank(linhas[i]))
            {
                String[] campos = linhas[i].split(delim, 3); // so serve para ver
                                                             // o nome do grupo
                if (campos.length != 0
                        && (campos.length != UMA_POSICAO_A_MAIS || !StringUtils.isBlank(campos[0])))
                {
                    int c = 0;

                    if (ignorarDelimitadorInicial && StringUtils.isBlank(campos[0]))
                        c = UMA_POSICAO_A_MAIS;

                    if (campos[c].trim().equals(grupo))
                    {
                        ultimaPosicaoGrupo = i;
                        return new Grupo(linhas[i]);
                    }
                    // In consecutive mode, the first non-blank line with a different name ends the
                    // search with null and leaves the position unchanged.
                    if (consecutivo)
                    {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Equivale a getProximoGrupoSemIncrementar(1)
     */
    public Grupo getProximoGrupoSemIncrementar()
    {
        return getProximoGrupoSemIncrementar(UMA_POSICAO_A_MAIS);
    }

    /**
     * Peeks at the first non-blank line at offset posicaoProximoGrupo or later, whatever its name,
     * without moving ultimaPosicaoGrupo. An offset of 1 starts right after the last match.
     */
    public Grupo getProximoGrupoSemIncrementar(int posicaoProximoGrupo)
    {
        for (int i = ultimaPosicaoGrupo + posicaoProximoGrupo; i < linhas.length; i++)
        {
            if (!StringUtils.isBlank(linhas[i]))
            {
                String[] campos = linhas[i].split(delim, 3); // so serve para ver
                                                             // o nome do grupo
                if (campos.length != 0
                        && (campos.length != UMA_POSICAO_A_MAIS || !StringUtils.isBlank(campos[0])))
                {
                    return new Grupo(linhas[i]);
                }
            }
        }
        return null;
    }

    public Grupo getProximoGrupoConsecutivo(String grupo)
    {
        return getProximoGrupo(grupo, true);
    }

    public String getCampo(String grupo, int index)
    {
        for (int i = 0; i < linhas.length; i++)
        {
            // With no limit, String.split drops trailing empty fields, so "A;x;" has no field at
            // index 1.
            String[] campos = linhas[i].split(delim);
            if (campos.length >= 2)
            {
                int c = 0;

                if (ignorarDelimitadorInicial && StringUtils.isBlank(campos[0]))
                    c = UMA_POSICAO_A_MAIS;

                if (campos[c].trim().equals(grupo))
                {
                    // Index 0 is the first field after the name. For ";A;x;y" with the initial
                    // delimiter ignored, c is 1, so index 0 reads campos[2], "x", and index 2
                    // finds length 4 ≤ 4 and returns null.
                    if (campos.length <= index + UMA_POSICAO_A_MAIS + c)
                        return null;
                    else
                    {
                        // The position moves only when the field exists.
                        ultimaPosicaoGrupo = i;
                        return campos[index + UMA_POSICAO_A_MAIS + c];
                    }
                }
            }
        }

        return null;
    }

    /**
     * As an inner class it reads delim and ignorarDelimitadorInicial from its enclosing reader, so
     * every Grupo needs an outer instance.
     */
    public class Grupo
    {
        private String[] campos;
        private int gindex = 0;
        private int deslocamentoInicial = 0;
        private String linha;

        Grupo(String linha)
        {
            this.linha = linha;
            campos = linha.split(delim);
            if (ignorarDelimitadorInicial && campos.length > 0 && StringUtils.isBlank(campos[0]))
                deslocamentoInicial = UMA_POSICAO_A_MAIS;
        }

        public String[] getCampos()
        {
            // Returns the internal array, including the name and any leading empty field.
            return campos;
        }

        public String getCampo(int index, String padrao)
        {
            return StringUtils.defaultIfBlank(getCampo(index), padrao);
        }

        public String getCampo(int index)
        {
            // Uses the same offset rule as the reader's getCampo, skipping the name and any
            // leading empty field.
            if (campos.length <= index + UMA_POSICAO_A_MAIS + deslocamentoInicial)
                return null;
            else
                return campos[index + UMA_POSICAO_A_MAIS + deslocamentoInicial];
        }

        public String getIdGrupo()
        {
            // The name is returned untrimmed.
            return campos[deslocamentoInicial];
        }

        public String next()
        {
            // gindex starts at 0 and advances once per call. Past the last field, next returns
            // null.
            return getCampo(gindex++);
        }

        public void jump(int number)
        {
            // Clamps at length(). Since length() also counts the name, next() returns null after
            // clamping.
            if (gindex + number > length())
                gindex = length();
            else
                gindex += number;
        }

        public int length()
        {
            // Counts the name as well, so "A;x;y" gives 3.
            return campos.length - deslocamentoInicial;
        }

        @Override
        public String toString()
        {
            return linha;
        }
    }

}
