/*
 * Sends messages to a named queue over HTTP by posting form parameters and reading an XML reply.
 * The constructor decides once, from a comma-separated list in the connection config, whether this
 * queue treats a missing or unreadable reply as an error. The string and JMS text overloads all
 * end in the three-argument enfileirar. That method builds the post, optionally zips and
 * Base64-encodes the body, serializes properties with a restricted XStream, sends it, and turns
 * the reply status into a normal return or an exception.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaPermissaoFilaException;
import br.com.zenmeren.util.fila.http.exception.EnfileiramentoHttpException;
import br.com.zenmeren.util.fila.http.server.RespostaEnfileiramento;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.log4j.Logger;

public class EnfileiradorHttp extends AgenteHttpBase implements Enfileirador {

    private static final Logger LOG = Logger.getLogger(EnfileiradorHttp.class);

    /**
     * Set at most once, by the constructor, and read by the three-argument enfileirar. When false,
     * an empty or unparsable reply is ignored; when true, it raises an exception.
     */
    private boolean deveLancarExcecaoQuandoDiferenteOk = false;

    public EnfileiradorHttp(EnfileiradorConnectionConfig config, String nomeFila) {
        super(config, nomeFila);
        setDeveLancarExcecaoQuandoDiferenteOk(nomeFila);
    }

    private void setDeveLancarExcecaoQuandoDiferenteOk(String nomeFila) {
        // If either the queue name or the configured list is null or empty, the flag keeps its
        // default of false.
        if (!StringUtils.isAnyEmpty(nomeFila, config.getFilasPermitemExceptionQuandoDiferenteOk())) {

            // The trim applies only to the whole list, so each entry is compared exactly as
            // written between commas. For example, list "filaA,filaB" and queue "filaB" sets the
            // flag, but "filaA, filaB" does not match "filaB".
            Arrays.stream(config.getFilasPermitemExceptionQuandoDiferenteOk()
                    .trim()
                    .split(","))
                    .filter(nomeFila::equals)
                    .findAny()
                    .ifPresent(fila -> deveLancarExcecaoQuandoDiferenteOk = true);

        }
    }

    @Override
    public void enfileirar(Serializable objeto) throws EnfileiramentoException {
        enfileirar(objeto, null);
    }

    @Override
    public void enfileirar(String mensagem) throws EnfileiramentoException {
        enfileirar(mensagem, null);
    }

    @Override
    public void enfileirar(String msg, Map<String, ?> messageProperties)
            throws EnfileiramentoException {
        // Plain strings use the compression setting inherited from the base agent.
        enfileirar(msg, messageProperties, isCompactar());
    }

    @Override
    public void enfileirar(Serializable msg, Map<String, ?> messageProperties)
            throws EnfileiramentoException {
        throw new NotImplementedException("");
    }

    @Override
    public void enfileirar(Message msg) throws EnfileiramentoException {
        // Only TextMessage is supported, because the body is sent as text.
        if (!(msg instanceof TextMessage)) {
            throw new NotImplementedException("");
        }
        try {
            String text = ((TextMessage) msg).getText();
            HashMap<String, Object> props = new HashMap<String, Object>();
            // Copies every JMS property by name into a plain map so it can be sent through the
            // string path.
            for (Enumeration<String> elements =
                    (Enumeration<String>) msg.getPropertyNames(); elements
                    .hasMoreElements();)
            {
                String key = elements.nextElement();
                props.put(key, msg.getObjectProperty(key));
            }
            enfileirar(text, props);
        } catch (JMSException e) {
            // JMSException from reading the body or properties is wrapped so callers see only
            // EnfileiramentoException.
            throw new EnfileiramentoException(e);
        }
    }

    @Metric
    public void enfileirar(String mensagem,
                           Map<String, ?> messageProperties,
                           boolean compactar)
            throws EnfileiramentoException {

        // Prepara o post
        RequestBuilder post = preparePost();

        // Zipped bytes are Base64-encoded so the binary body fits in a text form parameter. jha_c
        // below tells the receiver whether to decode it.
        if (compactar) {
            post.addParameter("jha_m", Base64.encodeBytes(Arquivo.zip(mensagem)));
        }
        else {
            post.addParameter("jha_m", mensagem);
        }

        post.addParameter("jha_a", ConstantesFilaHttp.ACAO.ENFILEIRAR.getValor());
        post.addParameter("jha_c", Boolean.toString(compactar));

        // The permissions start from no allowed types and then admit null, primitives, String and
        // this package's types. They limit what fromXML may build when parsing the reply, and the
        // same instance also writes the properties.
        XStream xstream = new XStream();
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] {String.class});
        xstream.allowTypesByWildcard(new String[] {"br.com.zenmeren.util.fila.http.**"});
        // Properties are sent only when present. They are copied into a HashMap so the XML root
        // type is the same whatever Map implementation the caller passed.
        if (messageProperties != null && messageProperties.size() > 0) {
            post.addParameter("jha_p", xstream.toXML(new HashMap<String, Object>(messageProperties)));
        }

        byte[] result = executePost(post);

        // A null or zero-length body from executePost counts as no reply at all.
        boolean isRetornoDiferenteOk = result == null || result.length == 0;
        if (isRetornoDiferenteOk) {
            if (deveLancarExcecaoQuandoDiferenteOk) {
                throw new EnfileiramentoHttpException("Falha ao obter resposta do bus-distribuidor.");
            }
            // Queues not in the configured list treat a missing reply as success.
            return;
        }
        String resultString;
        RespostaEnfileiramento resp;
        // A reply that fails to parse, or maps to a type the whitelist rejects, is logged and,
        // like a missing reply, reported as a failure only for the listed queues.
        // ClassCastException is caught here too.
        try {
            resultString = new String(result, StandardCharsets.UTF_8);
            resp = (RespostaEnfileiramento) xstream.fromXML(resultString);
        } catch (RuntimeException e) {
            LOG.error("Erro ao deserializar resposta de enfileiramento: " + e.getMessage(), e);
            if (deveLancarExcecaoQuandoDiferenteOk) {
                throw new EnfileiramentoException(e);
            }
            return;
        }

        // Status 100 returns normally. Status 102 raises FalhaPermissaoFilaException carrying the
        // reason text from the reply.
        switch (resp.getCStat()) {
            case MENSAGEM_ENFILEIRADA:
                // Nada a fazer
                return;
            case ERRO_VALIDACAO:
                LOG.info("Retorno: " + resultString);
                throw new FalhaPermissaoFilaException(resp.getXMotivo());
            default:
                throw new RuntimeException("Erro inesperado: status nao mapeado: " + resp.getCStat());
        }
    }

    @Override
    public String toString() {
        // Only the queue name is included, so config details stay out of logs.
        return new ToStringBuilder(this).append("nomeFila", nomeFila).toString();
    }

    /**
     * Status das respostas no enfileiramento
     */
    public enum STATUS_ENFILEIRAMENTO {
        /**
         * The codes match those of the consume reply: 100 means accepted and 102 means access
         * validation failed.
         */
        MENSAGEM_ENFILEIRADA(100, "Mensagem enfileirada."),
        ERRO_VALIDACAO(102, "Violacao de seguranca na validacao do acesso");

        private final int cod;
        private final String desc;

        STATUS_ENFILEIRAMENTO(int cod, String desc) {
            this.cod = cod;
            this.desc = desc;
        }

        /**
         * Linear search over the constants. For example, fromCodigo(102) returns ERRO_VALIDACAO,
         * while 101, which has no constant here, throws a RuntimeException.
         */
        public static STATUS_ENFILEIRAMENTO fromCodigo(int cod) {
            for (STATUS_ENFILEIRAMENTO value : values()) {
                if (value.getCodigo() == cod) {
                    return value;
                }
            }
            throw new RuntimeException("Codigo de STATUS_ENFILEIRAMENTO nao reconhecido: " + cod);
        }

        public int getCodigo() {
            return cod;
        }

        public String getDescricao() {
            return desc;
        }
    }
}
