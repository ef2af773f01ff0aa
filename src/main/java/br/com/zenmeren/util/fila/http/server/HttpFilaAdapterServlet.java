/*
 * Exposes a message queue over HTTP. Each request names an action in jha_a and, except for ping, a
 * queue in jha_f and a logged-in user; service then sends it to enqueue, single or batch consume,
 * commit or rollback by id, or ping. Enqueues go through one FilaValidada per queue name, kept in
 * a static map and created on first use. Consumes, commits and rollbacks go to
 * ConsumoSincronoDireto. Results are XStream XML, zipped unless jha_c is "false"; batch replies
 * are never zipped. The static methods register enqueue and consume validators per queue or
 * globally, and a validator's refusal comes back as an ERRO_VALIDACAO status rather than an HTTP
 * error.
 */
package br.com.zenmeren.util.fila.http.server;

import br.com.zenmeren.metric.Metric;
import br.com.zenmeren.metric.categoria.Categoria;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Base64;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;
import br.com.zenmeren.util.fila.http.EnfileiradorHttp;
import br.com.zenmeren.util.fila.http.STATUS_CONSUMO;
import br.com.zenmeren.util.fila.http.server.exception.TimeoutException;

import com.google.gson.Gson;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class HttpFilaAdapterServlet extends HttpServlet {

    private static final long serialVersionUID = -5786565947943484469L;

    private static Logger log = Logger.getLogger(HttpFilaAdapterServlet.class);

    /**
     * Shared by every servlet instance and by the static validator methods. It is read and written
     * only inside getEnfileiradorHttp, which is static synchronized, so each queue name keeps one
     * FilaValidada for the life of the class.
     */
    private static Map<String, FilaValidada> mapEnfValidado = new HashMap<String, FilaValidada>();

    /**
     * Cached at class load and used by the batch, commit and rollback paths; consumir and the
     * consume-validator methods call getInstance() each time instead.
     */
    private static ConsumoSincronoDireto consumoSincrono;

    /**
     * In a batch, the longest wait for each message after the first.
     */
    private static final long ESPERA_MENSAGEM_LOTE_MS = 200L;

    static {
        consumoSincrono = ConsumoSincronoDireto.getInstance();
    }

    /**
     * Adiciona uma validacao de acesso a ser checado, a fila especificada previamente ao enfileiramento
     * 
     * @param nomeFila
     * @param validador
     * @throws EnfileiramentoException
     */
    public static synchronized void addValidadorEnfileiramento(String nomeFila, ValidadorAcessoFila validador) throws EnfileiramentoException {
        // Creates the queue's FilaValidada if it is absent, so a validator can be added before any
        // message has been enqueued on that queue.
        FilaValidada enf = getEnfileiradorHttp(nomeFila);
        enf.addValidador(validador);
    }

    /**
     * Adiciona uma validacao de acesso que se aplica a todas as filas.
     * 
     * @param validador
     */
    public static void addValidadorEnfileiramentoGlobal(ValidadorAcessoFila validador) {
        FilaValidada.addValidadorGlobal(validador);
    }

    /**
     * Remove uma validacao de acesso global.
     * 
     * @param validador
     */
    public static void removeValidadorEnfileiramentoGlobal(ValidadorAcessoFila validador) {
        FilaValidada.removeValidadorGlobal(validador);
    }

    /**
     * adiciona um validador de consumo para uma fila especifica.
     * @param nomeFila
     * @param validador
     */
    public static void addValidadorConsumo(String nomeFila, ValidadorConsumoFila validador) {
        // Consume validators live in ConsumoSincronoDireto, apart from mapEnfValidado, so enqueue
        // checks and consume checks are two separate registries.
        ConsumoSincronoDireto.getInstance().addValidadorConsumo(nomeFila, validador);
    }
    
    /**
     * Adiciona uma validacao de consumo que se aplica a todas as filas.
     * 
     * @param validador
     */
    public static void addValidadorConsumoGlobal(ValidadorConsumoFila validador) {
        ConsumoSincronoDireto.getInstance().addValidadorConsumoGlobal(validador);
    }
    
    /**
     * remove e validador de consumo para a fila especificada.
     * @param nomeFila
     * @param validador
     */
    public static void removeValidadorConsumo(String nomeFila, ValidadorConsumoFila validador) {
        ConsumoSincronoDireto.getInstance().removeValidadorConsumo(nomeFila, validador);
    }
    
    /**
     * remove o validador de consumo para qualquer fila.
     * @param validador
     */
    public static void removeValidadorConsumoGlobal(ValidadorConsumoFila validador) {
        ConsumoSincronoDireto.getInstance().removeValidadorConsumoGlobal(validador);
    }

    
    /**
     * Remove uma validacao de acesso da fila especificada.
     * 
     * @param nomeFila
     * @param validador
     * @throws EnfileiramentoException
     */
    public static synchronized void removeValidadorEnfileiramento(String nomeFila, ValidadorAcessoFila validador)
        throws EnfileiramentoException
    {
        FilaValidada enf = getEnfileiradorHttp(nomeFila);
        enf.removeValidador(validador);
    }


    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);

        // The result is discarded; the call only makes sure getInstance has run by the time the
        // container starts the servlet.
        ConsumoSincronoDireto.getInstance();
    }

    @Override
    protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
        IOException
    {
        // jha_a is read first; a blank value fails with ServletException before any other
        // parameter is looked at.
        ConstantesFilaHttp.ACAO acao = ConstantesFilaHttp.ACAO.fromValor(getParamObrigatorio(req, "jha_a"));
        log.debug(acao);

        String nomeFila = null;
        // PING needs neither a queue nor a user, so a ping is answered even when no one is logged
        // in.
        if (acao != ConstantesFilaHttp.ACAO.PING) {
            nomeFila = getParamObrigatorio(req, "jha_f");
            log.debug("Fila: " + nomeFila);
        }

        
        // The user comes from the container's authentication, not from a request parameter, and is
        // passed to each queue operation below.
        Principal up = req.getUserPrincipal();
        String user = null;
        if (up != null) {
            user = up.getName();
        } else if (acao != ConstantesFilaHttp.ACAO.PING){
            // se necessario autorizacao para '/ping', retirar esta validacao
            throw new IllegalStateException("Nenhum usuario logado (" + "verifique as restricoes de "
                + "segurança da aplicacao)");
        }

        // Set before any branch writes a body, so every action's response carries these headers.
        resp.setHeader("Pragma", "public");
        resp.setHeader("Cache-Control", "max-age=0");

        printRequest(acao.name(), req);

        // especifica se deve compactar o resultado em zip
        // true por padrao
        boolean naoCompactar = "false".equalsIgnoreCase(req.getParameter("jha_c"));

        switch (acao) {
            case CONSUMIR: {
                consumir(req, resp, acao, nomeFila, user, naoCompactar);
                break;
            }
            case ENFILEIRAR: {
                enfileirar(req, resp, acao, nomeFila, user, naoCompactar);
                break;
            }
            case CONSUMIR_BATCH: {
                consumirBatch(req, resp, acao, nomeFila, user);
                break;
            }
            case COMMIT_BATCH:
            case ROLLBACK_BATCH: {
                // One selector applies to every id in the batch.
                String selector = req.getParameter("jha_s");
                // jha_i holds the batch's ids as one JSON array, e.g. ["1","2"].
                String[] idsCommit = new Gson().fromJson(getParamObrigatorio(req, "jha_i"), String[].class);
                // Ids are applied one at a time in array order. If one fails to parse as a long,
                // the ids before it have already been committed or rolled back and the ones after
                // it are not touched.
                for (String idCommit : idsCommit) {
                    if (acao == ConstantesFilaHttp.ACAO.COMMIT_BATCH) {
                        consumoSincrono.commit(nomeFila, user, selector, Long.parseLong(idCommit));
                    } else {
                        consumoSincrono.rollback(nomeFila, user, selector, Long.parseLong(idCommit));
                    }
                }
                break;
            }
            // COMMIT and ROLLBACK write no body; the client gets an empty response unless an
            // exception escapes.
            case COMMIT: {
                commit(req, nomeFila, user);
                break;
            }
            case ROLLBACK: {
                String idCommit = getParamObrigatorio(req, "jha_i");
                String selector = req.getParameter("jha_s");
                consumoSincrono.rollback(nomeFila, user, selector, Long.parseLong(idCommit));
                break;
            }
            case PING: {
                // The body is the plain word pong, with no content type set.
                printResponse(acao.name(), "pong", nomeFila);
                PrintWriter wri = resp.getWriter();
                wri.print("pong");
                wri.flush();
                wri.close();
                break;
            }
            default: {
                throw new RuntimeException("Valor nao mapeado: " + acao);
            }
        }
    }


    private String getParamObrigatorio(HttpServletRequest req, String param) throws ServletException
    {
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so a parameter
        // sent as spaces also fails here.
        String value = req.getParameter(param);
        if (StringUtils.isBlank(value)) {
            throw new ServletException("Parametro '" + param + "' obrigatorio nao foi informado.");
        }
        return value;
    }

    /**
     * Trace-level dump of every parameter and header. Parameter values, jha_m and jha_p included,
     * are logged in full; only the Authorization header is masked.
     */
    private void printRequest(String label, HttpServletRequest req) {
        log.trace("----------" + label + "-REQUEST-Inicio----------");
        Enumeration parameterNames = req.getParameterNames();

        log.trace("Parametros:");

        while (parameterNames.hasMoreElements()) {
            String paramName = parameterNames.nextElement().toString();
            log.trace(paramName + " => " + req.getParameter(paramName));
        }

        log.trace("Cabeçalhos:");

        Enumeration headerNames = req.getHeaderNames();

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement().toString();
            // credenciais nao sao registradas no log
            if ("Authorization".equalsIgnoreCase(headerName)) {
                log.trace(headerName + " => ***");
                continue;
            }
            log.trace(headerName + " => " + req.getHeader(headerName));
        }

        log.trace("----------" + label + "-REQUEST-Final-----------");
    }

    @Metric(categoria=Categoria.WEBSERVICE, nome="SERVLET_CONSUMIR")
    private void consumir(final HttpServletRequest req, final HttpServletResponse resp, final ConstantesFilaHttp.ACAO acao,
        final String nomeFila, final String user, final boolean naoCompactar)
        throws ServletException, IOException
    {
        // A non-numeric jha_t throws NumberFormatException out of service; otherwise the value is
        // passed unchanged to consumir as the wait.
        long timeout = Long.parseLong(getParamObrigatorio(req, "jha_t"));
        String selector = req.getParameter("jha_s");
        // Off unless jha_u is "true" in any case; the batch path always passes false instead.
        boolean autocommit = "true".equalsIgnoreCase(req.getParameter("jha_u"));

        RespostaConsumo respConsumo = new RespostaConsumo();
        String debug = String.format("Consumo na fila '%s' com usuario '%s' e selector '%s'",nomeFila, user, selector);
        
        // Only TimeoutException and ValidacaoAcessoFilaException become a status, and with either
        // of them mensagem stays unset. Any other exception leaves service unhandled.
        try {
            log.debug("Inicio  - " + debug);
            MensagemTransacionada msg;
            // jha_vm chooses the message shape. When it is absent the value is 0.1, which selects
            // the older overload; jha_vm=2.0 or jha_vm=3 asks for MensagemTransacionadaSlim.
            if (getVersaoMensagem(req) >= 2.0){
                msg = ConsumoSincronoDireto.getInstance().consumir(nomeFila, user, selector,
                                                                              autocommit, timeout, MensagemTransacionadaSlim.class);
            } else {
                msg = ConsumoSincronoDireto.getInstance().consumir(nomeFila, user, selector,
                                                                              autocommit, timeout);
            }
            log.debug("Fim (nova mensagem) - " + debug);

            respConsumo.setCStat(STATUS_CONSUMO.NOVA_MENSAGEM);
            respConsumo.setXMotivo(STATUS_CONSUMO.NOVA_MENSAGEM.getDescricao());
            respConsumo.setMensagem(msg);
        } catch (TimeoutException e) {
            log.debug("Timeout - " + debug);
            respConsumo.setCStat(STATUS_CONSUMO.TIMEOUT);
            respConsumo.setXMotivo(STATUS_CONSUMO.TIMEOUT.getDescricao());
            log.debug(e.getMessage());
        } catch (ValidacaoAcessoFilaException e) {
            log.error(e.getMessage());
            respConsumo.setCStat(STATUS_CONSUMO.ERRO_VALIDACAO);
            respConsumo.setXMotivo(STATUS_CONSUMO.ERRO_VALIDACAO.getDescricao() + ": " + e.getMessage());
        } 
        
        // The whole RespostaConsumo, with its status and optional message, becomes one XML
        // document.
        String xml = new XStream().toXML(respConsumo);
        
        String versao = req.getParameter("jha_v");
        // Applies only when jha_v starts with 15.16: each plain <mensagem> opening tag gets a
        // class attribute naming MensagemTransacionadaOld, so that client's XStream reads the
        // message as that type. Other values, or a missing jha_v, leave the XML as it is.
        if (versao != null && versao.startsWith("15.16")){
            xml = xml.replace("<mensagem>", "<mensagem class=\"br.com.zenmeren.util.fila.http.server.MensagemTransacionadaOld\">");
        }
        
        // Must run before makeResponse, because it sets the content type (application/zip or
        // text/xml) before the output stream is opened and written.
        byte[] payloadByte = makePayload(resp, xml, !naoCompactar);

        makeResponse(resp, payloadByte);

        printResponse(acao.name(), new String(payloadByte), nomeFila);
    }

    /**
     * One message per idCommit, as in consumir, all in one RespostaConsumoBatch. The first message
     * waits up to jha_t; each next one up to ESPERA_MENSAGEM_LOTE_MS, never past jha_t. The batch
     * ends at the first wait with no message. The batch client reads the body as plain UTF-8 XML.
     */
    @Metric(categoria=Categoria.WEBSERVICE, nome="SERVLET_CONSUMIR_BATCH")
    private void consumirBatch(final HttpServletRequest req, final HttpServletResponse resp, final ConstantesFilaHttp.ACAO acao,
        final String nomeFila, final String user)
        throws ServletException, IOException
    {
        long timeout = Long.parseLong(getParamObrigatorio(req, "jha_t"));
        String selector = req.getParameter("jha_s");
        // Absolute deadline for the whole batch; for example, jha_t=1000 read at clock 5000 gives
        // limite 6000.
        long limite = System.currentTimeMillis() + timeout;
        List<MensagemTransacionada> mensagens = new ArrayList<>();
        RespostaConsumoBatch respConsumo = new RespostaConsumoBatch();
        try {
            // Trace with jha_t=1000: the first call may wait 1000 ms. If a message arrives at 300
            // ms, the next wait is min(200, 700) = 200; at 950 ms it is min(200, 50) = 50. Once
            // the deadline passes, the wait is 0 or less and the loop stops without a timeout. A
            // jha_t of 0 or less runs no consume at all.
            for (long espera = timeout; espera > 0; espera = Math.min(ESPERA_MENSAGEM_LOTE_MS, limite - System.currentTimeMillis())) {
                // Unlike consumir, this path always uses autocommit false and always requests the
                // Slim class, whatever jha_vm says.
                mensagens.add(consumoSincrono.consumir(nomeFila, user, selector, false, espera, MensagemTransacionadaSlim.class));
            }
        } catch (TimeoutException e) {
            log.debug("Timeout - lote na fila " + nomeFila + " com " + mensagens.size() + " mensagens");
        } catch (ValidacaoAcessoFilaException e) {
            log.error(e.getMessage());
            respConsumo.setCStat(STATUS_CONSUMO.ERRO_VALIDACAO);
            respConsumo.setXMotivo(STATUS_CONSUMO.ERRO_VALIDACAO.getDescricao() + ": " + e.getMessage());
        }
        // cStat is set above only on a validation error, so null means the loop ended normally: an
        // empty list reports TIMEOUT and one or more messages report NOVA_MENSAGEM. After a
        // validation error the list is not attached, so messages taken before it are not in the
        // response.
        if (respConsumo.getCStat() == null) {
            STATUS_CONSUMO status = mensagens.isEmpty() ? STATUS_CONSUMO.TIMEOUT : STATUS_CONSUMO.NOVA_MENSAGEM;
            respConsumo.setCStat(status);
            respConsumo.setXMotivo(status.getDescricao());
            respConsumo.setMensagens(mensagens);
        }
        // Always the plain text/xml path of makePayload; jha_c is never read for batches.
        String xml = new XStream().toXML(respConsumo);
        makeResponse(resp, makePayload(resp, xml));
        printResponse(acao.name(), xml, nomeFila);
    }

  @Metric(categoria=Categoria.WEBSERVICE, nome="SERVLET_ENFILEIRAR")
    private void enfileirar(final HttpServletRequest req, final HttpServletResponse resp, final ConstantesFilaHttp.ACAO acao,
        final String nomeFila, final String user, final boolean naoCompactar)
        throws ServletException, IOException
    {
        // A blank jha_m fails here, so an empty message cannot be enqueued over HTTP.
        String msg = getParamObrigatorio(req, "jha_m");

        // Compressed messages (jha_c not "false") arrive as Base64 of a zip. If decoding or
        // unzipping fails, msg keeps the raw parameter value.
        if (!naoCompactar) {
            try {
                msg = Arquivo.unzipString(Base64.decodeString(msg));
                log.debug("enfileirando mensagem; tamanho: " + msg.length());
            } catch (Exception e) {
                // mensagem nao compactada: segue com o valor recebido
            }
        }
        
        String p_props = req.getParameter("jha_p");
        Map<String, Object> props = null;

        if (StringUtils.isNotBlank(p_props)) {
            // Unchecked cast, so the XML must describe a Map. Deserialization errors and non-Map
            // results are thrown here, before the try block, so they leave service instead of
            // becoming a status.
            props = (Map<String, Object>) criarXStreamPropriedades().fromXML(p_props);
        }

        String debug = String.format("Enfileirando na fila '%s' com usuario '%s' e props '%s'",nomeFila, user, p_props);
        
        RespostaEnfileiramento re = new RespostaEnfileiramento();
        
        try {
        	log.debug("Inicio - " + debug);
            enfileirar(nomeFila, user, msg, props);
            re.setCStat(EnfileiradorHttp.STATUS_ENFILEIRAMENTO.MENSAGEM_ENFILEIRADA);
            log.debug("Fim    - " + debug);
        } catch (ValidacaoAcessoFilaException e){
        	log.error("Violacao de seguranca no acesso a fila: " + e.getMessage());
        	re.setCStat(EnfileiradorHttp.STATUS_ENFILEIRAMENTO.ERRO_VALIDACAO);
        	re.setXMotivo(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ServletException(e);
        }
        
        String payload = new XStream().toXML(re);
        printResponse(acao.name(), payload, nomeFila);

        // Enqueue replies are never zipped, whatever jha_c says; the XML goes out as UTF-8 text
        // through the writer.
        resp.setContentType("text/plain; charset=UTF-8");

        PrintWriter wri = resp.getWriter();
        wri.print(payload);
        wri.flush();
        wri.close();
    }

    private XStream criarXStreamPropriedades() {
        XStream xstream = new XStream();
        // Starts from no allowed types, then adds back null, primitives, the four value classes
        // listed below and any Map or Collection implementation. Any other type named in jha_p is
        // refused by XStream during fromXML.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] { String.class, Date.class, BigDecimal.class, BigInteger.class });
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Collection.class);
        return xstream;
    }

    @Metric(categoria=Categoria.WEBSERVICE, nome="SERVLET_COMMIT")
    private void commit(final HttpServletRequest req, final String nomeFila, final String user) throws ServletException {
        String selector = req.getParameter("jha_s");
        String idCommit = getParamObrigatorio(req, "jha_i");
        // jha_i must be a single id that parses as a long; a non-numeric value throws
        // NumberFormatException.
        consumoSincrono.commit(nomeFila, user, selector, Long.parseLong(idCommit));
    }

    private void printResponse(String label, String payload, String nomeFila) {
        log.trace("----------" + label + "-RESPONSE-Inicio : " + nomeFila + "-----------");
        log.trace("Payload:");
        log.trace(payload);
        log.trace("----------" + label + "-RESPONSE-Final : " + nomeFila + "-----------");
    }

    private double getVersaoMensagem(HttpServletRequest req) {
        String versao = req.getParameter("jha_vm");
        // A missing jha_vm gives 0.1, below consumir's 2.0 threshold, so that client gets the
        // older message class; a non-numeric value throws NumberFormatException.
        if (versao == null){
            return 0.1;
        }
        return Double.parseDouble(versao);
    }

    private byte[] makePayload(HttpServletResponse resp, String xml, boolean compactar) {
        if (compactar) {
            return makePayloadCompactado(resp, xml);
        }
        return makePayload(resp, xml);
    }

    private void makeResponse(final HttpServletResponse resp, byte[] payload) throws IOException {
        // Closes the output stream, so nothing can be written afterwards; the callers only log
        // after this point.
        ServletOutputStream out = resp.getOutputStream();
        out.write(payload);
        out.flush();
        out.close();
    }

    private void enfileirar(final String nomeFila, final String user, String msg, Map<String, Object> props)
        throws EnfileiramentoException, ValidacaoAcessoFilaException
    {
        FilaValidada fila = getEnfileiradorHttp(nomeFila);
        fila.enfileirar(msg, user, props);
    }

    private byte[] makePayloadCompactado(HttpServletResponse resp, String xml) {
        log.trace("Campactando mensagem");


        // The whole XML document becomes one zip body, which the client must unzip before parsing.
        resp.setContentType("application/zip");
        return Arquivo.zip(xml);
    }

    private byte[] makePayload(HttpServletResponse resp, String xml) {
        log.trace("Mensagem não será compactada");

        // The encoding is set together with text/xml, so the declared charset matches the UTF-8
        // bytes returned below.
        resp.setCharacterEncoding("UTF-8");
        resp.setContentType("text/xml");

        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static synchronized FilaValidada getEnfileiradorHttp(String nomeFila) throws EnfileiramentoException {
        // Lazy creation under the class lock, so concurrent first requests for one queue still
        // create a single FilaValidada. If the constructor throws EnfileiramentoException, nothing
        // is stored and the next call tries again.
        FilaValidada enf = mapEnfValidado.get(nomeFila);
        if (enf == null) {
            enf = new FilaValidada(nomeFila);
            mapEnfValidado.put(nomeFila, enf);
        }
        return enf;
    }

}
