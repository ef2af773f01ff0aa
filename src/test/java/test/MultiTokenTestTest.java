/*
 * Runs MultiTokenTest with two SoftHSM2 slots and checks that each slot got its own PKCS11
 * provider, registered as SunPKCS11-SLOT plus the slot number and loaded from the given library.
 */
package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ca.SoftHsm;

import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

/** The program signs one document with each token given as "slot|pin|library". */
class MultiTokenTestTest {

	@Test
	void assinaComDoisTokens() throws Exception {
		SoftHsm.DoisTokens tokens = new SoftHsm.DoisTokens();

		MultiTokenTest.main(new String[] { tokens.slotA + "|1111|" + SoftHsm.BIBLIOTECA, tokens.slotB + "|2222|" + SoftHsm.BIBLIOTECA });

		for (int slot : new int[] { tokens.slotA, tokens.slotB }) {
			// getProvider returns null for a name that is not registered, so a slot without a
			// provider fails at getInfo.
			Provider provider = Security.getProvider("SunPKCS11-SLOT" + slot);
			assertTrue(provider.getInfo().contains(SoftHsm.BIBLIOTECA), provider.getInfo());
		}
	}
}
