/*
 * Checks Extenso's Portuguese words for amounts in reais and for dates, including groups of zeros,
 * round years and irregular spellings.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ExtensoTest {

	@Test
	void escreveValoresEDatasPorExtenso() {
		// Amounts end with a trailing space, and "1,00" uses the singular "real".
		assertEquals("vinte e cinco reais e cinquenta centavos ", Extenso.escrever("25,50"));
		assertEquals("um real ", Extenso.escrever("1,00"));
		assertEquals("aos cinco dias de Março de dois mil e vinte e um", new Extenso().dataExtenso("05/03/2021"));
		assertEquals("Cidade, 05 de Março de 2021.", new Extenso().dataParcialmenteExtenso("Cidade", "05/03/2021"));
	}

	@Test
	void gruposDeZerosAnosRedondosEGrafias() {
		// The zero thousands group in 1000500 is skipped, giving "um milhão quinhentos"; whole
		// billions and trillions take "de reais".
		assertEquals("um milhão quinhentos reais ", Extenso.escrever("1000500,00"));
		assertEquals("cem bilhões de reais ", Extenso.escrever("100000000000,00"));
		assertEquals("um centavo ", Extenso.escrever("0,01"));
		assertEquals("aos cinco dias de Março de dois mil e vinte", new Extenso().dataExtenso("05/03/2020"));
		// Day 1 becomes "ao primeiro dia", and year 2000 has no trailing "e" part.
		assertEquals("ao primeiro dia de Março de dois mil", new Extenso().dataExtenso("01/03/2000"));
		assertEquals("aos dezesseis dias de Março de dois mil e dezessete", new Extenso().dataExtenso("16/03/2017"));
		assertEquals("dois trilhões de reais ", Extenso.escrever("2000000000000,00"));
		assertEquals("aos vinte e três dias de Dezembro de dois mil e vinte e três", new Extenso().dataExtenso("23/12/2023"));
		assertEquals("três reais ", Extenso.escrever("3,00"));
	}
}
