package oobj.nfe.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.util.ca.SoftHsm;

import java.security.ProviderException;

import org.junit.jupiter.api.Test;

/**
 * The program opens slot 1 with PIN "123" through the library given as argument. SoftHSM2 keeps
 * its next free, not yet initialized token in slot 1 and takes only PINs of 4 characters or more,
 * so no login can succeed there; what is checked is that slot 1 is reached through that library
 * (SoftHSM2 answers that the token in it is not initialized).
 */
class DescobreTokenTest {

	@Test
	void chegaAoSlot1PelaBibliotecaInformada() throws Exception {
		SoftHsm.novaPasta();
		SoftHsm.token("qualquer", "1234");

		ProviderException erro = assertThrows(ProviderException.class,
				() -> DescobreToken.main(new String[] { SoftHsm.BIBLIOTECA }));

		assertTrue(String.valueOf(erro.getCause()).contains("CKR_TOKEN_NOT_RECOGNIZED"), String.valueOf(erro.getCause()));
	}
}
