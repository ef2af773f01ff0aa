/*
 * Keeps one lazily created GenericObjectPool of JMS connections per mechanism ID, held in a static
 * map. borrowConn, returnConn and invalidateConn each look up the pool by the same key, so a
 * connection must be returned or invalidated with the ID it was borrowed with. A null ID maps to a
 * fixed default key.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.fila.exception.JmsBorrowConnectionException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class JmsConnectionFactoryPool {
    protected static final Logger LOG = Logger.getLogger(JmsConnectionFactoryPool.class);

    /**
     * Stands in for a null mechanism ID, because ConcurrentHashMap rejects null keys.
     */
    private static final String CHAVE_MECANISMO_PADRAO = "#_PADRAO_#";
    
    //evita que seja instanciada
    private JmsConnectionFactoryPool() {}
    
    private static Map<String, GenericObjectPool> mapPoolConn = new ConcurrentHashMap<String, GenericObjectPool>();

    public static Connection borrowConn(String idMecanismo) {
        GenericObjectPool poolConn = getPoolConn(idMecanismo);
        
        try {
            // Any pool or factory failure is wrapped in JmsBorrowConnectionException, which the
            // caller does not have to declare.
            return (Connection) poolConn.borrowObject();
        } catch (Exception e) {
            throw new JmsBorrowConnectionException("Erro inesperado: " +
                    "nao consegui obter uma Connection JMS do pool", e);
        }
    }

    /**
     * Obtem o GenericObjectPool referente ao ID do mecanismo em questao 
     */
    private static GenericObjectPool getPoolConn(String idMecanismo) {
        String chave = (idMecanismo != null ? idMecanismo : CHAVE_MECANISMO_PADRAO);
        GenericObjectPool poolConn = mapPoolConn.get(chave);
        // Double-checked creation: the lock-free read serves the common case, and the second read
        // under the class lock keeps two threads from creating two pools for one key.
        if (poolConn == null) {
            synchronized (JmsConnectionFactoryPool.class) {
                poolConn = mapPoolConn.get(chave);
                if (poolConn == null) {
                    poolConn = new GenericObjectPool(new JmsConnectionFactory(idMecanismo));
                    // Up to 500 connections can be lent out and at most 50 idle ones are kept.
                    // Each returned connection is validated first, so a broken one is destroyed
                    // rather than reused.
                    poolConn.setMaxActive(500);
                    poolConn.setMaxIdle(50);
                    poolConn.setMinIdle(5);
                    poolConn.setTestOnReturn(true);
                    mapPoolConn.put(chave, poolConn);
                }
            }
        }
        
        return poolConn;
    }
    
    public static void returnConn(Connection conn, String idMecanismo) {
        if (conn != null) {
            GenericObjectPool poolConn = getPoolConn(idMecanismo);
            try {
                // Failures on return are only logged, so the caller carries on.
                poolConn.returnObject(conn);
            } catch (Exception e) {
                LOG.warn("Erro inesperado: " + e.getMessage());
            }
        }
    }

    public static void invalidateConn(Connection conn, String idMecanismo) {
        if (conn != null) {
            try {
                GenericObjectPool poolConn = getPoolConn(idMecanismo);
                // Makes the pool destroy the connection through the factory, which closes it.
                poolConn.invalidateObject(conn);
            } catch (Exception e) {
                LOG.warn("Erro inesperado: " + e.getMessage());
            }
        }
    }
}
