/*
 * Builds HTTPS clients that present a client certificate read from a file, in two forms: a Commons
 * HttpClient 3 client wired through a protocol socket factory, and an Apache HttpClient 4
 * CloseableHttpClient backed by a PKCS12 key store. The constructor records the certificate path,
 * password and optional url, resolves the file and builds the socket factory. Each getter creates
 * its client on first use with double-checked locking and returns the same instance afterwards.
 */
package br.com.zenmeren.util.https;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.log4j.Logger;

public final class HttpsClientProvider {
	private final static Logger LOG = Logger.getLogger(HttpsClientProvider.class);
	
	private static final String KEY_STORE_DEFAULT_TYPE = "pkcs12";
	private static final String KEY_STORE_DEFAULT_PROVIDER = "SunJSSE";
	/**
	 * These are set as the enabled protocols of the 4.x socket factory, so versions outside this
	 * list are not negotiated.
	 */
	private static final String[] ALLOWED_TLS_PROTOCOL_VERSIONS = new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };
	
	/*
	 * Versão com Commons Http Client
	 */
	private HttpClient httpsClient;
	/*
	 * Versão com Http Client
	 */
	private volatile CloseableHttpClient closeableHttpsClient;
	
	private String certPathPadrao;
	private File certPadrao;
	private String senhaPadrao;
	/**
	 * Optional; when set, it becomes the default host of the 3.x client.
	 */
	private String url;
	
	/*
	 * Versão com Commons Http Client
	 */
	private ProtocolSocketFactory psf;
	
	public HttpsClientProvider(final String certPathPadrao, final String senhaPadrao) throws MalformedURLException, FileNotFoundException{
		this(certPathPadrao, senhaPadrao, null);
	}
	
	public HttpsClientProvider(final String certPathPadrao, final String senhaPadrao, final String url) throws MalformedURLException, FileNotFoundException{
		this.certPathPadrao = certPathPadrao;
		this.senhaPadrao = senhaPadrao;
		this.url = url;
		
		// Must run before initProtocolSocketFactory, which reads certPadrao.
		initCertificado();
		
		try{
			initProtocolSocketFactory();
		}catch (MalformedURLException e) {
			LOG.error("Problema ao criar o Protocol Socket Factory. Provavel falha ao carregar o certificado "+certPathPadrao);
			throw e;
		}
	}
	
	private void initCertificado() throws FileNotFoundException{
		// A null path fails at once with FileNotFoundException. A path that is not a regular file
		// is only logged, so construction continues.
		if(certPathPadrao==null) {
			throw new FileNotFoundException();
		} 
		
		certPadrao = new File(certPathPadrao);
		if(!certPadrao.isFile()){
			LOG.error("Nao foi possivel ler o certificado: "+ certPadrao.getAbsolutePath());
		}
	}
	/*
	 * Versão com Commons Http Client
	 */
	private void initProtocolSocketFactory() throws MalformedURLException{
		// Passes the certificate file as a URL together with senhaPadrao; toURL can throw
		// MalformedURLException, which the constructor logs and rethrows.
		psf = new AuthSSLProtocolSocketFactory(certPadrao.toURI().toURL(), senhaPadrao, null, null);
	}
	
	public HttpClient getHttpClientDefault(){
		if(httpsClient==null) {
			synchronized (HttpsClientProvider.class) {
				if(httpsClient == null) {
					// Binds the custom socket factory to the https scheme on port 443 for this
					// client's host configuration only, not through global protocol registration.
					Protocol myhttps = new Protocol("https", psf, 443);
					
					httpsClient = new HttpClient();
					// strips the scheme (http:// or https://) to keep only the host
					if(url != null) {
						httpsClient.getHostConfiguration().setHost(url.replaceFirst("^https?://", ""), 443, myhttps);
					}
				}
			}
		}
		
		return httpsClient;
	}
	
	public CloseableHttpClient getCloseableHttpClientDefault() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, CertificateException, IOException{
		if(closeableHttpsClient==null) {
			synchronized (HttpsClientProvider.class) {
				if(closeableHttpsClient == null) {
					// Asks the SunJSSE provider for a PKCS12 store; getInstance throws
					// NoSuchProviderException if that provider is absent.
					KeyStore ks = KeyStore.getInstance(KEY_STORE_DEFAULT_TYPE, KEY_STORE_DEFAULT_PROVIDER);
		            try (FileInputStream certStream = new FileInputStream(certPadrao)) {
		                // senhaPadrao unlocks both the key store here and its private key below,
		                // so both must share one password. Try-with-resources closes the file even
		                // if load fails.
		                ks.load(certStream, senhaPadrao.toCharArray());
		            }
		            
		            SSLContext sslcontext = SSLContexts.custom()
		                    .loadKeyMaterial(ks, senhaPadrao.toCharArray())
		                    .build();
		            // Allow TLSv1 up to TLSv1.2 protocols
		            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslcontext,
		            		ALLOWED_TLS_PROTOCOL_VERSIONS,
		                    null,
		                    SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		            // The volatile field is assigned only after the client is fully built, so
		            // other threads see either null or a complete client.
		            closeableHttpsClient = HttpClients.custom()
		                    .setSSLSocketFactory(sslSocketFactory)
		                    .build();
				}
			}
		}
		
		return closeableHttpsClient;
	}
}
