package br.com.zenmeren.xml.sign.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.ca.SoftHsm;
import br.com.zenmeren.util.xml.DOMUtil;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Two SoftHSM2 tokens at once, each opened through its own slot's provider. */
class KeyStoreRecoverImplTest {

	@Test
	void abreCadaTokenPeloProviderDoSeuSlot() throws Exception {
		SoftHsm.novaPasta();
		KeyPair kpAc = CertificadosTeste.parChaves();
		KeyPair kpA = CertificadosTeste.parChaves();
		KeyPair kpB = CertificadosTeste.parChaves();
		X509Certificate certA = CertificadosTeste.usuario("EMPRESA A", "11222333000181", kpA, kpAc.getPrivate());
		X509Certificate certB = CertificadosTeste.usuario("EMPRESA B", "44555666000199", kpB, kpAc.getPrivate());
		int slotA = SoftHsm.token("empresaa", "1111");
		int slotB = SoftHsm.token("empresab", "2222");
		SoftHsm.guardar(slotA, "1111", kpA.getPrivate(), certA);
		SoftHsm.guardar(slotB, "2222", kpB.getPrivate(), certB);

		KeyStoreRecoverImpl recover = new KeyStoreRecoverImpl();
		KeyStore ksA = recover.load(new KeyStoreData("a3-a", "1111", slotA, SoftHsm.BIBLIOTECA));
		KeyStore ksB = recover.load(new KeyStoreData("a3-b", "2222", slotB, SoftHsm.BIBLIOTECA));

		assertEquals(certA, ksA.getCertificate(ksA.aliases().nextElement()));
		assertEquals(certB, ksB.getCertificate(ksB.aliases().nextElement()));

		KeyStore.PrivateKeyEntry chaveB = new PrivateKeyRecoverImpl(recover)
				.load(new KeyStoreData("a3-b", "2222", slotB, SoftHsm.BIBLIOTECA));
		SignatureImpl signature = new SignatureImpl();
		Document doc = signature.sign(chaveB, DOMUtil.parse("<evento><infEvento Id=\"ID1\"><n>1</n></infEvento></evento>"),
				"infEvento");
		signature.signatureIsValid(doc, "infEvento");
		assertEquals(certB, chaveB.getCertificate());
	}
}
