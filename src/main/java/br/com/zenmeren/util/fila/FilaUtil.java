package br.com.zenmeren.util.fila;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FilaUtil
{
    private static Logger log = Logger.getLogger(FilaUtil.class);

    /**
     * Returns null for a null or empty map. Example: {a="1", b="'x'"} gives "(a = 1) AND (b =
     * 'x')". Keys and values are inserted verbatim, so string values must carry their own quotes;
     * entry order follows the map's iteration.
     */
    public static String montarMessageSelector(Map<String, String> messageProperties)
    {
        String messageSelector = null;

        if (messageProperties != null && messageProperties.size() > 0)
        {
            StringBuilder sb = new StringBuilder(255);

            boolean first = true;
            Set<Map.Entry<String, String>> entries = messageProperties.entrySet();
            for (Map.Entry<String, String> entry : entries)
            {
                if (!first)
                {
                    sb.append(" AND ");
                }

                sb.append("(").append(entry.getKey()).append(" = ").append(entry.getValue()).append(")");
                first = false;
            }

            messageSelector = sb.toString();
        }

        return messageSelector;
    }

    /**
     * Consumidor com selecao de mensagens pela data de disparo (propriedade cujo valor e um <i>long</i>),
     * onde apenas serao consumidas mensagens com data de disparo anterior à data atual.<br>
     * Acrescenta-se ao filtro de data o filtro de mensagens informado, se houver.
     *
     * @param idFila Nome da fila a se consumir
     * @param tipoFila Nome do mecanismo da FilaFactory (pode ser nulo para usar o default)
     * @param messageSelector Filtro que exclui mensagens que nao devem ser processadas neste momento.
     * @param notBeforeProp Nome da propriedade que indica a data de disparo da mensagem (que deve ser anterior a data atual).
     * @param acceptNotTagged Se true, aceita na fila mensagens que nao tenham a propriedade de data de disparo.
     * @return o consumidor criado
     * @throws EnfileiramentoException se aconter algum erro ao tentar criar o Consumidor
     */
    public static Consumidor newConsumidorAgendado(String idFila,
                                                   String tipoFila,
                                                   String messageSelector,
                                                   String notBeforeProp,
                                                   boolean acceptNotTagged) throws EnfileiramentoException
    {
        // Example: selector "tipo = 'A'", notBeforeProp "disparo", now 5000 and acceptNotTagged
        // true give "(tipo = 'A') AND ((disparo <= 5000L) OR (disparo IS NULL))".
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isNotBlank(messageSelector))
        {
            sb.append("(").append(messageSelector).append(")").append(" AND ");
        }

        // The cutoff is fixed when the consumer is created. Messages whose time passes later are
        // not selected by this consumer.
        Date now = new Date();
        sb.append("((").append(notBeforeProp).append(" <= ").append(now.getTime()).append("L)");
        if (acceptNotTagged)
        {
            sb.append(" OR (").append(notBeforeProp).append(" IS NULL)");
        }
        sb.append(")");

        log.debug(MessageFormat.format("Novo consumidor agendado. Fila={0}, tipoFila={1}, now={2}, selector=''{3}''",
                                       idFila,
                                       tipoFila,
                                       now,
                                       sb.toString()));

        return FilaFactory.getInstance(tipoFila).getConsumidor(idFila, false, sb.toString());
    }
}
