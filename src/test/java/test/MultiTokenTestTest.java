package test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ca.CertificadosTeste;
import br.com.zenmeren.util.ca.SoftHsm;

import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;

import org.junit.jupiter.api.Test;

/** The program signs one document with each token given as "slot|pin|library". */
class MultiTokenTestTest {

	@Test
	void assinaComDoisTokens() throws Exception {
		SoftHsm.novaPasta();
		KeyPair kpAc = CertificadosTeste.parChaves();
		KeyPair kpA = CertificadosTeste.parChaves();
		KeyPair kpB = CertificadosTeste.parChaves();
		int slotA = SoftHsm.token("empresaa", "1111");
		int slotB = SoftHsm.token("empresab", "2222");
		SoftHsm.guardar(slotA, "1111", kpA.getPrivate(),
				CertificadosTeste.usuario("EMPRESA A", "11222333000181", kpA, kpAc.getPrivate()));
		SoftHsm.guardar(slotB, "2222", kpB.getPrivate(),
				CertificadosTeste.usuario("EMPRESA B", "44555666000199", kpB, kpAc.getPrivate()));

		MultiTokenTest.main(new String[] { slotA + "|1111|" + SoftHsm.BIBLIOTECA, slotB + "|2222|" + SoftHsm.BIBLIOTECA });

		for (int slot : new int[] { slotA, slotB }) {
			Provider provider = Security.getProvider("SunPKCS11-SLOT" + slot);
			assertTrue(provider.getInfo().contains(SoftHsm.BIBLIOTECA), provider.getInfo());
		}
	}
}
