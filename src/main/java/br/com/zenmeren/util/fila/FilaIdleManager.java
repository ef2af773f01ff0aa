package br.com.zenmeren.util.fila;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Marca um enfileirador como OCIOSO se ele ficar ocioso por tempo demais.
 *
 */
public class FilaIdleManager
{
    /**
     * Starts active, and turns idle once no activity has been registered for longer than the
     * timeout.
     */
    private static final Logger LOG = Logger.getLogger(FilaIdleManager.class);
    private final long idleTimeoutMs;
    private long lastActivity;
    private boolean idle;
    private Set<FilaIdleListener> listeners = new HashSet<FilaIdleListener>();
    private Timer timer;

    /**
     * Começa marcando esse handler como não ocioso.
     * @param idleTimeoutSeg quantidade de segundos de inatividade para dizer que o enfileirador está ocioso
     */
    public FilaIdleManager(int idleTimeoutSeg)
    {
        this.idle = false;
        // Multiplying by a long keeps large second counts from overflowing int.
        this.idleTimeoutMs = idleTimeoutSeg * 1000L;
        this.lastActivity = System.currentTimeMillis();
        schedule();
    }

    /**
     * Programa uma avaliação de ociosidade para o fim do tempo limite contado a partir da última atividade.
     */
    private synchronized void schedule()
    {
        if (timer != null)
        {
            // cancelo o timer anterior
            timer.cancel();
        }

        // The thread is a daemon, so a pending check does not keep the JVM alive. A new Timer is
        // needed because a cancelled Timer cannot schedule again.
        timer = new Timer(FilaIdleManager.class.getSimpleName(), true);
        timer.schedule(new FilaIdleManagerTask(), new Date(lastActivity + idleTimeoutMs));
    }

    public synchronized void addIdleListener(FilaIdleListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeIdleListener(FilaIdleListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Registra a atividade do gerenciador para zerar a contagem de ociosidade.
     */
    public synchronized void registerActivity()
    {
        // While active, the pending task rechecks lastActivity and reschedules itself.
        // Rescheduling here is needed only when leaving idle.
        this.lastActivity = System.currentTimeMillis();

        // se estava ocioso, quero voltar ao normal
        if (idle)
        {
            toggleIdle(false);

            // volta a programar a avaliação de ociosidade
            schedule();
        }
    }

    private synchronized void toggleIdle(boolean idle)
    {
        LOG.info(idle ? "Entrando em modo IDLE" : "Voltando para modo ATIVO");
        for (FilaIdleListener listener : listeners)
        {
            listener.setIdle(idle);
        }
        // Listeners are notified before the flag changes.
        this.idle = idle;
    }

    /**
     * Encarrega-se de agendar a inatividade do adaptador de fila.
     */
    class FilaIdleManagerTask extends TimerTask
    {
        @Override
        public void run()
        {
            synchronized (FilaIdleManager.this)
            {
                if (!idle)
                {
                    // Example: with a 60 s timeout and activity 20 s after scheduling, the check
                    // finds 40 s elapsed and reschedules for lastActivity plus 60 s.
                    if (System.currentTimeMillis() - lastActivity > idleTimeoutMs)
                    {
                        toggleIdle(true);
                    }
                    else
                    {
                        schedule();
                    }
                }
            }
        }
    }
}
