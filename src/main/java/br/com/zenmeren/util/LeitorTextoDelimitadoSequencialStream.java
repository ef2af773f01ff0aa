/*
 * Reads delimited lines from a stream one at a time and returns the next line whose group name
 * matches as a LeitorTextoDelimitado.Grupo, without holding the whole text. Lines are consumed as
 * they are scanned, so skipped lines are lost. In consecutive mode, a line from another group is
 * kept in linhaPendente and read first by the next call. close() closes the underlying reader.
 */
package br.com.zenmeren.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;

public class LeitorTextoDelimitadoSequencialStream
{
    private final boolean ignorarDelimitadorInicial;
    private final BufferedReader br;
    private LeitorTextoDelimitado leitorOuterClass;
    private String delim;
    /**
     * Name of the last match. Consecutive mode compares against it, not against the requested
     * name.
     */
    private String idUltimoGrupo;
    private String linhaPendente;

    public LeitorTextoDelimitadoSequencialStream(InputStream is, String encoding, String regexDelimitador,
            boolean ignorarDelimitadorInicial) throws UnsupportedEncodingException
    {

        delim = regexDelimitador;
        this.ignorarDelimitadorInicial = ignorarDelimitadorInicial;

        InputStreamReader ir = new InputStreamReader(is, encoding);
        br = new BufferedReader(ir);
        // Built without text, it only serves as the outer instance for Grupo, so groups use the
        // same delimiter and flag.
        leitorOuterClass = new LeitorTextoDelimitado(regexDelimitador, ignorarDelimitadorInicial);
    }

    public LeitorTextoDelimitado.Grupo getProximoGrupo(String idGrupo) throws IOException
    {
        return getProximoGrupo(idGrupo, false);
    }

    public LeitorTextoDelimitado.Grupo getProximoGrupoConsecutivo(String idGrupo) throws IOException
    {
        return getProximoGrupo(idGrupo, true);
    }

    private LeitorTextoDelimitado.Grupo getProximoGrupo(String idGrupo, boolean consecutivo) throws IOException
    {
        String linha;
        do
        {
            if (linhaPendente != null)
            {
                linha = linhaPendente;
                linhaPendente = null;
            }
            else
            {
                linha = br.readLine();
                // End of stream ends any search with null.
                if (linha == null)
                    return null;
            }

            if (StringUtils.isBlank(linha))
                continue;

            String[] campos = linha.split(delim, 3); // so serve para ver o nome
                                                     // do grupo
            if (campos == null || campos.length == 0 || (campos.length == 1 && StringUtils.isBlank(campos[0])))
                continue;

            int c = 0;
            if (ignorarDelimitadorInicial && StringUtils.isBlank(campos[0]))
                c = 1;

            // After "A" matches, getProximoGrupoConsecutivo("B") on "B;1" returns null and keeps
            // the line, and a later getProximoGrupo("B") returns it. Before any match, consecutive
            // mode behaves like the normal one.
            if (idUltimoGrupo != null && consecutivo && !idUltimoGrupo.equals(campos[c].trim()))
            {
                linhaPendente = linha;
                return null;
            }

            String grupoLinha = campos[c].trim();

            // Unlike LeitorTextoDelimitado.getGrupo, a line without the delimiter can match here.
            if (grupoLinha.equals(idGrupo))
            {
                idUltimoGrupo = idGrupo;
                return leitorOuterClass.new Grupo(linha);
            }
        } while (true);
    }

    public void close() throws IOException
    {
        br.close();
    }
}
