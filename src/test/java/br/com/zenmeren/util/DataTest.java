/*
 * Checks Data's parsing, formatting, validation and arithmetic on dd/MM/yyyy dates, Julian day
 * numbers, and day differences across a daylight saving change.
 */
package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DataTest {

	@Test
	void formataConverteValidaESomaDatas() throws Exception {
		Date d = Data.parse("31/01/2020", Data.DATA_PADRAO);
		assertEquals("2020-01-31", Data.formatar(d, "yyyy-MM-dd"));
		assertEquals(d, Data.asDate("31/01/2020"));
		assertThrows(ParseException.class, () -> Data.parse("xx", Data.DATA_PADRAO));
		// Validation needs slashes and a real calendar day: 29/02 is valid in 2020, 31/04 never
		// is, and 1900 is not a leap year because it is divisible by 100 but not by 400.
		assertTrue(Data.Ok("29/02/2020"));
		assertFalse(Data.Ok("29-02-2019"));
		assertFalse(Data.Ok("31/04/2020"));
		assertFalse(Data.Ok("29/02/1900"));
		assertFalse(Data.Ok("00/01/2020"));
		// Day zero gives null instead of a rolled-over date.
		assertNull(Data.toDate("0", "1", "2020"));
		// Adding one month to 31/01/2020 clamps to the last day of February, the 29th in that leap
		// year.
		assertEquals("29/02/2020", Data.formatar(Data.Adicionar(d, 1, "M"), Data.DATA_PADRAO));
		assertEquals("01/02/2020", Data.formatar(Data.Adicionar(d, 1, "D"), Data.DATA_PADRAO));
		assertEquals("31/01/2021", Data.formatar(Data.Adicionar(d, 1, "A"), Data.DATA_PADRAO));
		// January has 31 days and February 2020 has 29, so 01/01 to 01/03 is 60 days; the absolute
		// version ignores argument order.
		assertEquals(60, Data.calculaDiferencaAbsolutaEntreDatas("01032020", "01012020"));
		assertEquals(3, Data.calculaDiferencaEntreDatasEmMeses(Data.asDate("01/11/2019"), Data.asDate("01/02/2020")));
	}

	@Test
	void diaJuliano() {
		// 2451545 is the Julian day number of 1 January 2000, and 2299161 that of 15 October 1582,
		// the first day of the Gregorian calendar.
		assertEquals(2451545L, Data.converteDataDiaJuliano(Data.asDate("01/01/2000")));
		assertEquals(2299161L, Data.converteDataDiaJuliano(Data.asDate("15/10/1582")));
	}

	@Test
	void diferencaEmDiasAtravesDoHorarioDeVerao() {
		TimeZone padrao = TimeZone.getDefault();
		// The default zone is global to the JVM, so it is restored in finally; in this zone a
		// clock change falls between 1 and 10 November 2018, making one of those days 23 hours
		// long, and all three methods must still count 9 days.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
		try {
			assertEquals(9, Data.calculaDiferencaEntreDatas("01112018", "10112018"));
			assertEquals(9, Data.calculaDiferencaAbsolutaEntreDatas("10112018", "01112018"));
			assertEquals(9, Data.calculaDiasDiferencaEntreDatas(new GregorianCalendar(2018, Calendar.NOVEMBER, 1).getTime(),
				new GregorianCalendar(2018, Calendar.NOVEMBER, 10).getTime()));
		} finally {
			TimeZone.setDefault(padrao);
		}
	}
}
