package br.com.zenmeren.util.email.serializacao.impl;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.email.MailMessageUtils;
import br.com.zenmeren.util.email.serializacao.IEmailSerializer;

import com.sun.mail.handlers.multipart_mixed;
import com.sun.mail.pop3.POP3Message;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * XStreamEmailSerializer implementa um serializador de Emails utilizando a
 * biblioteca XStream.
 * 
 */
public class XStreamEmailSerializer implements IEmailSerializer {

	static final Logger log = Logger.getLogger(XStreamEmailSerializer.class);

	private String cnpjBase;
	private String diretorioSerializacao;

	@SuppressWarnings("unused")
	private XStreamEmailSerializer() {
	}

	/**
	 * Both arguments must be non-blank, otherwise IllegalArgumentException is thrown. Files go
	 * under diretorSerializacao/cnpj.
	 */
	public XStreamEmailSerializer(String cnpj, String diretorSerializacao) {
		if ((StringUtils.isBlank(cnpj)) || (StringUtils.isBlank(diretorSerializacao))) {
			throw new IllegalArgumentException();
		}
		this.cnpjBase = cnpj;
		this.diretorioSerializacao = diretorSerializacao;
	}

	@Override
	public void serializarMensagem(Message email) {

		log.debug("Iniciando a serializacao de mensagem");
		ZipOutputStream zos = null;
		try {
			String assunto = MailMessageUtils.getInstance().obterAssunto(email);
			String from = MailMessageUtils.getInstance().obterEmailOrigem(email);
			Date sentDate = MailMessageUtils.getInstance().obterDataEnvio(email);

			File dirBase = new File(diretorioSerializacao, cnpjBase);

			// The name is the sent date as yyyy-MM-dd_HH-mm-ss, then '$' and the sender, then '$'
			// and the subject, each only when non-blank.
			String caminhoArquivo = Data.formatar(sentDate, "yyyy-MM-dd_HH-mm-ss");

			if (StringUtils.isNotBlank(from)) {
				caminhoArquivo += '$' + from.replaceAll("[/\\\\]", "_");
			}

			if (StringUtils.isNotBlank(assunto)) {
				// The subject keeps only ASCII letters, digits, '_', '-', '.' and spaces once
				// accents and control characters are removed. Spaces become '_' below.
				caminhoArquivo += '$'
						+ Texto.removeAcentuacaoAscii(Texto.removerCaracteresControle(assunto)).trim()
								.replaceAll("[^a-zA-Z0-9_\\-\\. ]", "");
			}

			String nomeArquivo = caminhoArquivo.replaceAll(" ", "_");

			XStream xstream = new XStream();
			// These fields are left out of the XML, so folder and session links are not written.
			xstream.omitField(POP3Message.class, "folder");
			xstream.omitField(Message.class, "folder");
			xstream.omitField(Message.class, "session");
			xstream.omitField(Object.class, "class");
			xstream.omitField(multipart_mixed.class, "myDF");

			// A message read from a server (POP3Message) or backed by a shared stream holds fields
			// of java.io and java.lang.ref that XStream cannot convert on Java 17, so its bytes are
			// converted as a plain MimeMessage. The XML is made before the zip, so a failure
			// leaves no file.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			email.writeTo(bytes);
			String xml = xstream.toXML(new MimeMessage(null, new ByteArrayInputStream(bytes.toByteArray())));

			File fdest = new File(dirBase, nomeArquivo + ".zip");
			fdest = Arquivo.garantirNaoConflito(fdest, "_");
			Arquivo.garantirExistencia(fdest);

			// Criando o stream do arquivo compactado
			zos = new ZipOutputStream(new FileOutputStream(fdest));
			// The entry uses the name from before the conflict check, so it can differ from the
			// zip file name.
			zos.putNextEntry(new ZipEntry(nomeArquivo + ".xml"));

			IOUtils.write(xml, zos, StandardCharsets.UTF_8);
			zos.closeEntry();

			log.debug("Serializacao da Mensagem realizada com sucesso: " + caminhoArquivo);
		} catch (Exception e) {
			// Mensagem não será persistida, mas não atrapalha o processo.
			log.warn("Falha ao serializar Mensagem de email: ", e);
		} finally {
			// This runs on failure too. closeQuietly accepts a null stream, which happens when
			// setup failed before the zip was opened.
			IOUtils.closeQuietly(zos);
		}
	}
}
