/*
 * Checks CPF and CNPJ validation and masking in UCpfCnpj, through instances and static helpers
 * alike. Masked and bare inputs are both accepted, and changing the last check digit makes a
 * number invalid.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UCpfCnpjTest {

	@Test
	void validaEMascaraCpfECnpj() {
		UCpfCnpj cnpj = new UCpfCnpj("11.222.333/0001-81");
		assertTrue(cnpj.isValidCnpj());
		assertEquals("11.222.333/0001-81", cnpj.getWithMask());
		assertEquals("11.222.333", cnpj.getCnpjBase().getWithMask());
		assertFalse(UCpfCnpj.isValidCNPJ("11.222.333/0001-82"));

		UCpfCnpj cpf = new UCpfCnpj("52998224725");
		assertTrue(cpf.isValidCpf());
		assertEquals("529.982.247-25", cpf.toString());
		assertFalse(UCpfCnpj.isValidCpf("529.982.247-24"));
		assertEquals("529.982.247-25", UCpfCnpj.getWithMaskQuietly("52998224725"));

		// For blank input the static check gives false and parse gives null, while the constructor
		// throws IllegalArgumentException on an empty string.
		assertFalse(UCpfCnpj.isValidCNPJ(" "));
		assertNull(UCpfCnpj.parse(" "));
		assertThrows(IllegalArgumentException.class, () -> new UCpfCnpj(""));
	}
}
