/*
 * Periodically counts the messages waiting on configured JMS queues and sends an HTML e-mail alert
 * when a count exceeds its limit. criarMonitores reads the "monitor-fila-quantidade" configuration
 * and builds one monitor per listed queue, each with its own Timer. Each monitor schedules itself
 * in its constructor, so creating it is enough to start checks. On every tick, run opens a fresh
 * ConsumidorJMS, counts, closes it, and calls notificarMensagemObsoleta only when the count is
 * above the limit. All monitors from one configuration share the same recipient array.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.exception.FalhaEmailException;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.email.IEmail;
import br.com.zenmeren.util.email.IEmailAdapter;
import br.com.zenmeren.util.email.MailManager;
import br.com.zenmeren.util.fila.jms.ConsumidorJMS;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Monitora uma fila de mensagens JMS para verificar se está acumulando mensagens.
 * Caso a quantidade de mensagens ultrapasse o valor configurado, uma notificação por e-mail é
 * enviada aos destinatários informados.
 */
public class MonitorQuantidadeMensagensFila extends TimerTask {

    private static final Logger log = Logger.getLogger(MonitorQuantidadeMensagensFila.class);
    /**
     * Replaced on every call to listarDestinatarios, so it holds only the recipients of the latest
     * configuration read; monitors keep the array built from it by toArray.
     */
    private static ArrayList<String> destinatariosLista;

    private final String mecanismo;
    private final String nomeFila;
    private final int quantidadeMaximaAcumulada;

    private final String[] destinatarios;

    private final MailManager mailManager;

    private final String idAmbiente;

    MonitorQuantidadeMensagensFila(final String mecanismo, final String nomeFila, final int quantidadeMaximaAcumulada,
                                   final int intervaloVerificacaoMinutos, final boolean daemon,
                                   final MailManager mailManager,
                                   final String idAmbiente,
                                   final String[] destinatarios) {
        this.mailManager = mailManager;
        this.idAmbiente = idAmbiente;
        // A blank mechanism becomes null before it reaches ConsumidorJMS, so "" and "  " are
        // treated like no mechanism at all.
        this.mecanismo = StringUtils.isBlank(mecanismo) ? null : mecanismo;
        this.nomeFila = nomeFila;
        this.quantidadeMaximaAcumulada = quantidadeMaximaAcumulada;
        this.destinatarios = destinatarios;
        // Each monitor gets its own Timer thread named after this class; with daemon true that
        // thread does not keep the JVM alive.
        final Timer timer = new Timer(MonitorQuantidadeMensagensFila.class.getSimpleName(), daemon);
        // The first check runs at once, then once per interval; for example, 5 minutes gives 5 *
        // 60 * 1000L = 300000 ms. A zero or negative interval makes Timer.schedule throw
        // IllegalArgumentException.
        timer.schedule(this, 0, intervaloVerificacaoMinutos * 60 * 1000L);
    }

    public static void criarMonitores(MailManager mailManager, String idAmbiente) {
        criarMonitores(ConfigPool.getConfig("monitor-fila-quantidade", true), mailManager, idAmbiente);
    }

    private static void criarMonitores(Config config, MailManager mailManager, String idAmbiente) {
        if (config == null) {
            return;
        }
        // A missing "ativo" key defaults to "false", so monitors start only when the file enables
        // them explicitly.
        if (!Boolean.parseBoolean(config.getProperty("ativo", "false"))) {
            log.info("Nao inicializarei monitor de mensagens acumuladas pois esta configurado como inativo no arquivo " + config.getNomeArquivoConfiguracao());
            return;
        }

        final boolean daemon = Boolean.parseBoolean(config.getProperty("daemon", "true"));
        final String mecanismo = config.getProperty("mecanismo", null);

        final String[] listaDest = listarDestinatarios(config);
        // Each comma-separated entry is queue.maximum.interval; for example, "pedidos.100.5"
        // alerts above 100 messages and checks every 5 minutes. Queue names therefore cannot
        // contain a dot, and a non-numeric part throws NumberFormatException, which stops the loop
        // before the remaining entries.
        final String[] split = config.getProperty("lista.monitores.fila.quantidadeMaximaAcumulada.intervaloVerificacaoMinutos", true).split(",");

        for (final String fila : split) {
            final String[] props = fila.split("\\.");
            new MonitorQuantidadeMensagensFila(mecanismo, props[0], Integer.parseInt(props[1]),
                    Integer.parseInt(props[2]), daemon, mailManager, idAmbiente, listaDest);
        }
    }

    private static String[] listarDestinatarios(Config config) {
        destinatariosLista = new ArrayList<>();
        // This fixed recipient always comes first; addresses from "lista.emails.destinatarios" are
        // appended after it.
        destinatariosLista.add("monitorfilas@exemplo.example");
        String[] listaDest = null;

        if (StringUtils.isNotBlank(config.getProperty("lista.emails.destinatarios"))) {
            // Entries are split on commas only and are not trimmed, so spaces stay part of each
            // address.
            listaDest = config.getProperty("lista.emails.destinatarios").split(",");
            for (final String dest : listaDest) {
                destinatariosLista.add(dest);
            }
        }
        return destinatariosLista.toArray(new String[destinatariosLista.size()]);
    }

    @Override
    public void run() {
        try {
            final ConsumidorJMS consumidorJms = new ConsumidorJMS(mecanismo, this.nomeFila);
            try {
                // The check is strictly greater: with a maximum of 100, a count of 100 sends
                // nothing and 101 sends an alert.
                final int qtdeMensagensAtual = consumidorJms.contarMensagens();
                if (qtdeMensagensAtual > this.quantidadeMaximaAcumulada) {
                    notificarMensagemObsoleta(this.nomeFila, qtdeMensagensAtual, this.destinatarios);
                }
            } finally {
                // The consumer is closed in finally, so a failed count does not leave it open
                // until the next tick.
                consumidorJms.fechar();
            }
        } catch (EnfileiramentoException | JMSException e) {
            log.error(MessageFormat.format("Falha ao tentar consultar mensagens acumuladas na fila {0}: {1}",
                    this.nomeFila, e.getMessage()), e);
        }
    }

    private void notificarMensagemObsoleta(String fila, int quantidadeAtual, String[] destinatarios) {
        final IEmailAdapter iemail = new IEmailAdapter();
        // In MessageFormat, the doubled single quotes produce a literal quote, so the subject
        // shows the queue name as 'pedidos'.
        iemail.setAssunto(MessageFormat.format("Mensagens acumuladas na fila ''{0}'' do ambiente {1}", fila, this.idAmbiente));
        iemail.setTo(destinatarios);
        iemail.setTipo(IEmail.TipoEmail.HTML);

        final Map<String, Object> props = new HashMap<>();
        props.put("fila", fila);
        props.put("idAmbiente", idAmbiente);
        props.put("quantidadeAtual", quantidadeAtual);
        props.put("quantidadeMax", this.quantidadeMaximaAcumulada);

        // A mail failure is only logged, so the next tick alerts again if the queue is still above
        // its limit.
        try {
            this.mailManager.enviarEmail(iemail, "notificacaoMensagemAcumuladaFila.html", null, props);
        } catch (FalhaEmailException e) {
            log.error("Falha ao enviar notificacao de mensagens acumuladas: " + e.getMessage(), e);
        }
    }
}
