/*
 * Checks lookups of states by abbreviation, numeric code and municipality code. It also covers
 * time zone offsets taken from ISO timestamps or from a state's default, and the abbreviation
 * filter. Offsets come back as a sign and four digits, with no colon.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.zenmeren.exception.MunicipioNaoEncontrado;
import br.com.zenmeren.util.filter.SiglaUFValidaFilter;

import org.junit.jupiter.api.Test;

class UFTest {

	@Test
	void buscaUfMunicipioEFusoHorario() {
		assertEquals(UF.SAO_PAULO, UF.fromSigla("SP"));
		assertEquals(UF.SAO_PAULO, UF.getUfFromCodigoOrSiglaIgnoreCase("35"));
		// The seven-digit municipality code resolves, but the same code with a leading zero is not
		// found.
		assertEquals(UF.CEARA, UF.fromCodigoMunicipio("2304400"));
		assertThrows(RuntimeException.class, () -> UF.fromCodigo(10));
		assertEquals(UF.CEARA, Municipio.fromCodigoMunicipio("2304400").getEstado());
		assertThrows(MunicipioNaoEncontrado.class, () -> Municipio.fromCodigoMunicipio("02304400"));

		assertEquals("-0300", Timezone.getTimezone("2020-10-08T07:54:53-03:00"));
		assertEquals("-0200", Timezone.getTimezoneFormatado("2020-10-08T07:54:53.456-02:00"));
		// With a null timestamp, the state's default offset is used.
		assertEquals("-0500", Timezone.getTimezone(null, UF.ACRE));
		// A timestamp with no offset gives null.
		assertNull(Timezone.getTimezoneFormatado("2020-10-08T07:54:53"));

		SiglaUFValidaFilter filtro = new SiglaUFValidaFilter();
		assertTrue(filtro.test("RS"));
		// The filter is case-sensitive, and an unknown abbreviation is rejected.
		assertFalse(filtro.test("rs"));
		assertFalse(filtro.test("EX"));
	}

	@Test
	void rondoniaERoraimaEstaoEmMenosQuatroHoras() {
		assertEquals("-0400", UF.RONDONIA.getOffSetTimeZoneFormatado());
		assertEquals("-0400", UF.RORAIMA.getOffSetTimeZoneFormatado());
	}

	@Test
	void descricoesDosEstados() {
		assertEquals("Santa Catarina", UF.SANTA_CATARINA.getDescricao());
		assertEquals("Espírito Santo", UF.ESPIRITO_SANTO.getDescricao());
	}
}
