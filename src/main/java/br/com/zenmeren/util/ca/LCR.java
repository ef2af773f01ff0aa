/*
 * Loads X.509 certificate revocation lists, either from files or from the http addresses in a
 * certificate's CRL distribution points, and reads their revoked entries. Static helpers chain
 * certificate to URLs (obterUrlsLCR), URLs to downloaded CRLs (getCRL(URL)), and CRLs to revoked
 * entries (getCRLEntries). An instance wraps one CRL read from a file, for listing serial numbers,
 * checking its signature and comparing issue times. All parsing shares the one CertificateFactory
 * taken from Certificado when the class loads.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.util.constantes.ConstantesFCD;
import br.com.zenmeren.util.general.DownloadURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import sun.security.x509.CRLDistributionPointsExtension;
import sun.security.x509.DistributionPoint;
import sun.security.x509.X509CertImpl;

/**
 * LCR - representação de um arquivo X.509
 * Lista de certificados revogados
  *
  */
public class LCR {
	
private static CertificateFactory cf;
	
	static {
		cf = Certificado.getCertFactory();
	}
    private static Logger log = Logger.getLogger("gov.sefaz.util.ca"); 
    
	private X509CRL lcr;
	 
	/**
	 * LCR e um arquivo que uma CA emite para indicar certificados emitidos
	 * por ela que se tornaram copromentidos e sao invalidados
	 * 
	 * @param fileLCR
	 * @throws CRLException, IOException
	 */
	public LCR(File fileLCR) throws CRLException, IOException {
		InputStream inStrm = new FileInputStream(fileLCR);
		try {
			this.lcr = (X509CRL) cf.generateCRL(inStrm);
		} finally {
			// Closing in finally releases the file even when parsing throws.
			inStrm.close();
		}
	}
	
	/**
	 * Metodo alternativo para obtencao da LCR direto do arquivo
	 * 
	 * @param crl
	 * @return
	 * @throws CRLException, IOException
	 */
	public static X509CRL getCRL(File crl) throws CRLException, IOException {
		InputStream inStrm = new FileInputStream(crl);
		try {
			return (X509CRL) cf.generateCRL(inStrm);
		} finally {
			inStrm.close();
		}
	}
	
	/**
	 * Metodo que obtem a lista de LCRs dado um map de certificados  
	 * 
	 * @param certificados
	 * @return
	 */
	public static List getCRLEntries(Map certificados) throws Exception {
		// Entries from every certificate are merged into one flat list of X509CRLEntry objects, so
		// the result no longer tells which certificate's CRL an entry came from. The map keys are
		// used only for logging.
		Iterator it = certificados.entrySet().iterator();		
		List listaRetorno = new ArrayList();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			X509Certificate cert = (X509Certificate)entry.getValue();
			URL[] urls = obterUrlsLCR(cert);
			List lcr = LCR.getCRLEntries(urls);
			if (lcr.size() > 0 ) {
				log.debug("Achei um cert com " + lcr.size() + " revogacoes: " + entry.getKey().toString());
				listaRetorno.addAll(lcr);
			}
		}
		return listaRetorno;
	}
		
	/**
	 * Metodo que obtem a URL da LCR no certificado
	 * 
	 * @param cert
	 * @return
	 */
	public static URL[] obterUrlsLCR(X509Certificate cert) throws IOException {
		X509CertImpl certSun = null;
		
		// The cast requires the certificate object to be the JDK's X509CertImpl; any other
		// implementation throws ClassCastException here.
		certSun = (X509CertImpl)cert;

		
		CRLDistributionPointsExtension dpe = certSun.getCRLDistributionPointsExtension();
		String string = "Certificado sem CRLDistributionPointsExtension: " + Certificado.canonicalizarAlias(cert);
		// Nao ha CRLDistributionPointsExtension (LCRs)
		if (dpe == null) {
			log.error(string);
			return new URL[0];
		}
		// Each element name maps to a list of DistributionPoint objects. Only points from which an
		// http address can be taken reach the returned array, and a certificate without the
		// extension gives an empty array.
		Enumeration dpsEnu = dpe.getElements();
		// Nao ha DistributionPoints (LCRs)
		if (dpsEnu == null) {
			log.error(string);
			return new URL[0];
		}
		ArrayList lista = new ArrayList();
		while (dpsEnu.hasMoreElements()) {
			String dpid = (String) dpsEnu.nextElement();
			Iterator iter = ((ArrayList) dpe.get(dpid)).iterator();
			while (iter.hasNext()) {
				DistributionPoint dp = (DistributionPoint) iter.next();
				URL url= LCR.getDistributionPointURL(dp);
				if (url != null) lista.add(url);
			}
		}
		return (URL[]) lista.toArray(new URL[lista.size()]);
	}    	 

	public static List getCRLEntries(URL[] urls) throws CRLException {
		List listaRetorno = new ArrayList();
		for(int i=0;i<urls.length;i++) {
			X509CRL crl = null;
			try {
				// A failure to download or read one URL is logged and that URL skipped, while a
				// malformed CRL throws CRLException and stops the whole loop. A CRL that revokes
				// nothing returns null from getRevokedCertificates, hence the check below.
				crl = LCR.getCRL(urls[i]);
			} catch (IOException ex) {
				log.error("Erro ao recuperar a URL: " + urls[i].toString(), ex);
				continue;
			}
			Set revoked = crl.getRevokedCertificates();
			if(revoked!=null) listaRetorno.addAll(revoked);							
		}
		return listaRetorno;
	}

	private static URL getDistributionPointURL(DistributionPoint dp) throws MalformedURLException {
		String dpstr = dp.toString();
		int index = 0;
		// Takes the distribution point's text from the first "http" up to, but not including, its
		// last two characters. Text without "http" gives null.
		if((index=dpstr.indexOf("http"))>=0) return new URL(dpstr.substring(index,dpstr.length()-2));
		return null;
	}

	public static X509CRL getCRL(URL url) throws CRLException, IOException {
		DownloadURL durl = new DownloadURL(url);
		InputStream inStrm = durl.getInputStream();
		try {
			return (X509CRL) cf.generateCRL(inStrm);
		} finally {
			inStrm.close();
		}
	}
	
	/**
	 * Lista os números de série dos certificados
	 * revogados
	 * 
	 * @return List
	 */
	public List getLCR() {
		// Returns the serial numbers of the revoked entries, or an empty list when the CRL revokes
		// nothing.
		Set lista = lcr.getRevokedCertificates();
		if (lista == null) return new ArrayList();
		List listaRetorno = new ArrayList();
		X509CRLEntry elem;
		for (Iterator i = lista.iterator(); i.hasNext();) {
			elem = (X509CRLEntry) i.next();
			listaRetorno.add(elem.getSerialNumber());
		}
		return listaRetorno;
	}	

	public void verificaAssinaturaLCR() throws Exception{
		verificaAssinaturaLCR(lcr);
	}

	private static void verificaAssinaturaLCR(X509CRL lcr) throws Exception{
		try {
			// The issuer's common name, upper-cased, selects a CA alias in ConstantesFCD; that
			// alias's stored certificate supplies the public key that must verify the CRL
			// signature. Any failure along the way is rethrown as one generic Exception without
			// its cause.
			X500Name xname = new X500Name(lcr.getIssuerDN().getName());
			String alias = ConstantesFCD.getAliasCas(xname.getCN().toUpperCase());
			lcr.verify(Certificado.getCertificado(alias).getPublicKey());				
		}
		catch(Exception e) {
			throw new Exception("LCR não contem um certificado válido.");
		}
	}
	
	public int comparaLCRs(File lcrFile)
		throws CRLException, IOException {
		InputStream inStrm = null;
		inStrm = new FileInputStream(lcrFile);
		X509CRL otherLcr;
		try {
			otherLcr = (X509CRL) cf.generateCRL(inStrm);
		} finally {
			inStrm.close();
		}
		// Negative when this CRL's thisUpdate is earlier than the file's, zero when the two are
		// equal, and positive when this one is newer.
		return lcr.getThisUpdate().compareTo(otherLcr.getThisUpdate());
	}
}
