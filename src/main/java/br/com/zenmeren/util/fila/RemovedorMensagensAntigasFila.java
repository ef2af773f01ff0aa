/*
 * Deletes messages older than a configured age from JMS queues. criarRemovedores reads the
 * "limpador-fila" configuration and creates one self-scheduling Timer task per listed queue. On
 * each tick, run opens a consumer whose selector matches timestamps at or before a cutoff. It
 * consumes matches until none arrives within 30 seconds, then closes the consumer.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.Message;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Remove mensagens velhas (cuja idade ultrapasse um valor configurado em minutos) 
 * de uma nome de fila específico. 
 */
public class RemovedorMensagensAntigasFila extends TimerTask {

    private static Logger log = Logger.getLogger(RemovedorMensagensAntigasFila.class);

    private final String mecanismo;
    private final String nomeFila;
    private final int idadeExpiracaoMinutos;

    public RemovedorMensagensAntigasFila(String mecanismo, String nomeFila, int idadeExpiracaoMinutos,
            final int intervaloVerificacaoMinutos, final boolean daemon) {
        this.mecanismo = StringUtils.isBlank(mecanismo) ? null : mecanismo;
        this.nomeFila = nomeFila;
        this.idadeExpiracaoMinutos = idadeExpiracaoMinutos;
        final Timer timer = new Timer(RemovedorMensagensAntigasFila.class.getSimpleName(), daemon);
        // The first cleanup runs at once, then every interval; for example, 10 minutes is 600000
        // ms.
        timer.schedule(this, 0, intervaloVerificacaoMinutos * 60 * 1000L);
    }

    /**
     * With daemon set to true (the default), the Timer threads do not keep the JVM alive after
     * main returns.
     */
    public static void main(String[] args) {
        criarRemovedores();
    }

    public static void criarRemovedores() {
        criarRemovedores(ConfigPool.getConfig("limpador-fila", true));
    }

    public static void criarRemovedores(Config config) {
        if (config == null) {
            return;
        }
        if (!Boolean.parseBoolean(config.getProperty("ativo", "false"))) {
            log.info("Nao inicializarei removedor de mensagens antigas pois esta configurado como inativo no arquivo " + config.getNomeArquivoConfiguracao());
            return;
        }

        final boolean daemon = Boolean.parseBoolean(config.getProperty("daemon", "true"));
        final String mecanismo = config.getProperty("mecanismo", null);
        
        // Each entry is queue.age.interval; for example, "pedidos.60.10" removes messages older
        // than 60 minutes every 10 minutes. Queue names cannot contain a dot.
        final String[] split = config.getProperty("lista.removedores.fila.idadeExpiracaoMinutos.intervaloVerificacaoMinutos", true).split(",");
        for (String fila : split) {
            final String[] props = fila.split("\\.");
            new RemovedorMensagensAntigasFila(mecanismo, props[0], Integer.parseInt(props[1]),
                    Integer.parseInt(props[2]), daemon);
        }
    }

    @Override
    public void run() {
        long dataMaxima = new Date().getTime();
        // The cutoff is computed once per run; for example, an age of 60 gives now minus 3600000
        // ms. Messages that pass the cutoff during the run wait for the next tick.
        dataMaxima -= this.idadeExpiracaoMinutos * 60 * 1000L;
        try {
            Consumidor consumidor = FilaFactory.getInstance(mecanismo)
                    .getConsumidor(nomeFila, true, "JMSTimestamp <= " + dataMaxima + "L");
            try {
                Message msg;
                do {
                    // Consumed messages are discarded; the loop ends on the first call that
                    // returns null within 30000.
                    msg = consumidor.consumir(30000);
                    if (msg != null) {
                        log.info("Removida 1 mensagem da fila " + this.nomeFila);
                    }
                } while (msg != null);
            } finally {
                // The consumer is closed even when a consume fails, and the error is then logged
                // below.
                consumidor.fechar();
            }
        } catch (EnfileiramentoException e) {
            log.error(MessageFormat.format("Falha ao tentar remover mensagem antiga da fila {0}: {1}", this.nomeFila, e.getMessage()), e);
        }
    }

}
