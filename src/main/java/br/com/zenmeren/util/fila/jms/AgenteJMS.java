/*
 * Base class for objects that send to or receive from one JMS queue, keeping the queue, a session
 * and an agent (a producer or consumer built by the subclass) in shared fields. Construction
 * resolves the queue, opens a session on a pooled connection and then builds the agent, in that
 * order, because criarAgente reads both session and getFila. Subclass actions go through
 * processar, which times each call into totalActionTime and, on a JMSException, rebuilds
 * everything via recuperar and retries once. Transacted sessions are closed out with commit or
 * rollback, each retried up to five times.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilasCriadas;
import br.com.zenmeren.util.fila.jms.admin.JmsAdmin;
import br.com.zenmeren.util.fila.jms.admin.JmsAdminFactory;
import br.com.zenmeren.util.fila.jms.admin.JmsConnectionFactoryPool;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Classe utilizada pelos objetos que interagem com o JMS.
 * Esta classe eh responsavel por fazer a conexao com a 
 * fila JMS e executar as acoes em caso de falhas.
 *
 */
abstract class AgenteJMS {
    
    protected static final Logger LOG = Logger.getLogger(AgenteJMS.class);
    /**
     * Number of attempts in commit and rollback; the exception is thrown only after the fifth
     * consecutive failure.
     */
    private static final int TENTATIVAS_COMMIT_ROLLBACK = 5;
    
    /**
     * Passed unchanged to createBrowser in hasNext; ConsumidorJMS applies it to its consumer only
     * when it is not blank.
     */
    protected final String messageSelector;
    private final String idMecanismo;
    protected Session session;
    /**
     * Replaced on every inicializar, so after recuperar it is bound to the new session.
     */
    protected Object agent; //O agente responsavel por executar a acao na fila enfileirar ou consumir
    protected String nomeFila;
    /**
     * Milliseconds summed over every action call (including the one that follows a reconnect);
     * reported only in fechar.
     */
    protected long totalActionTime = 0;
    private Queue queue;
    /**
     * Inverted when the session is created: false gives a transacted session that needs commit or
     * rollback.
     */
    private boolean autoCommit = true;

    /**
     * Under JMS rules this mode is ignored when the session is transacted, that is, when
     * autoCommit is false.
     */
    private int ackmode = Session.AUTO_ACKNOWLEDGE;

    AgenteJMS(String idMecanismo, String pNomeFila, boolean autoCommit, String messageSelector) throws JMSException, EnfileiramentoException {
    	this(idMecanismo, pNomeFila, autoCommit, Session.AUTO_ACKNOWLEDGE, messageSelector);
    }

    /**
     * Every field is assigned before inicializar because criarAgente runs here, inside the
     * superclass constructor, before any subclass field initializers; it can rely only on fields
     * of this class.
     */
    AgenteJMS(String idMecanismo, String pNomeFila, boolean autoCommit, int ackmode, String messageSelector) throws JMSException, EnfileiramentoException{
    	this.idMecanismo = idMecanismo;
    	this.ackmode = ackmode;
        LOG.debug("Construtor - inicio");
        LOG.debug("autocommit = " + autoCommit);
        LOG.debug("nomeFila = "+pNomeFila);
        this.autoCommit = autoCommit;
        this.messageSelector = messageSelector;
        nomeFila = pNomeFila;

        // Only an EnfileiramentoException gets a second attempt; a JMSException from the first
        // attempt, or any failure inside recuperar, propagates out of the constructor.
        try{
        	LOG.debug("Inicializacao fila - inicio");
        	inicializar();
        	LOG.debug("Inicializacao fila - fim");
        }catch(EnfileiramentoException ex){
        	LOG.warn("Conexao perdida. Tentando reconectar");
        	recuperar();
        	LOG.warn("Conexao reestabelecida com sucesso");
        }
        
        LOG.debug("Construtor - fim");    	
    }
    
    @Metric(categoria=Categoria.ENFILEIRAMENTO)
    private void inicializar() throws JMSException, EnfileiramentoException{
    	queue = (Queue)obterDestino(nomeFila);
        session = criarSessao();
        agent = criarAgente();
    }

	/**
	 * Errors while closing the old session are only logged, so a broken session never blocks the
	 * rebuild; inicializar then replaces queue, session and agent.
	 */
	protected void recuperar() throws JMSException, EnfileiramentoException{
		if(session!=null){
			try{
				session.close();
			}catch(JMSException ex){
				LOG.warn("Erro ao fechar sessao antiga: " + ex.getMessage());
			}
		}
		inicializar();
	}
    
    /**
     * Synchronized on this agent only. FilasCriadas serves as a cache shared by name: on a miss
     * the JmsAdmin for this mechanism makes sure the queue exists and the result is registered, so
     * later agents skip the admin call.
     */
    private synchronized Destination obterDestino(String destName) throws EnfileiramentoException {
        queue = FilasCriadas.obtemFila(destName);
        if(queue==null){
        	JmsAdmin jmsAdmin = JmsAdminFactory.getJmsAdmin(idMecanismo);
        	queue = jmsAdmin.garantirFila(destName);
    		FilasCriadas.inserirNovaFila(queue);
        }
        return queue;
    }
    
    /**
     * On any exception the connection is invalidated in the pool and one new connection is
     * borrowed for a second attempt, whose failure propagates. The finally block hands the
     * connection last borrowed back to the pool while the returned session stays in use.
     */
    private Session criarSessao() throws JMSException{
    	Connection conn = null;
    	try{
    		conn = JmsConnectionFactoryPool.borrowConn(idMecanismo);
    		return conn.createSession(!autoCommit, ackmode);
    	}catch(Exception ex){
    		JmsConnectionFactoryPool.invalidateConn(conn, idMecanismo);
    		conn = JmsConnectionFactoryPool.borrowConn(idMecanismo);
		    return conn.createSession(!autoCommit, ackmode);
    	}finally{
    		JmsConnectionFactoryPool.returnConn(conn, idMecanismo);
    	}
    }
    
    /**
     * Called at the end of inicializar, after queue and session are set, including during
     * construction.
     */
    protected abstract Object criarAgente() throws JMSException;
    
    AgenteJMS(String idMecanismo, String pNomeFila) throws JMSException, EnfileiramentoException{
        this(idMecanismo, pNomeFila, true);
    }

    AgenteJMS(String idMecanismo, String pNomeFila, boolean autoCommit) throws JMSException, EnfileiramentoException{
        this(idMecanismo, pNomeFila, autoCommit, (String)null);
    }

    /**
     * Success means only that the pool handed out a connection; no session is opened and no
     * message moves.
     */
    public boolean ping() {
    	Connection conn = null;
    	try{
    		conn = JmsConnectionFactoryPool.borrowConn(idMecanismo);
    		return true;
    	}catch(Exception ex){
    		JmsConnectionFactoryPool.invalidateConn(conn, idMecanismo);
    		LOG.error("Problema com jms no ping", ex);
    		return false;
    	}finally{
    		JmsConnectionFactoryPool.returnConn(conn, idMecanismo);
    	}
    }

    /**
     * On a JMSException it reconnects so later calls get a fresh session, but still throws for
     * this call whether or not the reconnect works.
     */
    public boolean hasNext() throws EnfileiramentoException {
        try {
            // A browser's enumeration is read once, so each call browses anew and closes the browser.
            QueueBrowser browser = session.createBrowser(queue, messageSelector);
            try {
                return browser.getEnumeration().hasMoreElements();
            } finally {
                browser.close();
            }
		} catch (JMSException e) {
			LOG.warn("Tentando reconectar...");
			try {
				this.recuperar();
			} catch (Exception ex) {
				LOG.error("Erro ao reconectar... desistindo.");
				throw new EnfileiramentoException("Erro na verificacao de existencia de mensagens.", ex);
			}
			LOG.error("Erro de conexao");
			throw new EnfileiramentoException("Erro na verificacao de existencia de mensagens.", e);
		}
    }
              
    /**
     * An EnfileiramentoException raised during the retry passes through as is; any other failure
     * is wrapped around the first JMSException, not the retry's.
     */
    protected Message processar(Serializable msg, long timeout, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
    	try{
    		return _processar(msg, timeout, messageProperties);
    	}catch(JMSException ex){
        	LOG.warn("Tentando reconectar 1 vez: " + ex.getMessage(), ex);

        	try{
        		recuperar();
        		return _processar(msg, timeout, messageProperties);
        	}catch(EnfileiramentoException e){
        		throw e;
        	}catch(Exception e){
            	throw new EnfileiramentoException(ex.getMessage(), ex);
        	}
    	}
    }

	/**
	 * The warning threshold is timeout plus 500 ms: with timeout 0, as when sending, anything over
	 * 500 ms is logged; with timeout 2000, over 2500 ms.
	 */
	private Message _processar(Serializable msg, long timeout, Map<String, ? extends Object> messageProperties) throws JMSException {
		long inicio = System.currentTimeMillis();
	    Message actionResult = action(msg, timeout, messageProperties);
	    long t = (System.currentTimeMillis() - inicio);
	    totalActionTime += t;
	    if(t>(timeout+500)){
    		LOG.warn("tempo de enfileiramento/consumo: " + t);    			
    	}
	    return actionResult;
	}

	/**
	 * The subclass does the real send or receive through agent; a JMSException thrown here is what
	 * triggers the reconnect in processar.
	 */
	protected abstract Message action(Serializable msg, long timeout, Map<String, ? extends Object> messageProperties) throws JMSException;

    protected String processar(String msg, long timeout, Map<String, ? extends Object> messageProperties) throws EnfileiramentoException {
    	try{
    		return _processar(msg, timeout, messageProperties);
    	}catch(JMSException ex){
        	LOG.warn("Tentando reconectar 1 vez: " + ex.getMessage());

        	try{
        		recuperar();
        		return _processar(msg, timeout, messageProperties);
        	}catch(EnfileiramentoException e){
        		throw e;
        	}catch(Exception e){
            	throw new EnfileiramentoException(ex.getMessage(), ex);
        	}
    	}
    }

	private String _processar(String msg, long timeout, Map<String, ? extends Object> messageProperties) 
	throws JMSException {
		long inicio = System.currentTimeMillis();
		String actionResult = action(msg, timeout, messageProperties);
		long t = (System.currentTimeMillis() - inicio);
		totalActionTime += t;
		if(t>(timeout+500)){
			LOG.warn("tempo de enfileiramento/consumo: " + (System.currentTimeMillis() - inicio));			
		}
		return actionResult;
	}

	protected abstract String action(String msg, long timeout, Map<String, ? extends Object> messageProperties) 
	throws JMSException; 
			
	/*
     * Realiza o commit da transacao desde a ultima chamada ao commit
     */
    public void commit() throws EnfileiramentoException {
    	
    	// Any Exception, including a RuntimeException, counts as a failed attempt; the session is
    	// not rebuilt between attempts.
    	for(int i = 0; i < TENTATIVAS_COMMIT_ROLLBACK;i++){
            try{
                session.commit();
                return;
            }catch(Exception ex){
                LOG.error(ex.getMessage(), ex);
                if(i==TENTATIVAS_COMMIT_ROLLBACK-1){
                    throw new EnfileiramentoException("Erro ao comitar a transacao", ex);
                }else{
                		LOG.info("Tentando commit novamente");
                    }
            }
    	}
    }

    /*
     * Desfaz as acoes (consumo de mensagens) realizadas desde a
     * ultima chamada ao commit
     */
    public void rollback() throws EnfileiramentoException {
    	// Unlike commit, only a JMSException is retried here; any other exception leaves on the
    	// first attempt.
    	for(int i = 0; i < TENTATIVAS_COMMIT_ROLLBACK;i++){
    		try {
    			session.rollback();
    			return;
    		} catch (JMSException ex) {
    			LOG.error(ex.getMessage(), ex);
    			if(i==TENTATIVAS_COMMIT_ROLLBACK-1){
    				throw new EnfileiramentoException("Erro ao fazer rollback da transacao", ex);
    			} else {
    				LOG.info("Tentando rollback novamente");
    			}
    		}
    	}
    }
    
	protected Queue getFila() {
    	return queue;
    }

    /**
     * Only the session is closed; its connection was already handed back to the pool in
     * criarSessao.
     */
    public void fechar() throws EnfileiramentoException {
    	String name = getClass().getSimpleName();
    	LOG.debug("Tempo total de acao deste " + name + ": " + totalActionTime);
    	try {
    		if(session!=null){
    			session.close();
    		}
    	} catch (JMSException e) {
    		throw new EnfileiramentoException("Erro ao fechar sessao JMS do " + name, e);
    	}
    }
    
	@Override
	public String toString() {
		return new ToStringBuilder(this)
			.append("classe", this.getClass().getSimpleName())
			.append("mecanismo", this.getIdMecanismo())
			.append("fila", this.getNomeFila())
			.toString();
	}
	
	public String getIdMecanismo() {
		return idMecanismo;
	}
	
	public String getNomeFila() {
		return nomeFila;
	}
	
	/**
	 * Counts through the admin API by queue name, without using this agent's session.
	 */
	public int contarMensagens() throws EnfileiramentoException {
		return JmsAdminFactory.getJmsAdmin(this.idMecanismo).contarMensagens(this.nomeFila);
	}
}
