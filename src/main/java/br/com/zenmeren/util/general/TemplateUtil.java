/*
 * Renders Velocity templates into strings from a map of variables. Settings loaded once from a
 * classpath velocity.properties are shared by all instances. Each instance copies those settings,
 * points the file resource loader at its own base directory and owns a VelocityEngine built from
 * them. Callers can also use the static overloads with an engine of their own, either by template
 * name or with an already loaded Template.
 */
package br.com.zenmeren.util.general;

import br.com.zenmeren.util.Arquivo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TemplateUtil {

    /**
     * Shared by the static initializer and the static methods, so it has to be set up before the
     * static block below runs.
     */
    protected static Logger log = Logger.getLogger(TemplateUtil.class);
    private VelocityEngine engine;
    /**
     * Holds the settings common to every engine. If velocity.properties cannot be read it stays
     * empty, and engines start with Velocity defaults plus the loader path.
     */
    private static Properties staticProps = new Properties();
    static {
        // Runs once per class load; try-with-resources closes the stream after load.
        try (InputStream in = Arquivo.getInputStreamRelativoClasspath("/velocity.properties")) {
            staticProps.load(in);
        } catch (Exception e) {
            log.warn("Nao pude carregar as configuracoes do velocity a partir do arquivo de configuracao velocity.properties");
        }
    }

    /**
     * The relative path is resolved against the classpath to a directory. If it is not found, the
     * FileNotFoundException is logged and rethrown unchecked, so no half-built instance is ever
     * returned.
     */
    public TemplateUtil(String caminhoRelativo) {
        try {
            init(Arquivo.getArquivoRelativoClasspath(caminhoRelativo));
        } catch (FileNotFoundException ex) {
            log.error("Erro na inicializacao do Velocity", ex);
            throw new RuntimeException(ex);
        }
    }

    private void init(File diretorioBase) {
        try {
            // Clones the shared settings so that setting the loader path for this instance does
            // not change staticProps or other engines.
            Properties props = (Properties) staticProps.clone();
            props.put("file.resource.loader.path", diretorioBase.getAbsolutePath());
            engine = new VelocityEngine();
            engine.init(props);
            log.debug("Engine do Velocity inicializado.");
        } catch (Exception ex) {
            log.error("Erro na inicializacao do Velocity", ex);
            throw new RuntimeException(ex);
        }
    }

    public TemplateUtil(File diretorioBase) {
        init(diretorioBase);
    }

    public String aplicarTemplate(Map<String, ? extends Object> variaveis, String arquivoTemplate)
        throws ResourceNotFoundException {
        // Only checked when assertions are on; without them a null engine would fail inside the
        // static overload.
        assert engine != null : "O engine do velocity nao foi corretamente inicializado";
        return aplicarTemplate(engine, variaveis, arquivoTemplate);
    }

    public static String aplicarTemplate(VelocityEngine engine, Map<String, ? extends Object> variaveis,
        Template template) {
        // Every map entry is copied into a fresh context, so the same map can be reused across
        // calls.
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, ?
extends Object> entry : variaveis.entrySet()) {
            context.put(entry.getKey(), entry.getValue());
        }
        // Initial capacity of 1024 chars; the writer grows as needed.
        StringWriter message = new StringWriter(1024);
        try {
            template.merge(context, message);
        } catch (ParseErrorException ex) {
            throw new RuntimeException("Erro de parse no template velocity", ex);
        } catch (Exception ex) {
            throw new RuntimeException("Erro inesperado na aplicacao do template velocity", ex);
        }
        return message.toString();
    }

    public static String aplicarTemplate(VelocityEngine engine, Map<String, ? extends Object> variaveis,
        String arquivoTemplate) throws ResourceNotFoundException {
        log.debug("Caminho templates: " + engine.getProperty("file.resource.loader.path"));
        // A missing template is reported with the checked ResourceNotFoundException, naming the
        // loader path, rather than wrapped. Any other failure, including parse errors from
        // getTemplate, becomes a RuntimeException.
        if (engine.templateExists(arquivoTemplate)) {
            try {
                Template template = engine.getTemplate(arquivoTemplate);
                return aplicarTemplate(engine, variaveis, template);
            } catch (ParseErrorException ex) {
                throw new RuntimeException("Erro de parse no template velocity", ex);
            } catch (Exception ex) {
                throw new RuntimeException("Erro inesperado na aplicacao do template velocity", ex);
            }
        } else {
            throw new ResourceNotFoundException("O arquivoTemplate (" + arquivoTemplate + ") nao existe no diretorio "
                + engine.getProperty("file.resource.loader.path"));
        }
    }
}
