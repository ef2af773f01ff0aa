/*
 * Periodically checks configured queues for messages older than a set age and emails an alert when
 * one is found. criarMonitores reads the 'monitor-fila' configuration and builds one instance per
 * list entry, and each constructor schedules that instance on its own Timer, starting immediately.
 * Each run opens a consumer whose selector keeps only messages with JMSTimestamp at or before now
 * minus the age. It fetches one message, calls rollback, copies the message's properties as
 * strings and sends an HTML email from a template. Queue and JMS errors are logged rather than
 * propagated.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.email.IEmail;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MonitorMensagensAntigasFila extends TimerTask
{
    private static final Logger LOGGER = Logger.getLogger(MonitorMensagensAntigasFila.class);
    private final String mecanismo;
    private final String nomeFila;
    private final int idadeExpiracaoMinutos;
    private final MailManager mailManager;
    private final String idAmbiente;

    MonitorMensagensAntigasFila(String mecanismo,
                                String nomeFila,
                                int idadeExpiracaoMinutos,
                                int intervaloVerificacaoMinutos,
                                boolean daemon,
                                MailManager mailManager,
                                String idAmbiente)
    {
        this.mailManager = mailManager;
        this.idAmbiente = idAmbiente;
        // A blank mechanism becomes null, so FilaFactory.getInstance(null) uses the default queue
        // configuration instead of a 'fila-' entry.
        this.mecanismo = StringUtils.isBlank(mecanismo) ? null : mecanismo;
        this.nomeFila = nomeFila;
        this.idadeExpiracaoMinutos = idadeExpiracaoMinutos;

        // Each monitor gets its own Timer because a TimerTask can be scheduled only once; a daemon
        // timer thread does not keep the JVM alive.
        Timer timer = new Timer(MonitorMensagensAntigasFila.class.getSimpleName(), daemon);
        // First run happens at once. The period uses long arithmetic, for example 5 minutes
        // becomes 5 * 60 * 1000 = 300000 ms.
        timer.schedule(this, 0, intervaloVerificacaoMinutos * 60 * 1000L);
    }

    public static void criarMonitores(MailManager mailManager, String idAmbiente)
    {
        criarMonitores(ConfigPool.getConfig("monitor-fila", true), mailManager, idAmbiente);
    }

    /**
     * Metodo para o sistema de alerta de mensagens obsoletas na fila.
     */
    public static void criarMonitores(Config config, MailManager mailManager, String idAmbiente)
    {
        if (config == null)
        {
            return;
        }

        // Monitoring stays off unless 'ativo' is explicitly true; a missing key defaults to false.
        if (!Boolean.parseBoolean(config.getProperty("ativo", "false")))
        {
            LOGGER.info("Nao inicializarei monitor de mensagens antigas pois esta configurado como inativo no arquivo " +
                        config.getNomeArquivoConfiguracao());
            return;
        }

        // Timer threads are daemon unless the configuration sets 'daemon' to false.
        boolean daemon = Boolean.parseBoolean(config.getProperty("daemon", "true"));

        String mecanismo = config.getProperty("mecanismo", null);
        String[] split =
            config.getProperty("lista.monitores.fila.idadeExpiracaoMinutos.intervaloVerificacaoMinutos", true).split(",");
        for (String fila : split)
        {
            // Each entry is queue.age.interval, so 'pedidos.60.5' monitors queue pedidos for
            // messages over 60 minutes old, checking every 5 minutes.
            String[] props = fila.split("\\.");
            new MonitorMensagensAntigasFila(mecanismo,
                                            props[0],
                                            Integer.parseInt(props[1]),
                                            Integer.parseInt(props[2]),
                                            daemon,
                                            mailManager,
                                            idAmbiente);
        }
    }

    @Override
    public void run()
    {
        long dataMaxima = new Date().getTime();
        // Example: with an age of 30 minutes, 1800000 ms is subtracted, so only messages stamped
        // at least half an hour ago match the selector.
        dataMaxima -= idadeExpiracaoMinutos * 60 * 1000L; // idadeExpiracaoMinutos * 60sec * 1000milis

        try
        {
            Consumidor consumidor =
                FilaFactory.getInstance(mecanismo).getConsumidor(nomeFila, false, "JMSTimestamp <= " + dataMaxima + "L");
            try
            {
            // At most one message per run is examined; null means no matching message was
            // returned, and no email is sent.
            Message msg = consumidor.consumir(15000);
            if (msg != null)
            {
                LOGGER.info("Encontrada mensagem obsoleta na fila " + nomeFila);
                consumidor.rollback();

                long jmsTimestamp = msg.getJMSTimestamp();
                HashMap<String, String> props = new HashMap<String, String>();
                Enumeration<String> properties = msg.getPropertyNames();
                while (properties.hasMoreElements())
                {
                    try
                    {
                        String name = properties.nextElement();
                        // A property whose read or toString throws is logged as a warning and left
                        // out of the email, while the remaining properties are still copied.
                        props.put(name, msg.getObjectProperty(name).toString());
                    }
                    catch (Exception e)
                    {
                        LOGGER.warn(e.getMessage());
                    }
                }

                notificarMensagemObsoleta(nomeFila, jmsTimestamp, props);
            }

            }
            finally
            {
                // The consumer is closed whether or not a message was found or reading it failed.
                consumidor.fechar();
            }
        }
        catch (EnfileiramentoException | JMSException e)
        {
            LOGGER.error(MessageFormat.format("Falha ao tentar consultar mensagem obsoleta na fila {0}: {1}",
                                              nomeFila,
                                              e.getMessage()),
                         e);
        }
    }

    private void notificarMensagemObsoleta(String fila, long jmsTimestamp, Map<String, String> props)
    {
        // vamos pegar os destinatarios definidos para os alertas

        String[] dests = listarDestinatarios();

        IEmailAdapter iemail = new IEmailAdapter();
        iemail.setAssunto(MessageFormat.format("Mensagem obsoleta na fila ''{0}'' no ambiente {1}", fila, idAmbiente));
        iemail.setTo(dests);
        iemail.setTipo(IEmail.TipoEmail.HTML);

        // vamos ao body propriamente dito
        Map<String, Object> _props = new HashMap<String, Object>();

        _props.put("fila", fila);
        _props.put("idAmbiente", idAmbiente);
        // Age in whole minutes by integer division, for example 7500000 ms elapsed gives 125.
        _props.put("obsoletaMinutos", "" + (System.currentTimeMillis() - jmsTimestamp) / (1000 * 60));
        _props.put("messageProperties", props);

        try
        {
            // Template fields are fila, idAmbiente, obsoletaMinutos and messageProperties; an
            // email failure is logged and does not leave run.
            mailManager.enviarEmail(iemail, "notificacaoMensagemObsoletaFila.html", null, _props);
        }
        catch (FalhaEmailException e)
        {
            LOGGER.error("Falha ao enviar notificacao de mensagem obsoleta: " + e.getMessage(), e);
        }
    }

    private static String[] listarDestinatarios()
    {
        Config config = ConfigPool.getConfig("monitor-fila", true);
        ArrayList<String> destinatariosLista = new ArrayList<String>();
        // A fixed recipient is always first, and any configured ones follow.
        destinatariosLista.add("monitorfilas@exemplo.example");

        String[] listaDest = null;
        if (config != null && StringUtils.isNotBlank(config.getProperty("lista.emails.destinatarios")))
        {
            // Recipients are split on commas as written, without trimming or removing duplicates.
            listaDest = config.getProperty("lista.emails.destinatarios").split(",");

            for (String dest : listaDest)
            {
                destinatariosLista.add(dest);
            }
        }
        return destinatariosLista.toArray(new String[destinatariosLista.size()]);
    }
}
