/*
 * Runs as a periodic task that keeps one queue from filling by parking old messages in a companion
 * buffer queue and feeding them back when room appears. Each instance schedules itself on its own
 * Timer when built, so creating one starts it. criarRemovedores builds one per configured entry.
 * Each run moves messages past the expiry age out of the main queue while it holds more than a
 * third of its limit. Messages whose recorded first-buffered timestamp is past the deletion age
 * are dropped. Buffered messages then return, up to the free space below the limit.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminFactory;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class BufferMensagensAntigasFila extends TimerTask
{
    private static final Logger LOG                                         = Logger.getLogger(BufferMensagensAntigasFila.class);
    /**
     * Appended to the queue name to name its buffer, e.g. "pedidos" uses "pedidos_$buffer$".
     */
    private static final String SUFIXO_FILA_BUFFER                          = "_$buffer$";
    /**
     * Holds the JMSTimestamp a message had when first buffered; later passes measure its deletion
     * age from it.
     */
    private static final String PROP_JMS_TIMESTAMP_INICIAL                  = "$buffer$initialJMSTimestamp";
    private static final long   MINUTE_DURATION_MS                          = 60000L;

    private final int           intervaloVerificacaoMinutos;
    private final int           idadeExclusaoMinutos;
    private final int           maxMensagens;
    private final String        mecanismo;
    private final String        nomeFila;
    private final int           idadeExpiracaoMinutos;

    public BufferMensagensAntigasFila(String mecanismo, String nomeFila, int idadeExpiracaoMinutos, int intervaloVerificacaoMinutos,
            int idadeExclusaoMinutos, int maxMensagens, boolean daemon)
    {
        super();
        this.intervaloVerificacaoMinutos = intervaloVerificacaoMinutos;
        this.idadeExclusaoMinutos = idadeExclusaoMinutos;
        this.maxMensagens = maxMensagens;
        // A blank mechanism is stored as null for the factories.
        this.mecanismo = StringUtils.isBlank(mecanismo) ? null : mecanismo;
        this.nomeFila = nomeFila;
        this.idadeExpiracaoMinutos = idadeExpiracaoMinutos;
        // Each instance gets its own timer thread; with daemon true it does not keep the JVM
        // alive.
        Timer timer = new Timer(BufferMensagensAntigasFila.class.getSimpleName(), daemon);
        // Delay 0 runs the first check at once; the period is in ms, e.g. 5 minutes gives 300000.
        // A period of 0 or less makes Timer.schedule throw IllegalArgumentException.
        timer.schedule(this, 0, this.intervaloVerificacaoMinutos * MINUTE_DURATION_MS);
        LOG.info(MessageFormat.format("{0} inicializado para fila {1}-{2}", this.getClass().getSimpleName(), mecanismo, nomeFila));
    }

    /**
     * @param args
     * @throws EnfileiramentoException
     * @throws InterruptedException
     * @throws JMSException
     */
    public static void main(String[] args) throws EnfileiramentoException, InterruptedException, JMSException
    {
        criarRemovedores();
    }

    public static void criarRemovedores()
    {
        criarRemovedores(ConfigPool.getConfig("fila-buffer", true));
    }

    public static void criarRemovedores(Config config)
    {

        if (config == null)
        {
            LOG.info("Nao inicializarei bufferizador de mensagens antigas pois nao encontrei o arquivo de " + "configuracao correspondente.");
            return;
        }
        // parseBoolean treats anything but "true" as false, so buffering stays off unless enabled.
        if (!Boolean.parseBoolean(config.getProperty("ativo", "false")))
        {
            LOG.info("Nao inicializarei bufferizador de mensagens antigas pois esta configurado como " + "inativo no arquivo "
                    + config.getNomeArquivoConfiguracao());
            return;
        }

        boolean daemon = Boolean.parseBoolean(config.getProperty("daemon", "true"));
        String mecanismo = config.getProperty("mecanismo", null);
        // Comma-separated entries, each dot-separated as queue, expiry, check and deletion
        // minutes, then max messages, e.g. "pedidos.60.5.1440.9000". A queue name with a dot
        // shifts the fields. A non-numeric field throws NumberFormatException out of this method,
        // after earlier entries have already started.
        String[] split = config.getProperty("lista_bufferizadores.fila.idadeExpiracaoMinutos.intervaloVerificacaoMinutos.idadeExclusaoMinutos.maxMensagens",
                true).split(",");
        for (String fila : split)
        {
            String[] props = fila.split("\\.");
            LOG.info("Inicializando BufferMensagensAntigasFila para fila " + (mecanismo != null ? mecanismo + "-" : "") + props[0]);
            // The instance is not kept; its Timer holds and runs it.
            new BufferMensagensAntigasFila(mecanismo, props[0], Integer.parseInt(props[1]), Integer.parseInt(props[2]),
                    Integer.parseInt(props[3]), Integer.parseInt(props[4]), daemon);
        }
    }

    @Override
    public void run()
    {
        long now = new Date().getTime();
        // Cutoffs are absolute ms times: with expiry 60, a message is expired when its
        // JMSTimestamp is at or before now minus 3600000.
        long dataExpiracao = now - (idadeExpiracaoMinutos * MINUTE_DURATION_MS);
        long dataExclusao = now - (idadeExclusaoMinutos * MINUTE_DURATION_MS);
        long dataRetornoFilaPrincipal = now - (intervaloVerificacaoMinutos * MINUTE_DURATION_MS);

        Consumidor consumidor = null;
        Consumidor consumidorbuf = null;
        Enfileirador enf = null;
        Enfileirador enfbuf = null;

        try
        {
            enf = new EnfileiradorInsistente(mecanismo, nomeFila);
            int count = enf.contarMensagens();
            LOG.debug(count + "mensagens na fila " + nomeFila);
            String nomeFilaBuffer = nomeFila + SUFIXO_FILA_BUFFER;
            // Moving starts only above a third of the limit, by integer division: max 9000 gives
            // 3000, so 3001 messages trigger it.
            if (count > (maxMensagens / 3)) {
                // This consumer auto-commits (true). The selector picks expired messages, and the L
                // suffix makes the literal a long.
                consumidor = FilaFactory.getInstance(mecanismo).getConsumidor(nomeFila, true, "JMSTimestamp <= " + dataExpiracao + "L");

                enfbuf = new EnfileiradorInsistente(mecanismo, nomeFilaBuffer);
                Message msg;

                do
                {
                    // Waits up to 30 s; null means no expired message came and ends the loop.
                    msg = consumidor.consumir(30_000l);

                    if (msg != null)
                    {
                        String tsInicial = msg.getStringProperty(PROP_JMS_TIMESTAMP_INICIAL);
                        if (tsInicial == null)
                        {
                            // On a first move to the buffer, records the current JMSTimestamp so
                            // later passes can judge total age.
                            JmsAdminFactory.getJmsAdmin(mecanismo).adicionarPropriedadeNaMensagem(PROP_JMS_TIMESTAMP_INICIAL,
                                    Long.toString(msg.getJMSTimestamp()), msg);
                        }
                        else
                        {
                            // If already buffered before, the message is dropped once its recorded
                            // timestamp is at or before the deletion cutoff.
                            if (Long.parseLong(tsInicial) <= dataExclusao)
                            {
                                LOG.info("Exclui 1 mensagem muito antiga da fila " + nomeFila);
                                // The message was consumed and is not enqueued again, so it is
                                // dropped; it counts as one message fewer in the queue.
                                count--;
                                // In a do-while, continue jumps to the condition, skipping the
                                // bottom count--; the decrement above takes its place.
                                continue;
                            }
                        }

                        enfbuf.enfileirar(msg);
                        LOG.info("Movi para buffer 1 mensagem da fila " + nomeFila);
                    }
                    // Also runs when msg is null, but the condition ends the loop then anyway.
                    count--;
                }
                while (msg != null && count > (maxMensagens / 3));
            } else {
                LOG.info("A fila esta com menos de um terço do limite. Nao moverei mensagens para fila buffer: " + nomeFila);
            }
            // Recounts from the queue rather than reusing the local count, which was only
            // decremented per message.
            count = enf.contarMensagens();
            // Room under the limit caps how many buffered messages return: max 9000 with 8500
            // queued allows 500.
            int disponivel = maxMensagens - count;
            if (disponivel > 0) {
                // Picks only buffered messages whose JMSTimestamp is at or before one check
                // interval ago.
                consumidorbuf = FilaFactory.getInstance(mecanismo).getConsumidor(nomeFilaBuffer, true,
                        "JMSTimestamp <= " + dataRetornoFilaPrincipal + "L");

                Message msg;
                do
                {
                    msg = consumidorbuf.consumir(30_000l);

                    if (msg != null)
                    {
                        enf.enfileirar(msg);
                        LOG.info("Voltei 1 mensagem para a fila principal " + nomeFila);
                        disponivel--;
                    }
                }
                while (disponivel > 0 && msg != null);
            } else {
                LOG.info("A fila esta acima do limite maximo de mensagens. Nao recuperarei mensagens do buffer: " + nomeFila);
            }
        }
        catch (EnfileiramentoException e)
        {
            // Failures are logged and this run ends; the Timer runs the task again at its next
            // period.
            LOG.error(MessageFormat.format("Falha ao tentar remover mensagem antiga da fila {0}: {1}", nomeFila, e.getMessage()), e);
        }
        catch (JMSException e)
        {
            LOG.error(MessageFormat.format("Falha ao tentar remover mensagem antiga da fila {0}: {1}", nomeFila, e.getMessage()), e);
        }
        finally
        {
            try
            {
                // Closes whatever was opened; a null means that stage was never reached.
                if (consumidor != null)
                {
                    consumidor.fechar();
                }
                if (consumidorbuf != null)
                {
                    consumidorbuf.fechar();
                }
                if (enf != null)
                {
                    enf.fechar();
                }
                if (enfbuf != null)
                {
                    enfbuf.fechar();
                }
            }
            catch (EnfileiramentoException ex)
            {
                LOG.error(ex.getMessage(), ex);
            }
        }
    }
}
