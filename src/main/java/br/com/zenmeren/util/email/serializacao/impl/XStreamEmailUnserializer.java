package br.com.zenmeren.util.email.serializacao.impl;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.email.serializacao.IEmailUnserializer;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.reflection.AbstractReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.Sun14ReflectionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.Message;

import org.apache.log4j.Logger;

/**
 * 
 * XStreamEmailUnserializer implementa um Desserializador de Emails que utiliza
 * a api XStream.<br>
 * Implementa Singleton.
 * 
 */
public class XStreamEmailUnserializer implements IEmailUnserializer {

	static final Logger log = Logger.getLogger(XStreamEmailUnserializer.class);

	/**
	 * Instancia de XStream.
	 */
	private XStream xstream;

	/**
	 * Instancia única.
	 */
	private static XStreamEmailUnserializer instance;

	/**
	 * Construtor privado que inicia o XStream.
	 */
	private XStreamEmailUnserializer() {
		instanciarXStream();
	}

	/**
	 * Instancia o XStream.
	 */
	private void instanciarXStream() {
		ReflectionProvider rp = new Sun14ReflectionProvider();
		xstream = new XStream(rp);
		// Default security rejects unlisted types. Only the mail and activation packages are
		// allowed, so a message holding any other type fails to load.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "javax.mail.**", "com.sun.mail.**", "javax.activation.**",
				"com.sun.activation.**" });
		xstream.alias("message", Message.class);
	}

	/**
	 * Metodo para se retornar a instancia única.
	 * 
	 * @return Instancia Singleton.
	 */
	public static XStreamEmailUnserializer getInstance() {
		// Created on first call. Later calls reuse the same XStream configuration.
		if (instance == null) {
			instance = new XStreamEmailUnserializer();
		}
		return instance;
	}

	/**
	 * Desserializa a mensagem a partir de um arquivo compactado.
	 * 
	 * @param o
	 *            Arquivo serializado.
	 */
	@Override
	public Message desserializarMensagem(Object o) {

		// Only a File is accepted. Anything else, including null, gives null.
		if (!(o instanceof File)) {
			log.error("Objeto nao se trata de um arquivo. Nao tenho condicoes de desserializar a mensagem.");
			return null;
		}

		log.debug("Iniciando a desserializacao de mensagem");

		File arquivo = (File) o;
		Message mail = null;
		String xml = null;
		try {
			xml = Arquivo.unzipString(new FileInputStream(arquivo));
			// Flavors elements are stripped before parsing, so they are never converted.
			xml = removeFlavors(xml);
			mail = (Message) xstream.fromXML(xml);
			xml = null;
			log.debug("Desserializacao da mensagem realizada com sucesso.");
			return mail;
		} catch (IOException e) {
			log.error("Problema ao ler arquivo serializado.", e);
		} catch (AbstractReflectionConverter.UnknownFieldException e) {
			log.error("Campo presente no XML serilizado nao possui atributo correspondente no objeto "
					+ "(provavelmente a serializacao foi feita com uma versao diferente do javax-mail.jar atual)", e);
			log.error(e.getMessage());
		} catch (AbstractReflectionConverter.DuplicateFieldException e) {
			log.error("Campo(s) duplicado(s) presentes no XML serializado impedem a desserializacao.", e);
			log.error(e.getMessage());
		} catch (ConversionException e) {
			log.error("Ocorreu um erro de conversao que impede a desserializacao.", e);
			log.error(e.getMessage());
		}
		log.debug("Desserializacao da mensagem falhou.");
		return null;
	}

	/**
	 * Metodo para remoção da tag de flavors do XML.
	 * 
	 * @param xml
	 *            XML serializado.
	 * @return XML sem a tag de flavors.
	 */
	private String removeFlavors(String xml) {
		// Removes only flavors blocks whose body has letters, dots, whitespace and <>/;=&-
		// characters. For example, "<flavors><a/></flavors>" goes, but a body with a digit stays.
		return xml.replaceAll("<flavors>([a-zA-Z\\.\\r\\n\\t <>/;=&-])*</flavors>", "");
	}

}
