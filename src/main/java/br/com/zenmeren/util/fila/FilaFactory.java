package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Usando a <code>AbstractFilaFactory</code> do arquivo de configuracao.
 * A key que informa o nome da classe chama-se <b>fila.classe</b><br/>. <br/>
 * A configuracao padrao da fila tem o id <b>fila</b>; a de um mecanismo especifico, <b>fila-</b> seguido do mecanismo.<br/>
 * <br/>
 * Cada instancia e criada uma unica vez, como um <i>singleton</i>.
 */
public class FilaFactory
{
    /**
     * Config id of the default mechanism; a named mechanism x reads the config "fila-x".
     */
    public static final String ID_CONFIG_FILA = "fila";
    public static final String KEY_CLASSE_FILA = "fila.classe";

    /** Instancia da classe que trabalha com a fila. */
    private static volatile AbstractFilaFactory singletonFila;

    /**
     * One AbstractFilaFactory per mechanism name, created on first request and reused afterwards.
     * Writes happen under the FilaFactory class lock.
     */
    private static Map<String, AbstractFilaFactory> mapFactory = new ConcurrentHashMap<String, AbstractFilaFactory>();

    /**
     * Lazily creates the instance for the default config. The second null check inside the lock
     * keeps two racing threads from creating it twice.
     */
    public static AbstractFilaFactory getInstance() throws EnfileiramentoException
    {
        if (singletonFila == null)
        {
            synchronized (FilaFactory.class)
            {
                // se ainda é null, crio a variável
                if (singletonFila == null)
                {
                    singletonFila = newFila(getClassName(null), null);
                }
            }
        }

        // retorna a instância de AbstractFilaFactory
        return singletonFila;
    }

    /**
     * Cria uma nova fila.
     * @param tipo chave a ser usada para buscar o nome da classe na configuração. Se nulo, ele chama o método sem parâmetro.
     * @return a nova fila. Mesma instância se for chamado varias vezes com o mesmo {@code tipo}.
     * @throws EnfileiramentoException
     */
    public static AbstractFilaFactory getInstance(String tipo) throws EnfileiramentoException
    {
        // Null delegates to the default singleton. A non-null blank tipo also reads the default
        // config, but it is cached under its own key and gets a separate instance.
        if (tipo == null)
        {
            return getInstance();
        }

        AbstractFilaFactory ff = mapFactory.get(tipo);
        if (ff == null)
        {
            synchronized (FilaFactory.class)
            {
                ff = mapFactory.get(tipo);
                if (ff == null)
                {
                    ff = newFila(getClassName(tipo), tipo);
                    mapFactory.put(tipo, ff);
                }
            }
        }
        return ff;
    }

    /**
     * Cria uma nova instância de <code>AbstractFilaFactory</code>.
     *
     * @param className o nome da classe que deve ser instanciada
     * @param idMecanismo o nome do mecanismo a ser usado
     * @return objeto criado
     * @throws EnfileiramentoException caso não consiga criar o objeto
     */
    public static AbstractFilaFactory newFila(String className, String idMecanismo) throws EnfileiramentoException
    {
        return (AbstractFilaFactory)getObjectFromClass(className, idMecanismo);
    }

    /**
     * @param tipo mecanismo de fila a ser obtido. Se nulo ou vazio, usará a configuração padrão {@code ID_CONFIG_FILA}.
     * @return o nome da classe que implementa a fila
     * @throws EnfileiramentoException se a chave {@code KEY_CLASSE_FILA} estiver faltando na configuração
     */
    private static String getClassName(String tipo) throws EnfileiramentoException
    {
        // Example: tipo "x" gives config id "fila-x"; null or blank gives "fila".
        String id = StringUtils.isBlank(tipo) ? ID_CONFIG_FILA : ID_CONFIG_FILA + "-" + tipo;
        Config config = ConfigPool.getConfig(id);
        String classe = config.getProperty(KEY_CLASSE_FILA);
        if (classe == null)
        {
            throw new EnfileiramentoException("A chave '" + KEY_CLASSE_FILA +
                                              "' que especifica a implementacao da " +
                                              "AbstractFilaFactory está faltando no " + "arquivo de configuracao da fila:" +
                                              config.getNomeArquivoConfiguracao());
        }

        return classe;
    }

    /**
     * Devolve um objeto baseado em uma classe.
     *
     * @param classe classe a ser instanciada
     * @param arg argumento a ser passado para o construtor
     * @return objeto criado
     * @throws EnfileiramentoException caso não consiga criar o objeto
     */
    private static Object getObjectFromClass(String classe, String arg) throws EnfileiramentoException
    {
        // The class needs a public constructor taking a single String. The mechanism id is passed
        // to it, and it is null for the default.
        try
        {
            Class<?> c = Class.forName(classe);
            Constructor<?> constructor = c.getConstructor(String.class);
            return constructor.newInstance(arg);
        }
        catch (ClassNotFoundException e)
        {
            throw new EnfileiramentoException("Classe " + classe + " nao encontrada.", e);
        }
        catch (Exception e)
        {
            // Any other reflective failure, including an exception thrown by the constructor, is
            // wrapped with the default message.
            throw new EnfileiramentoException(e);
        }
    }
}
