/*
 * Sends mail through Apache Commons Email, using a host, sender and optional login fixed at
 * construction. The text and HTML convenience methods pack their arguments into an IEmailAdapter
 * and hand it to enviarEmail, which picks the message class. Any attachments give a multipart
 * message, with embedded parts for HTML and attached parts otherwise; without attachments it
 * builds an HtmlEmail or a SimpleEmail by type. A blank charset falls back to ISO-8859-1 wherever
 * it is applied, and the IEmail is notified only after sending succeeds.
 */
package br.com.zenmeren.util.email;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.ByteArrayDataSource;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

public class SimpleMail {

    /**
     * Fallback whenever the IEmail's charset is null or blank, for both the multipart text body
     * and the final message charset.
     */
    private static final String DEFAULT_CHARSET = "ISO-8859-1";

    private final String hostName;
    private final String from;
    private final String password;
    private final String username;

    /**
     * Without credentials, enviarEmail skips SMTP authentication.
     */
    public SimpleMail(String hostName, String from) {
        this(hostName, from, null, null);
    }

    public SimpleMail(String hostName, String from, String username, String password) {
        this.hostName = hostName;
        this.from = from;
        this.username = username;
        this.password = password;
    }

    public void textEmail(String[] to, String subject, String text) throws EmailException {
        textEmail(to, subject, text, null);
    }

    /**
     * The text fills both the HTML and plain fields, but the TXT type means enviarEmail reads only
     * the plain field.
     */
    public void textEmail(String[] to, String subject, String text, String charset) throws EmailException {
    	IEmailAdapter iemail = new IEmailAdapter();
    	iemail.setTo(to);
    	iemail.setAssunto(subject);
    	iemail.setEmailHtml(text);
    	iemail.setEmailTxt(text);
    	iemail.setCharset(charset);
    	iemail.setTipo(IEmail.TIPO_EMAIL.TXT);

    	this.enviarEmail(iemail);

    }

    /**
     * Reads to the end and appends "\n" after every line, so lines "a" and "b" give "a\nb\n" and
     * an empty reader gives "". The reader is left open for the caller.
     */
    public static String collect(BufferedReader in) throws IOException {
        StringBuffer sb = new StringBuffer();
        String line;

        while ((line = in.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }

        return sb.toString();
    }

    public void htmlEmail(String[] to, String subject, String text, String charset) throws EmailException {
    	IEmailAdapter iemail = new IEmailAdapter();
    	iemail.setTo(to);
    	iemail.setAssunto(subject);
    	iemail.setEmailHtml(text);
    	iemail.setCharset(charset);
    	iemail.setTipo(IEmail.TIPO_EMAIL.HTML);
    	this.enviarEmail(iemail);
    }

    public void htmlEmail(String[] to, String subject, String text) throws EmailException {

    	this.htmlEmail(to, subject, text, null);

    }

    /**
     * Envia o email; cada anexo e um Map cuja primeira entrada tem o nome como chave e o conteudo como valor.
     * Em emails HTML os anexos sao embutidos.
     */
    public void enviarEmail(IEmail iemail) throws EmailException {

        Email email = null;

        List<Map<String,byte[]>> attachments = iemail.getAttachments();

        // Attachments decide the multipart path first; the type only chooses between HtmlEmail and
        // MultiPartEmail inside that branch.
        if (attachments != null && !attachments.isEmpty()) {

            MultiPartEmail multiPartMail = null;

            if (iemail.getTipo() == IEmail.TIPO_EMAIL.HTML) {
                HtmlEmail htmlEmail = new HtmlEmail();

                htmlEmail.setHtmlMsg(iemail.getEmailHtml());
                htmlEmail.setTextMsg("Seu cliente de email nao suporta mensagens HTML");

                multiPartMail = htmlEmail;

            } else {
                multiPartMail = new MultiPartEmail();
                String txtCharset = iemail.getCharset();
                multiPartMail.setCharset(StringUtils.isBlank(txtCharset) ? DEFAULT_CHARSET : txtCharset);
                multiPartMail.setMsg(iemail.getEmailTxt());

            }

            Iterator<Map<String,byte[]>> iter = attachments.iterator();

            while (iter.hasNext()) {

                Map<String,byte[]> map = iter.next();

                // Entries after the first in each map are ignored, and an empty map makes next()
                // throw NoSuchElementException.
                Map.Entry<String, byte[]> entry = map.entrySet().iterator().next();

                try {
                    // An IOException here is rewrapped, so EmailException stays the method's only
                    // checked exception.
                    ByteArrayDataSource bads = new ByteArrayDataSource(entry.getValue(), null);

                    if (multiPartMail instanceof HtmlEmail) {
                        ((HtmlEmail)multiPartMail).embed(bads,entry.getKey());
                    } else {
                        // The key becomes the attachment name, with an empty description.
                        multiPartMail.attach(bads,entry.getKey(),"");
                    }

                } catch (IOException e) {
                    throw new EmailException(e);
                }

            }

            email = multiPartMail;


        } else if (iemail.getTipo() == IEmail.TIPO_EMAIL.HTML) {

            HtmlEmail hemail = new HtmlEmail();
            hemail.setHtmlMsg(iemail.getEmailHtml());
            hemail.setTextMsg("Seu cliente de email nao suporta mensagens HTML");

            email = hemail;

        } else {

            SimpleEmail tmail = new SimpleEmail();
            tmail.setMsg(iemail.getEmailTxt());

            email = tmail;

        }

        // Every branch shares the setup from here on: host, recipients, sender, optional login,
        // subject and charset.
        email.setHostName(hostName);

        String[] to = iemail.getTo();

        // to must be non-null. Addresses are added in order, and an empty array adds no recipient.
        for (int i = 0; i < to.length; i++) {
            email.addTo(to[i]);

        }

        email.setFrom(from);

        // Authentication is set only for a non-blank username, and the password is passed as
        // given.
        if (!StringUtils.isBlank(username)) {
            email.setAuthentication(username, password);
        }
        email.setSubject(iemail.getAssunto());

        String charset = iemail.getCharset();

        email.setCharset(StringUtils.isBlank(charset) ? DEFAULT_CHARSET : charset);

        // If send throws, the EmailException propagates and notificarEnviado never runs.
        email.send();

        iemail.notificarEnviado();
    }

}
