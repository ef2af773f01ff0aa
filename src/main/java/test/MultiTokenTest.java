/*
 * Command-line check that signs one small NFe document with several PKCS#11 tokens. Each argument
 * reads slot|pin or slot|pin|dll; a first loop registers every token with the shared PKCS11Manager
 * wrapper, then a second loop builds an AssinaturaXML per token and signs the same parsed
 * document, logging the installed providers.
 */
package test;

import br.com.zenmeren.util.AssinaturaXML;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.ca.PKCS11Manager;
import br.com.zenmeren.util.ca.PKCS11Wrapper;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MultiTokenTest {
	private static Logger log = Logger.getLogger("br.com.zenmeren.util.MultiTokenTest");

	public static void main(String[] args) throws SAXException, GeneralSecurityException, IOException, XMLSecurityException {
		// With no arguments there is no token to use, so it exits with status 1.
		if(args == null || args.length == 0) {
			System.out.println("Uso incorreto. Informe os dados do token na linha de comando");
			System.exit(1);
		} else {
			String xml = "<NFe><infNFe Id=\"NFe12345678901123456789011234567890112345678901\"><ide></ide></infNFe></NFe>";
			Document doc = DOMUtil.parse(xml);
			ArrayList<AssinaturaXML> asses = new ArrayList<AssinaturaXML>();
			AssinaturaXML ass = null;
			Provider[] provs;
			int j = 1;
			// registra os tokens
			DadosCertCliente dc;
			String split[];
			for(int i = 0; i < args.length; i++) {
				log.debug("### Novo token");
				dc = new DadosCertCliente();
				dc.setKeystoreType("PKCS11");
				// The pipe is escaped because split takes a regex; for 1|1234|x.dll this gives
				// slot 1, pin 1234 and library x.dll.
				split = args[i].split("\\|");
				// A non-numeric slot throws NumberFormatException, and an argument without a pipe
				// fails on split[1] with ArrayIndexOutOfBoundsException.
				dc.setKeySlot(Integer.parseInt(split[0]));
				log.debug("Slot: " + dc.getKeySlot());
				dc.setKeystorePass(split[1]);
				// Only a mask is logged, keeping the pin out of the log.
				log.debug("Pin: ***");
				if(split.length > 2) {
					dc.setKeystoreDll(split[2]);
					log.debug("DLL: " + dc.getKeystoreDll());
				}
				PKCS11Wrapper.PKCS11Params param = new PKCS11Wrapper.PKCS11Params();
				param.setSlot(Integer.parseInt(split[0]));
				param.setPin(split[1]);
				// Without a third field the dll is whatever DadosCertCliente holds by default.
				param.setDll(dc.getKeystoreDll());
				PKCS11Manager.getInstance().getWrapper().add(param);
			}
			// assina com cada um
			for(int i = 0; i < args.length; i++) {
				dc = new DadosCertCliente();
				dc.setKeystoreType("PKCS11");
				split = args[i].split("\\|");
				dc.setKeySlot(Integer.parseInt(split[0]));
				log.debug("Slot: " + dc.getKeySlot());
				dc.setKeystorePass(split[1]);
				log.debug("Pin: ***");
				if(split.length > 2) {
					dc.setKeystoreDll(split[2]);
					log.debug("DLL: " + dc.getKeystoreDll());
				}
				ass = new AssinaturaXML(null, dc);
				asses.add(ass);
				log.debug("Providers:");
				provs = Security.getProviders();
				for(Provider prov : provs) {
					log.debug(prov.getName());
					log.debug(prov.getInfo());
				}
				log.debug("---");
				// j counts signatures from 1 and is advanced after being logged.
				log.debug("Assinando com ass " + (j++));
				ass.setDocument(doc);
				ass.assinar("NFe", "infNFe", true);
				log.debug("ASSINATURA OK");
			}
		}
	}

}
