/*
 * Parses an X.509 certificate's Subject Alternative Name extension and copies the otherName values
 * under the OIDs it recognizes into an EDadosCertificado, then adds the subject and issuer names.
 * All the work runs once in the constructor, so the getter returns complete data as soon as the
 * object exists.
 */
package br.com.zenmeren.util.ca;

import br.com.zenmeren.entidade.fcd.EDadosCertificado;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

/**
 * Extrator de informacoes de certificados digitais da ICP-Brasil
 */
public class Extrator {
		
	private static final Logger log = Logger.getLogger(Extrator.class);
	/**
	 * The holder the constructor fills. Each Extrator starts with a new instance, and the setter
	 * replaces it wholesale.
	 */
	private EDadosCertificado eDadosCertificado = new EDadosCertificado();
	
	/**
	 * Classe extratora de informacoes contidas no certificado 
	 * 
	 * @param cert
	 * @throws IOException 
	 */
	public Extrator (X509Certificate cert) throws IOException{				
			// Subject Alternative Name
			byte[] akiBytes = cert.getExtensionValue("2.5.29.17");
			if (akiBytes != null) {
			
			// getExtensionValue returns the extension still wrapped in a DER OCTET STRING, so it
			// is decoded twice: first to unwrap the octets, then to read the GeneralNames SEQUENCE
			// inside them.
			ASN1InputStream dis = new ASN1InputStream(new ByteArrayInputStream(akiBytes));
			ASN1OctetString oc = (ASN1OctetString) dis.readObject();
			byte[] aki = oc.getOctets();
														
			dis = new ASN1InputStream(new ByteArrayInputStream(aki));
			ASN1Sequence sq = (ASN1Sequence) dis.readObject();
			
			Enumeration oids = sq.getObjects();
			while ( oids.hasMoreElements() ) {
				// Every element is cast to a tagged object, so an untagged element would raise
				// ClassCastException. Only elements holding a SEQUENCE, an OID followed by a
				// tagged value, are examined.
				ASN1TaggedObject teste = (ASN1TaggedObject) oids.nextElement();
				if(!(teste.getObject() instanceof ASN1Sequence)) {
					continue;
				}
				ASN1Sequence dcs = (ASN1Sequence) teste.getObject();
				if(dcs.getObjectAt(0) instanceof ASN1ObjectIdentifier && dcs.getObjectAt(1) instanceof DERTaggedObject) {
					ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) dcs.getObjectAt(0);
					DERTaggedObject dto = (DERTaggedObject) dcs.getObjectAt(1);
					String id; String valor;  
					if(dto.getObject() instanceof DEROctetString) {
						DEROctetString dts = (DEROctetString) dto.getObject();
						id = oid.getId();
						// OCTET STRING content becomes text in the platform default charset, while
						// UTF8String and PrintableString use their decoded string. Any other value
						// type skips the entry.
						valor = new String(dts.getOctets());
					}
					else if(dto.getObject() instanceof DERUTF8String || dto.getObject() instanceof DERPrintableString) {
						ASN1String dts = (ASN1String) dto.getObject();
						id = oid.getId();
						valor = dts.getString();
					}
					else {
						continue;
					}
					if(id.equals("2.16.76.1.3.2")) { // nome do responsavel
						eDadosCertificado.setNomeResp(valor);
						continue;
					}
					else if(id.equals("2.16.76.1.3.3")) { // cnpj do responsavel
						eDadosCertificado.setCnpj(valor);
						continue;
					}
					else if(id.equals("2.16.76.1.3.4") || id.equals("2.16.76.1.3.1")) { // Dados informados
						String informacoes = valor;
						// The fixed layout needs at least 46 characters: 8 for the ddMMyyyy date,
						// then 11, 11 and 15, leaving at least one character from offset 45. With
						// exactly 46 characters, offsets 8 to 18 go to setCpf and only the last
						// character goes to setOrgaoExpUfRg. A bad date is only logged, and the
						// other fields are still set.
						if(informacoes.length() >= 46) {
							try {
								eDadosCertificado.setDataNascimento(new SimpleDateFormat("ddMMyyyy").parse(informacoes.substring(0,8)));
							} catch (ParseException e) {
								log.warn("Data de nascimento invalida...");
							}
							eDadosCertificado.setCpf(informacoes.substring(8,19));
							eDadosCertificado.setPisPasep(informacoes.substring(19,30));
							eDadosCertificado.setNumeroRg(informacoes.substring(30,45));
							eDadosCertificado.setOrgaoExpUfRg(informacoes.substring(45));
						}
						else {
							log.warn(String.format("Valor do OID %s invalido: %s", id, valor));
						}
						continue;
					}
				}
			}
			
			}
			// Runs whether or not the extension exists. Both names come in the RFC 2253 string
			// form returned by X500Principal.getName().
			eDadosCertificado.setCn(cert.getSubjectX500Principal().getName());
			eDadosCertificado.setIssuerCn(cert.getIssuerX500Principal().getName());
	}
	
	// teste //
	public static void main(String[] args) throws Exception{
		Certificado cert = new Certificado(new File("J:\\checkouts\\projeto-nfe\\certs\\cert-acl_pj.cer"));
		EDadosCertificado dc = new Extrator(cert.getX509certificate()).getEDadosCertificado();
		System.out.println(dc.getCn());
		System.out.println(dc.getCnpj());
		System.out.println(dc.getCpf());
	}
	
	public EDadosCertificado getEDadosCertificado() {
		return eDadosCertificado;
	}

	public void setEDadosCertificado(EDadosCertificado eDadosCertificado) {
		this.eDadosCertificado = eDadosCertificado;
	}

}
