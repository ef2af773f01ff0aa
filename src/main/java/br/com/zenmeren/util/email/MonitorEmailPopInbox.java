/*
 * Describes a POP3-over-SSL mailbox with the fixed "pops3"… no wait, fixed "pop3s" protocol and
 * the INBOX folder. Its JavaMail property set starts with the SSL socket factory already set, and
 * callers can add more entries.
 */
package br.com.zenmeren.util.email;

import java.util.Properties;

public class MonitorEmailPopInbox extends MonitorEmail {

	private Properties properties = new Properties();

	public MonitorEmailPopInbox(ProcessEmail processEmail,String host, Integer port, String username, String password){
		super(processEmail, host, port, username, password);

		properties.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	}

	/**
	 * Uses put rather than setProperty, so non-String values are stored as given.
	 */
	public void setProperties(String key, Object value){
		properties.put(key, value);

	}

	public Properties getProperties() {
		return properties;
	}

	public String getNameFolder() {
		return "INBOX";
	}

	public String getProtocol() {
		return "pop3s";
	}

}
