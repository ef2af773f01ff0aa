/*
 * Delegates connection calls to an inner JmsAdmin. That admin's class name is read from the
 * subclass's property holder under a key the subclass supplies. The constructor calls the abstract
 * getPropertyHolder and getKeyClasseJmsAdmin before subclass fields are initialized, so both must
 * work without the subclass's own instance state. The inner admin is created with its no-arg
 * constructor and given a ReadableClassPropertyHolder over the same holder and class. Counting and
 * message properties are not delegated and stay unsupported even when the inner admin supports
 * them.
 */
package br.com.zenmeren.util.fila.jms.admin;

import br.com.zenmeren.util.ReadableClassPropertyHolder;
import br.com.zenmeren.util.ReadablePropertyHolder;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.apache.commons.lang3.NotImplementedException;

public abstract class JmsAdminReadablePropertyHolder implements JmsAdmin {
    /**
     * Set once by the constructor; every delegating method below depends on it.
     */
    private JmsAdmin wrapped;
    
    public JmsAdminReadablePropertyHolder() {
        this(null);
    }
    
    /**
     * idMecanismo is not used; both constructors build the inner admin the same way.
     */
    public JmsAdminReadablePropertyHolder(String idMecanismo) {
        try {
            // A missing key makes Class.forName receive null and throw. That, and any
            // instantiation failure, is rethrown unchecked.
            Class<?> classe = Class.forName(getPropertyHolder().getProperty(getKeyClasseJmsAdmin()));
            wrapped = (JmsAdmin) classe.newInstance();
            wrapped.setPropertyHolder(new ReadableClassPropertyHolder(getPropertyHolder(), classe));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns the property key whose value is the fully qualified class name of the inner
     * JmsAdmin.
     */
    public abstract String getKeyClasseJmsAdmin();
    
    @Override
    public Queue garantirFila(String nomeFila) throws EnfileiramentoException {
        return wrapped.garantirFila(nomeFila);
    }

    @Override
    public ConnectionFactory getConnectionFactory() throws EnfileiramentoException {
        return wrapped.getConnectionFactory();
    }

    @Override
    public String getHost() {
        return wrapped.getHost();
    }

    @Override
    public int getPort() {
        return wrapped.getPort();
    }

    @Override
    public String getUsername() {
        return wrapped.getUsername();
    }

    @Override
    public String getPassword() {
        return wrapped.getPassword();
    }
    
    /**
     * This is called from the constructor, so implementations must not depend on fields set in the
     * subclass constructor.
     */
    @Override
    public abstract ReadablePropertyHolder getPropertyHolder();

    @Override
    public void setPropertyHolder(ReadablePropertyHolder holder) {
    }
    
    /**
     * Operacao nao suportada pela implementacao padrao.
     */
    @Override
    public int contarMensagens(String nomeFila) throws EnfileiramentoException {
        throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
    }
    
    /**
     * Operacao nao suportada pela implementacao padrao.
     */
    @Override
    public void adicionarPropriedadeNaMensagem(Object chave, Object valor, Message mensagem) throws JMSException {
        throw new NotImplementedException("Nao implementado para JMSAdmin "+this.getClass().getName());
    }
}
