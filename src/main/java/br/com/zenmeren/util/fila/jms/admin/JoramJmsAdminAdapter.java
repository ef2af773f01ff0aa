/*
 * Provides JORAM-backed queue administration and connection factories. At class load it reads
 * host, port and credentials from the "joram" config, keeping built-in defaults when the config or
 * a key is missing, and builds a default TcpConnectionFactory. garantirFila creates each queue
 * once through the static AdminModule and caches it by name. contarMensagens reuses that path.
 * Admin connections are opened only when needed and closed in finally blocks, and the work is
 * serialized on the class lock, since AdminModule is used statically.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.objectweb.joram.client.jms.Queue;
import org.objectweb.joram.client.jms.admin.AdminException;
import org.objectweb.joram.client.jms.admin.AdminModule;
import org.objectweb.joram.client.jms.tcp.TcpConnectionFactory;

public class JoramJmsAdminAdapter extends AbstractJmsAdmin {

    /**
     * getDefaultConfigName adds a suffix for a mechanism, for example "joram-x" for mechanism "x".
     */
    private static final String DEFAULT_CONFIG = "joram";
    private static final Logger LOG = Logger.getLogger(JoramJmsAdminAdapter.class);
    /**
     * Static and keyed by queue name only, so all instances, whatever their mechanism, share one
     * cache.
     */
    private static Map<String, Queue> filasCriadas = new ConcurrentHashMap<String, Queue>();
    
    /**
     * Per instance, so connect and disconnect pair up within one call under the class lock.
     */
    private boolean adminConnected = false;

    private String mecanismo;
    
    private static String defaultHost = "localhost";
    private static String defaultPort = "16010";
    private static String defaultUser = "root";
    private static String defaultPass = "root";
    private static String defaultQtdeConn = "50";
    private static ConnectionFactory connectionFactory;

    static {
        Config config = ConfigPool.getConfig(DEFAULT_CONFIG,true);
        if(config!=null){
            defaultHost = config.getProperty("factory.host", defaultHost); 
            defaultPort = config.getProperty("factory.port", defaultPort);
            defaultUser = config.getProperty("factory.user", defaultUser);
            defaultPass = config.getProperty("factory.pass", defaultPass);
            defaultQtdeConn = config.getProperty("factory.qtde.conexoes", defaultQtdeConn);
        }
        // A non-numeric factory.port makes parseInt throw here, during class initialization.
        connectionFactory = TcpConnectionFactory.create(defaultHost, Integer.parseInt(defaultPort));
    }

    
    public JoramJmsAdminAdapter() {
        this(null);
    }
    
    public JoramJmsAdminAdapter(String mecanismo) {
        super();
        this.mecanismo = mecanismo;
    }

    @Override
    public synchronized javax.jms.Queue garantirFila(String nomeFila)
            throws EnfileiramentoException {
        // The class lock serializes admin work across all instances.
        synchronized (JoramJmsAdminAdapter.class) {
            return garantirFila(nomeFila, true);
        }
    }

    /**
     * disconnect is false when the caller still needs the admin connection and will close it
     * itself.
     */
    private synchronized javax.jms.Queue garantirFila(String nomeFila, boolean disconnect)
            throws EnfileiramentoException {
        try {
            LOG.debug("criando ou obtendo fila - inicio");
            org.objectweb.joram.client.jms.Queue queue = filasCriadas
                    .get(nomeFila);

            if (queue == null) {
                synchronized (filasCriadas) {
                    queue = filasCriadas.get(nomeFila);
                    if (queue == null) {
                        LOG.warn("Garantindo a criacao da fila '" + nomeFila
                                + "' para JORAM");
                        // A cached queue needs no admin connection; one is opened only for
                        // creation.
                        adminConnect();
                        LOG.debug("conectado. solicitando criacao");

                        queue = org.objectweb.joram.client.jms.Queue
                                .create(nomeFila);
                        // Grants read and write access on the queue to every user.
                        queue.setFreelyReadable(true);
                        queue.setFreelyWriteable(true);
                        LOG.debug("criacao concluida.");
                        LOG.debug("criando ou obtendo fila - fim");
                        // Cached only after creation and access rights succeed, so a failed
                        // attempt is retried on the next call.
                        filasCriadas.put(nomeFila, queue);
                    }
                }
            } else {
                LOG.debug("fila pre existente");
            }
            return queue;
        } catch (AdminException ex) {
            throw new EnfileiramentoException(ex);
        } catch (ConnectException ex) {
            throw new EnfileiramentoException(ex);
        } catch (UnknownHostException ex) {
            throw new EnfileiramentoException(ex);
        } finally {
            if(disconnect){
                LOG.debug("desconectando");
                // Runs on success and failure alike, so a failed creation does not leave the admin
                // connection open.
                adminDisconnect();
            }
        }
    }

    private synchronized void adminConnect() throws ConnectException,
            NumberFormatException, UnknownHostException, AdminException {
        if (!adminConnected) {
            LOG.debug("estabelecendo conexao admin - inicio");
            // Settings come from getProperty, with the values read at class load as fallbacks.
            AdminModule.connect(
                    getProperty("factory.host", defaultHost),
                    Integer.parseInt(getProperty("factory.port", defaultPort)),
                    getProperty("factory.user", defaultUser),
                    getProperty("factory.pass", defaultPass), 15);
            adminConnected = true;
            LOG.debug("estabelecendo conexao admin - fim");
        }
    }

    private synchronized void adminDisconnect() {
        if (adminConnected) {
            LOG.debug("AdminModule.disconnect() - inicio");
            AdminModule.disconnect();
            LOG.debug("AdminModule.disconnect() - fim");
            adminConnected = false;
    }
    }

    @Override
    public ConnectionFactory getConnectionFactory()
            throws EnfileiramentoException {
        // The factory built at class load is returned when no mechanism is set.
        if (mecanismo != null) {
            // With a mechanism set, a new factory is built on every call from that mechanism's
            // settings and is not cached.
            return TcpConnectionFactory.create(getProperty("factory.host", defaultHost),
                    Integer.parseInt(getProperty("factory.port", defaultPort)));
        }
        return connectionFactory;
    }

    @Override
    protected String getDefaultConfigName() {
        return DEFAULT_CONFIG + (mecanismo == null ? "" : "-" + mecanismo);
    }
    
    @Override
    public synchronized int contarMensagens(String nomeFila) throws EnfileiramentoException {
        synchronized (JoramJmsAdminAdapter.class) {
            try {
                // Passing false keeps the connection open if the queue was just created, which
                // makes the next adminConnect a no-op. Otherwise that call opens the connection
                // for getPendingMessages.
                org.objectweb.joram.client.jms.Queue fila = (org.objectweb.joram.client.jms.Queue)garantirFila(nomeFila, false);
                adminConnect();
                return fila.getPendingMessages();
            } catch (Exception e) {
                // Every failure, including the cast, is wrapped in EnfileiramentoException.
                throw new EnfileiramentoException(e);
            } finally {
                adminDisconnect() ;
            }
        }
    }
    
    @Override
    public void adicionarPropriedadeNaMensagem(Object chave, Object valor,Message mensagem) throws JMSException {
        ((org.objectweb.joram.client.jms.Message)mensagem).resetPropertiesRO();
        // Properties of a received message are read-only in JMS, so they are reset first. The key
        // and value must be Strings, or the casts throw.
        mensagem.setStringProperty((String)chave, (String)valor);
    }
}
