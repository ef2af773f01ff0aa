/*
 * Wraps an enqueuer obtained from FilaFactory for one mechanism and queue name, and sends every
 * enqueue call through a single synchronized method. That method rejects messages whose type is
 * not accepted, consults the optional message limiter, and then tries to send. After each failed
 * attempt except the last, it pauses, rebuilds the underlying enqueuer through initFila and tries
 * again. The last failure is rethrown to the caller. The constructor also runs initFila, which
 * returns only once the factory yields an enqueuer, pausing 5000 ms between factory failures.
 */
package br.com.zenmeren.util.fila;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

/**
 * Façade para enviar mensagens para uma fila com retentativas.
 */
public class EnfileiradorInsistente implements Enfileirador
{
    private static final Logger LOG = Logger.getLogger(EnfileiradorInsistente.class);

    /**
     * Default number of attempts, counting the first one; with 3 a message is tried at most three
     * times, with two pauses and two reinitialisations between them.
     */
    private static final int TENTATIVAS_PADRAO = 3;
    /**
     * Default pause in milliseconds before a retry, handed to this.wait in _enfileirar.
     */
    private static final long TEMPO_PADRAO_DORMINDO_APOS_ERROS = 1000;

    /**
     * Total attempts per message, not extra retries; with zero or less the send loop runs no
     * times, so nothing is sent and no exception is thrown.
     */
    private final int tentativas;
    private final String nomeFila;
    /**
     * Mechanism key passed to FilaFactory.getInstance; null selects the factory built from the
     * default 'fila' configuration.
     */
    private final String idMecanismo;
    private final long tempoDormindoAposErros;
    /**
     * Current underlying enqueuer, replaced by initFila after each failed attempt; fechar and
     * contarMensagens call whichever instance is current.
     */
    private Enfileirador fila;
    /**
     * Types a message must be an instance of; an empty set means every message is accepted, and
     * only addAcceptedType fills it.
     */
    private Set<Class<?>> acceptedTypes = new HashSet<Class<?>>();
    /**
     * Set together with limitador by setLimiteMensagens; while limitador is null, no limit is
     * consulted before sending.
     */
    private int maxMensagens;
    private BlockingLimitadorMensagensFila limitador;

    public EnfileiradorInsistente(String nomeFila)
    {
        this(nomeFila, TENTATIVAS_PADRAO);
    }

    public EnfileiradorInsistente(String nomeFila, int tentativas)
    {
        this(null, nomeFila, tentativas, TEMPO_PADRAO_DORMINDO_APOS_ERROS);
    }

    /**
     * Every other constructor chains here, and construction finishes only after initFila has
     * obtained an enqueuer from the factory.
     */
    public EnfileiradorInsistente(String idMecanismo, String nomeFila, int tentativas, long tempoDormindoAposErros)
    {
        this.idMecanismo = idMecanismo;
        this.nomeFila = nomeFila;
        this.tentativas = tentativas;
        this.tempoDormindoAposErros = tempoDormindoAposErros;
        initFila();
    }

    /**
     * Cria o enfileirador.
     */
    private void initFila()
    {
        // se eu ja estiver inicializado, da um close
        if (fila != null)
        {
            // The old enqueuer is closed before a replacement is requested; a close failure is
            // only logged at debug level, so reinitialisation still goes ahead.
            try
            {
                fila.fechar();
            }
            catch (EnfileiramentoException ex)
            {
                LOG.debug("Erro sem importancia ao fechar a fila para reinicializa-la.", ex);
            }
        }

        // se nao consegui inicializar, espero um pouco e tento novamente
        fila = null;
        boolean interrompido = false;
        // Asks the factory again every 5000 ms for as long as it throws EnfileiramentoException;
        // any other exception propagates to the caller.
        while (fila == null)
        {
            try
            {
                fila = FilaFactory.getInstance(idMecanismo).getEnfileirador(nomeFila);
            }
            catch (EnfileiramentoException e)
            {
                LOG.error(String.format("Erro na inicializacao do enfileirador insistente %s-%s. Tentarei novamente até conseguir: %s",
                                        idMecanismo,
                                        nomeFila,
                                        e.getMessage()),
                          e);

                try
                {
                    Thread.sleep(5000);
                }
                catch (InterruptedException e1)
                {
                    LOG.error("Sono da thread interrompido", e1);
                    // Remembers the interrupt cleared by sleep; the flag is restored after the
                    // loop so callers can still observe it.
                    interrompido = true;
                }
            }
        }
        if (interrompido)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cria o enfileirador.
     */
    public EnfileiradorInsistente(String nomeFila, int tentativas, long tempoDormindoAposErros)
    {
        this(null, nomeFila, tentativas, tempoDormindoAposErros);
    }

    public EnfileiradorInsistente(String idMecanismo, String nomeFila)
    {
        this(idMecanismo, nomeFila, TENTATIVAS_PADRAO, TEMPO_PADRAO_DORMINDO_APOS_ERROS);
    }

    public EnfileiradorInsistente(String idMecanismo, String nomeFila, int tentativas)
    {
        this(idMecanismo, nomeFila, tentativas, TEMPO_PADRAO_DORMINDO_APOS_ERROS);
    }

    @Override
    public void enfileirar(Serializable obj) throws EnfileiramentoException
    {
        // All public enqueue overloads funnel into _enfileirar, so type filtering, limiting and
        // retrying work the same for strings, serializable objects and JMS messages.
        _enfileirar(obj, null);
    }

    @Override
    public void fechar() throws EnfileiramentoException
    {
        fila.fechar();
    }

    @Override
    public void enfileirar(String str) throws EnfileiramentoException
    {
        _enfileirar(str, null);
    }

    /**
     * Synchronized on this, so calls on one instance run one at a time, except during the retry
     * pause, because this.wait releases the lock while waiting.
     */
    @Metric(categoria = Categoria.ENFILEIRAMENTO)
    private synchronized void _enfileirar(Object obj, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException
    {
        if (!isAccepted(obj))
        {
            throw new EnfileiramentoException("Mensagens do tipo '" + obj.getClass().getName() +
                                              "' nao sao aceitas nessa fila " + nomeFila);
        }

        if (limitador != null)
        {
            // Runs once per call, before the first attempt, and is not repeated on retries.
            limitador.limitarQuantidadeMensagens(maxMensagens, true);
        }

        // fica tentando ate conseguir enfileirar de fato
        // ou ate passar o numero de retentativas tambem

        int i = 0;
        // Trace with tentativas 3: i=0 fails, pause, reinit, i=1; i=1 fails, pause, reinit, i=2;
        // i=2 fails, and since 2 < 2 is false the exception is thrown.
        while (i < tentativas)
        {
            try
            {
                LOG.debug("Enfileirando para " + nomeFila + " - inicio");

                // The runtime type picks the underlying overload: String first, then Message, and
                // anything else is cast to Serializable. JMS messages are sent without
                // messageProperties.
                if (obj instanceof String)
                {
                    // enfileirar uma string
                    fila.enfileirar((String)obj, messageProperties);
                }
                else if (obj instanceof Message)
                {
                    fila.enfileirar((Message)obj);
                }
                else
                {
                    // enfileirar um objeto serializavel
                    fila.enfileirar((Serializable)obj, messageProperties);
                }

                LOG.debug("Enfileirando para " + nomeFila + " - fim");
                // Leaves the loop on the first success, so remaining attempts go unused.
                break;
            }
            catch (EnfileiramentoException ex)
            {
                LOG.warn("Erro enfileirando para " + nomeFila, ex);

                // se ainda tentar retentar
                if (i < tentativas - 1)
                {
                    // espero um pouco, por garantia
                    try
                    {
                        // Uses this object's monitor, which the synchronized method already holds,
                        // so the pause also lets other callers enter.
                        this.wait(tempoDormindoAposErros);
                    }
                    catch (InterruptedException ex1)
                    {
                        LOG.warn("Interromperam meu sono: " + ex1.getMessage(), ex1);
                        // Restores the interrupt flag; the retry still continues with initFila.
                        Thread.currentThread().interrupt();
                    }

                    // re-inicializo a fila
                    initFila();
                    i++;
                }
                else
                {
                    // se nao quer mais tentar...
                    throw ex;
                }
            }
        }
    }

    /**
     * An empty acceptedTypes accepts anything; otherwise the message must be an instance of at
     * least one registered class or subtype.
     */
    private boolean isAccepted(Object msg)
    {
        if (acceptedTypes.isEmpty())
        {
            return true;
        }

        for (Class<?> classe : acceptedTypes)
        {
            if (classe.isInstance(msg))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void enfileirar(String str, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException
    {
        _enfileirar(str, messageProperties);
    }

    @Override
    public void enfileirar(Serializable obj, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException
    {
        _enfileirar(obj, messageProperties);
    }

    @Override
    public void enfileirar(Message msg) throws EnfileiramentoException
    {
        _enfileirar(msg, null);
    }

    @Override
    public String getNomeFila()
    {
        return nomeFila;
    }

    @Override
    public int contarMensagens() throws EnfileiramentoException
    {
        // Delegates to the current enqueuer with no retry.
        return fila.contarMensagens();
    }

    public String getIdMecanismo()
    {
        return idMecanismo;
    }

    /**
     * Once any type is added, messages of other types make _enfileirar throw before any attempt.
     */
    public void addAcceptedType(Class<?> type)
    {
        acceptedTypes.add(type);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal instances hash alike.
        return new HashCodeBuilder(97, 21).append(idMecanismo).append(nomeFila).hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof EnfileiradorInsistente))
        {
            return false;
        }
        EnfileiradorInsistente other = (EnfileiradorInsistente)obj;
        // Only mechanism and queue name are compared; instances that differ in attempts, pause,
        // accepted types or limit still count as equal.
        return new EqualsBuilder().append(idMecanismo, other.idMecanismo).append(nomeFila, other.nomeFila).isEquals();
    }

    /**
     * Ativa a limitacao da quantidade de mensagens na fila antes de enfileirar.
     *
     * @param maxMensagens quantidade maxima de mensagens na fila.
     * @param intervaloEsperaSeFilaCheiaMs tempo em milissegundos que eu vou esperar
     * @param intervaloExpiracaoConsultaMs tempo para eu consultar novamente a quantidade de mensagens na fila e avaliar se eu posso
     *        realmente prosseguir.
     */
    public void setLimiteMensagens(int maxMensagens, int intervaloEsperaSeFilaCheiaMs, int intervaloExpiracaoConsultaMs)
    {
        this.maxMensagens = maxMensagens;
        // Calling this again replaces the limiter with a new one built from the given intervals.
        this.limitador = new BlockingLimitadorMensagensFila(this, intervaloEsperaSeFilaCheiaMs, intervaloExpiracaoConsultaMs);
    }
}
