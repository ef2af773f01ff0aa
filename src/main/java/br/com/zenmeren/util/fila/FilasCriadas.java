package br.com.zenmeren.util.fila;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Queue;

import org.apache.log4j.Logger;

/**
 * Mantem um {@code java.util.HashMap} com todas as filas criadas pela intancia atual da aplicacao,
 * permitindo consultar se a fila já foi ou não criada na aplicação.
 * Os dados ficam apenas na memoria desta instancia da aplicacao.
 * 
 */
public class FilasCriadas 
{
    /**
     * Registry keyed by queue name. Only queues passed to inserirNovaFila appear here, and they
     * are lost when the process ends.
     */
    private static final Logger log = Logger.getLogger(FilasCriadas.class);
    
    /**
     * The synchronized wrapper makes single calls atomic, but contemFila followed by obtemFila is
     * not atomic as a pair.
     */
    private static final Map<String, Queue> filasCriadas = Collections.synchronizedMap(new HashMap<String, Queue>());
    
    /**
     * Insere uma nova instancia de {@code javax.jms.Queue}
     * no {@code HashMap}
     * 
     * @param fila a inserir na lista
     */
    public static void inserirNovaFila(Queue fila)
    {
        try {
            // A queue whose name is already present replaces the earlier entry. If getQueueName
            // fails, the error is logged and the queue is not stored.
            filasCriadas.put(fila.getQueueName(), fila);
        } 
        catch (Exception e) {
            log.error("Problema no armazenamento em memoria da fila criada.", e);
        }
    }
    
    /**
     * Obtem uma instancia de <code>javax.jms.Queue</code>
     * que contem o nome <code>filaNome</code>
     * 
     * @param filaNome a procurar no <code>HashMap</code> de filas
     * @return <code>javax.jms.Queue</code> encontrado na lista
     * ou nulo caso nao encontrado ou ocorreu algum problema
     */
    public static Queue obtemFila(String filaNome)
    {
        // Null means either not registered or a lookup error; callers cannot tell the two apart.
        Queue q = null;
        try {
            q = filasCriadas.get(filaNome);
        } 
        catch (Exception e) {
            log.error("Erro ao procurar a fila de nome " + filaNome, e);
        }
        return q;
    }          
    
    /**
     * Remove uma instancia de <code>javax.jms.Queue</code>
     * que contem o nome <code>filaNome</code>
     * 
     * @param filaNome a remover da lista de filas criadas
     */
    public static void removerFila(String filaNome)
    {
        try 
        {
            // Removing an absent name is not an error and still logs the removal message.
            filasCriadas.remove(filaNome);
            log.info("A fila " + filaNome + " foi removida da memoria.");
        } 
        catch (Exception e) 
        {
            log.error("Erro ao tentar remover a fila " + filaNome + " da memoria.", e);
        }
    }              
    
    /**
     * Verifica se a lista de filas contem uma instancia
     * de <code>javax.jms.Queue</code> com o nome <code>filaNome</code>
     * 
     * @param filaNome a verificar se existe na lista
     * @return <b>true</b> se a fila existe, <b>false</b> se nao existe
     */
    public static boolean contemFila(String filaNome)
    {
        Boolean contem = false;
        try 
        {
            contem = filasCriadas.containsKey(filaNome);                    
        } 
        catch (Exception e) 
        {
            log.error("Erro ao verificar se a fila " + filaNome + " existe na lista de filas em memoria.", e);
        }
        return contem;
    }          
            
    /**
     * Verifica se a lista de filas contem uma instancia
     * especifica de <code>javax.jms.Queue</code>
     * 
     * @param fila javax.jms.Queue a ser pesquisada na lista
     * @return <b>true</b> se a fila existe, <b>false</b> se nao existe
     */
    public static boolean contemFila(Queue fila)
    {
        Boolean contem = false;
        try 
        {
            // Scans all stored queues and compares them using their equals.
            contem = filasCriadas.containsValue(fila);
        } 
        catch (Exception e) 
        {
            log.error("Erro ao verificar se o objeto Queue existe na lista de filas em memoria.", e);
        }
        return contem;
    }
    
    /**
     * Obtem a quantidade de elementos presentes
     * na lista de filas atuais
     * 
     * @return quantidade de filas em memoria, zero se nao houver
     */
    public static Integer obtemQuantidadeDeFilas() 
    {
        // Boxed into an Integer; never null.
        return filasCriadas.size();
    }
    
    /**
     * Remove todas as filas criadas armazenadas em memoria
     */
    public static void removeTodasAsFilas()
    {
    	filasCriadas.clear();
    }
}
