/*
 * Loads two SoftHSM2 tokens through KeyStoreRecoverImpl and checks that each key store yields its
 * own token's certificate. It then signs an event with the second token's key and verifies the
 * signature.
 */
package br.com.zenmeren.xml.sign.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.util.ca.SoftHsm;
import br.com.zenmeren.util.xml.DOMUtil;

import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/** Two SoftHSM2 tokens at once, each opened through its own slot's provider. */
class KeyStoreRecoverImplTest {

	@Test
	void abreCadaTokenPeloProviderDoSeuSlot() throws Exception {
		SoftHsm.DoisTokens tokens = new SoftHsm.DoisTokens();

		KeyStoreRecoverImpl recover = new KeyStoreRecoverImpl();
		// Each load names its alias, PIN, slot and the same library, so a mix-up would open the
		// wrong token or fail the login.
		KeyStore ksA = recover.load(new KeyStoreData("a3-a", "1111", tokens.slotA, SoftHsm.BIBLIOTECA));
		KeyStore ksB = recover.load(new KeyStoreData("a3-b", "2222", tokens.slotB, SoftHsm.BIBLIOTECA));

		assertEquals(tokens.certA, ksA.getCertificate(ksA.aliases().nextElement()));
		assertEquals(tokens.certB, ksB.getCertificate(ksB.aliases().nextElement()));

		// PrivateKeyRecoverImpl wraps the same recover instance and loads token B's key store
		// again to take its key entry.
		KeyStore.PrivateKeyEntry chaveB = new PrivateKeyRecoverImpl(recover)
				.load(new KeyStoreData("a3-b", "2222", tokens.slotB, SoftHsm.BIBLIOTECA));
		SignatureImpl signature = new SignatureImpl();
		Document doc = signature.sign(chaveB, DOMUtil.parse("<evento><infEvento Id=\"ID1\"><n>1</n></infEvento></evento>"),
				"infEvento");
		// Returns normally when the signature holds; a bad one throws.
		signature.signatureIsValid(doc, "infEvento");
		assertEquals(tokens.certB, chaveB.getCertificate());
	}
}
