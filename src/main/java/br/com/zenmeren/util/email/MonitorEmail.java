/*
 * Connects to a mail store, opens one folder read-only and hands every attachment part of each
 * multipart message to a ProcessEmail. Subclasses supply the protocol, the session properties and
 * the folder name. getProtocol is called from this constructor, before any subclass constructor
 * body has run, so it must not depend on subclass fields. Folder and store are closed in finally
 * blocks, and failures are logged rather than thrown out of run.
 */
package br.com.zenmeren.util.email;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import org.apache.log4j.Logger;

public abstract class MonitorEmail implements Runnable {
	
	private static Logger logger = Logger.getLogger(MonitorEmail.class);
	
	private ProcessEmail processEmail;	
	private URLName urlName;
	
	public MonitorEmail(ProcessEmail processEmail,String host, Integer port, String username, String password) {
		this.processEmail = processEmail;		
		 this.urlName = new URLName(getProtocol(), host, port, null,username, password);
	}
	
	public URLName getUrlName() {
		return urlName;
	}
	
	public abstract String getProtocol();

	public abstract Properties getProperties();

	public abstract String getNameFolder();
	
	private Store connect() throws MessagingException {		
		// getDefaultInstance returns the JVM-wide default session, so once it exists the
		// properties passed on later calls may not take effect.
		Session session = Session.getDefaultInstance(getProperties());		
		Store store = session.getStore(getUrlName());
		store.connect();
		return store;		
	}
	
	@Override
	public void run() {		
		try {						
			Store store = connect();	
			try {
			 // Open folder
            Folder folder = store.getFolder(getNameFolder());
            if (folder != null) {
	            // open in read-only mode
				folder.open(Folder.READ_ONLY);
				try {
	 
				// Run through each message.
				for (Message message : folder.getMessages()) {			
					if (message.getContent() instanceof Multipart) {
						Multipart multipart = (Multipart) message.getContent();
						for (int i = 0; i < multipart.getCount(); i++) {
							Part part = multipart.getBodyPart(i);
							// Only parts explicitly marked as attachments are processed; parts
							// with an inline or missing disposition are skipped.
							if (part.getDisposition() != null && part.getDisposition().equals(Part.ATTACHMENT)) { // check if attachement is present
								if (part.getContentType() != null) {
									processEmail.process(part);
								}
							}
						}
					}
				}
				} finally {
				// Close connection 
				folder.close(false);
				}
            }
			} finally {
			store.close();
			}
		} catch (MessagingException e) {
			// When a MessagingException wraps another exception, the inner message is logged
			// instead of the outer one.
			if (e.getCause() != null) {
				logger.warn(e.getCause().getMessage());	
			} else {
				logger.warn(e.getMessage());
			}
		} catch (Exception e) {
			// Any other exception, including one thrown by processEmail.process, ends the whole
			// scan and is logged as an error.
			logger.error(e);
		}
	}
}
