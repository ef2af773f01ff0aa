/*
 * Spells out dates and money amounts in Portuguese words. dataExtenso and dataParcialmenteExtenso
 * take a string laid out as dd/MM/yyyy and index fixed word arrays by the digits at fixed
 * positions. escrever splits an amount string into cents and an integer part and walks the integer
 * part from its most significant group down. For each group it asks CalculaCentena, CalculaDezena
 * or CalculaUnidade for words that each start with a space. It then hands the joined text to
 * ConcatenaE, which tokenizes it and inserts "e" and "de" between the words.
 */
package br.com.zenmeren.util;

import java.util.StringTokenizer;

public class Extenso {

	/**
	 * Set only by escrever on empty input; because the fields are static, the last error is shared
	 * by every caller and thread.
	 */
	private static String erroMensagem = "";
	private static int erroCodigo = 0;

	public Extenso() {
		super();
	}

	/**
	 * Reads the day at positions 0-1, the month at 3-4 and the year digits at 6, 8 and 9.
	 * Positions 2, 5 and 7 are never read, so separators are not checked, and anoAuxMilhar
	 * supplies the thousands and hundreds words together. A non-digit, or a value past an array's
	 * end such as month 13 or a thousands digit above 2, throws.
	 */
	public String dataExtenso(String data) {
		String[] diaAux = { "zero", "um", "dois", "três", "quatro", "cinco",
				"seis", "sete", "oito", "nove", "dez", "onze", "doze", "treze",
				"quatorze", "quinze", "dezesseis", "dezessete", "dezoito",
				"dezenove", "vinte", "vinte e um", "vinte e dois",
				"vinte e três", "vinte e quatro", "vinte e cinco",
				"vinte e seis", "vinte e sete", "vinte e oito",
				"vinte e nove", "trinta", "trinta e um" };
		String mesAux[] = { "zero", "Janeiro", "Fevereiro", "Março", "Abril",
				"Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro",
				"Novembro", "Dezembro" };
		int dataDia = Integer.parseInt(data.substring(0, 2));
		int dataMes = Integer.parseInt(data.substring(3, 5));
		int dataAnoMilhar = Integer.parseInt(data.substring(6, 7));
		int dataAnoDezena = Integer.parseInt(data.substring(8, 9));
		int dataAnoUnidade = Integer.parseInt(data.substring(9, 10));
		String[] anoAuxMilhar = { "zero", "um mil e novecentos", "dois mil" };
		String[] anoAuxDezena = { "zero", "dez", "vinte", "trinta", "quarenta",
				"cinquenta", "sessenta", "setenta", "oitenta", "noventa" };
		String dataExt;
		// Builds the words for the year's last two digits. Digits 11-19 take the teen word from
		// diaAux, exactly 10 takes "dez", 20-99 join tens and units with " e ", and 01-09 take the
		// unit alone. For example, digits 1 and 4 give finalAno 14 and "quatorze", and digits 2
		// and 5 give "vinte e cinco".
		if (dataAnoDezena == 1 && dataAnoUnidade != 0) {
			int finalAno = Integer.parseInt(String.valueOf(dataAnoDezena)
					+ String.valueOf(dataAnoUnidade));
			dataExt = diaAux[finalAno];
		} else if (dataAnoDezena == 1 && dataAnoUnidade == 0) {
			dataExt = anoAuxDezena[dataAnoDezena];
		} else if (dataAnoDezena > 0) {
			dataExt = anoAuxDezena[dataAnoDezena]
					+ (dataAnoUnidade == 0 ? "" : " e " + diaAux[dataAnoUnidade]);
		} else
			dataExt = diaAux[dataAnoUnidade];

		// When both of the last digits are zero, no " e " part is added, so a thousands digit of 2
		// with zeros yields just "dois mil".
		String ano = anoAuxMilhar[dataAnoMilhar] + (dataAnoDezena + dataAnoUnidade == 0 ? "" : " e " + dataExt);
		// Day 1 takes the ordinal phrase "ao primeiro dia de"; day 5 gives "aos cinco dias de".
		// Both are followed by the month and year words.
		if (diaAux[dataDia].equals("um"))
			dataExt = "ao primeiro dia de " + mesAux[dataMes] + " de " + ano;
		else
			dataExt = "aos " + diaAux[dataDia] + " dias de " + mesAux[dataMes] + " de " + ano;
		return dataExt;
	}

	/**
	 * Keeps the day and year digits as given and spells only the month, giving "<cidade>, dd de
	 * Março de yyyy." for month digits 03; month 00 yields "zero".
	 */
	public String dataParcialmenteExtenso(String cidade, String data) {
		String mesAux[] = { "zero", "Janeiro", "Fevereiro", "Março", "Abril",
				"Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro",
				"Novembro", "Dezembro" };
		String dataDia = data.substring(0, 2);
		int dataMes = Integer.parseInt(data.substring(3, 5));
		String dataAno = data.substring(6, 10);
		String dataExt = cidade + ", " + dataDia + " de " + mesAux[dataMes]
				+ " de " + dataAno + ".";
		return dataExt;

	}

	/**
	 * Expects the cents as the last two characters and, when the value is longer than two
	 * characters, one separator before them, because the integer part is cut at length minus 3.
	 * For example, "1234,56" gives cents "56" and integer part "1234". The range blocks below
	 * cover integer parts of 1 to 15 digits.
	 */
	public static final String escrever(String Valor) {
		int vTamanho;
		int Decrementa = 0;
		String moeda = new String();
		String centavos = new String();
		String extenso = new String();
		String res = new String();

		// Singular only for a four-character value starting with 1, which means an integer part of
		// exactly "1" as in "1,00"; the cents are not looked at.
		if ((Valor.length() == 4) && (Integer.parseInt(Valor.substring(0, 1)) == 1))
			moeda = " real";
		else
			moeda = " reais";

		switch (Valor.length()) {
			// Empty input records the error in the static fields and returns an empty string
			// instead of throwing.
			case 0:
				erroCodigo = 1;
				erroMensagem = "Número Inválido";
				return "";
			// One or two characters are read as cents only; a single digit is zero-padded, so "5"
			// reads as "05".
			case 1:
				centavos = Extenso.CalculaCentavos("0" + Valor);
				break;
			case 2:
				centavos = Extenso.CalculaCentavos(Valor);
				break;
			default:
				centavos = Extenso.CalculaCentavos(Valor.substring(
						Valor.length() - 2, Valor.length()));
				Valor = Valor.substring(0, Valor.length() - 3);
				// An integer part of "0" skips the loop, so "0,50" produces only the cents words.
				if (!Valor.equals("0"))
					for (vTamanho = Valor.length(); vTamanho != 0; vTamanho -= Decrementa) {
						if ((vTamanho > 12) && (vTamanho < 16)) {
							// A lone leading 1 takes the singular scale word; the same test is
							// repeated for bilhão, milhão and mil at lengths 10, 7 and 4. The
							// uneven spaces in these literals do not matter, because ConcatenaE
							// splits on whitespace.
							if ((vTamanho == 13)
									&& (Integer.parseInt(Valor.substring(0, 1)) == 1)) {
								extenso = "um trilhão ";
								Decrementa = 1;
							} else {
								switch (vTamanho) {
									case 13:
										Decrementa = 1;
										extenso = Extenso.CalculaUnidade(Valor
												.substring(0, 1))
												+ " trilhões";
										break;
									case 14:
										Decrementa = 2;
										extenso = Extenso.CalculaDezena(Valor
												.substring(0, 2))
												+ " trilhões";
										break;
									case 15:
										Decrementa = 3;
										if (Integer.parseInt(Valor.substring(0, 3)) == 0) {
											extenso = Extenso
													.CalculaCentena(Valor
															.substring(0, 3));
										} else
											extenso = Extenso.CalculaCentena(
													Valor.substring(0, 3))
													+ " trilhões";
										break;
								}
							}
							// Dropping the consumed digits keeps Valor's length equal to the next
							// vTamanho, since the loop subtracts the same Decrementa.
							Valor = Valor.substring(Decrementa, Valor.length());
						}
						if ((vTamanho > 9) && (vTamanho < 13)) {
							if ((vTamanho == 10)
									&& (Integer.parseInt(Valor.substring(0, 1)) == 1)) {
								extenso = extenso + "um bilhão ";
								Decrementa = 1;
							} else {
								switch (vTamanho) {
									case 10:
										Decrementa = 1;
										extenso = extenso
												+ Extenso.CalculaUnidade(Valor
														.substring(0, 1))
												+ " bilhões";
										break;
									case 11:
										Decrementa = 2;
										extenso = extenso
												+ Extenso.CalculaDezena(Valor
														.substring(0, 2))
												+ " bilhões";
										break;
									case 12:
										Decrementa = 3;
										if (Integer.parseInt(Valor.substring(0, 3)) == 0) {
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3));
										} else
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3))
													+ " bilhões";
										break;
								}
							}
							Valor = Valor.substring(Decrementa, Valor.length());
						}
						if ((vTamanho > 6) && (vTamanho < 10)) {
							if ((vTamanho == 7)
									&& (Integer.parseInt(Valor.substring(0, 1)) == 1)) {
								extenso = extenso + " um milhão";
								Decrementa = 1;
							} else {
								switch (vTamanho) {
									case 7:
										Decrementa = 1;
										extenso = extenso
												+ Extenso.CalculaUnidade(Valor
														.substring(0, 1))
												+ " milhões";
										break;
									case 8:
										Decrementa = 2;
										extenso = extenso
												+ Extenso.CalculaDezena(Valor
														.substring(0, 2))
												+ " milhões";
										break;
									case 9:
										Decrementa = 3;
										if (Integer.parseInt(Valor.substring(0, 3)) == 0) {
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3));
										} else
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3))
													+ " milhões";
										break;
								}
							}
							Valor = Valor.substring(Decrementa, Valor.length());
						}
						if ((vTamanho > 3) && (vTamanho < 7)) {
							if ((vTamanho == 4)
									&& (Integer.parseInt(Valor.substring(0, 1)) == 1)) {
								extenso = extenso + " um mil";
								Decrementa = 1;
							} else {
								switch (vTamanho) {
									case 4:
										Decrementa = 1;
										extenso = extenso
												+ Extenso.CalculaUnidade(Valor
														.substring(0, 1))
												+ " mil";
										break;
									case 5:
										Decrementa = 2;
										extenso = extenso
												+ Extenso.CalculaDezena(Valor
														.substring(0, 2))
												+ " mil";
										break;
									case 6:
										Decrementa = 3;
										// A group of three zeros omits the scale word.
										if (Integer.parseInt(Valor.substring(0, 3)) == 0) {
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3));
										} else
											extenso = extenso
													+ Extenso
															.CalculaCentena(Valor
																	.substring(
																			0,
																			3))
													+ " mil";
										break;
								}
							}
							Valor = Valor.substring(Decrementa, Valor.length());
						}
						// Only the lowest group appends the currency word, so it appears once,
						// after the last integer digits. A "000" group still adds it: "1000,00"
						// builds " um mil reais".
						if (vTamanho < 4) {
							switch (vTamanho) {
								case 1:
									Decrementa = 1;
									extenso = extenso
											+ Extenso.CalculaUnidade(Valor
													.substring(0, 1)) + moeda;
									break;
								case 2:
									Decrementa = 2;
									extenso = extenso
											+ Extenso.CalculaDezena(Valor
													.substring(0, 2)) + moeda;
									break;
								case 3:
									Decrementa = 3;
									extenso = extenso
											+ Extenso.CalculaCentena(Valor
													.substring(0, 3)) + moeda;
									break;
							}
							Valor = Valor.substring(Decrementa, Valor.length());
						}
					}
				break;
		}

		res = extenso + centavos;
		return Extenso.ConcatenaE(res);
	}

	/**
	 * Returns the hundreds word followed by CalculaDezena of the last two digits. A leading 0
	 * delegates to CalculaDezena alone, and exactly "100" gives "cem" rather than "cento". For
	 * example, "234" gives " duzentos trinta quatro" and "000" gives an empty string.
	 */
	private static final String CalculaCentena(String Valor) {
		String centena = new String();

		if (Integer.parseInt(Valor.substring(0, 1)) == 0)
			centena = Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 1) {
			if ((Integer.parseInt(Valor.substring(1, 2)) == 0)
					&& (Integer.parseInt(Valor.substring(2, 3)) == 0))
				centena = " cem";

			else
				centena = " cento" + Extenso.CalculaDezena(Valor.substring(1, 3));
		}

		if (Integer.parseInt(Valor.substring(0, 1)) == 2)
			centena = " duzentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 3)
			centena = " trezentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 4)
			centena = " quatrocentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 5)
			centena = " quinhentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 6)
			centena = " seiscentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 7)
			centena = " setecentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 8)
			centena = " oitocentos" + Extenso.CalculaDezena(Valor.substring(1, 3));

		if (Integer.parseInt(Valor.substring(0, 1)) == 9)
			centena = " novecentos" + Extenso.CalculaDezena(Valor.substring(1, 3));
		return centena;
	}

	/**
	 * Takes two digit characters. 0x falls through to CalculaUnidade, 1x maps to fixed teen words,
	 * and 2x-9x put the tens word before the unit. For example, "56" gives " cinquenta seis" and
	 * "30" gives " trinta".
	 */
	private static final String CalculaDezena(String Valor) {
		String dezena = new String();

		if (Integer.parseInt(Valor.substring(0, 1)) == 0)
			dezena = Extenso.CalculaUnidade(Valor.substring(1, 2));

		if (Integer.parseInt(Valor.substring(0, 1)) == 1) {
			dezena = " dez";

			if (Integer.parseInt(Valor.substring(1, 2)) == 1)
				dezena = " onze";
			if (Integer.parseInt(Valor.substring(1, 2)) == 2)
				dezena = " doze";
			if (Integer.parseInt(Valor.substring(1, 2)) == 3)
				dezena = " treze";
			if (Integer.parseInt(Valor.substring(1, 2)) == 4)
				dezena = " quatorze";
			if (Integer.parseInt(Valor.substring(1, 2)) == 5)
				dezena = " quinze";
			if (Integer.parseInt(Valor.substring(1, 2)) == 6)
				dezena = " dezesseis";
			if (Integer.parseInt(Valor.substring(1, 2)) == 7)
				dezena = " dezessete";
			if (Integer.parseInt(Valor.substring(1, 2)) == 8)
				dezena = " dezoito";
			if (Integer.parseInt(Valor.substring(1, 2)) == 9)
				dezena = " dezenove";
		}

		if (Integer.parseInt(Valor.substring(0, 1)) == 2)
			dezena = " vinte" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 3)
			dezena = " trinta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 4)
			dezena = " quarenta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 5)
			dezena = " cinquenta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 6)
			dezena = " sessenta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 7)
			dezena = " setenta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 8)
			dezena = " oitenta" + Extenso.CalculaUnidade(Valor.substring(1, 2));
		if (Integer.parseInt(Valor.substring(0, 1)) == 9)
			dezena = " noventa" + Extenso.CalculaUnidade(Valor.substring(1, 2));

		return dezena;
	}

	/**
	 * Parses the whole string, so it expects a single digit; 0 yields an empty string, which lets
	 * callers pass zero units without checking.
	 */
	private static final String CalculaUnidade(String Valor) {
		String unidade = new String();
		if (Integer.parseInt(Valor) == 0)
			unidade = "";
		if (Integer.parseInt(Valor) == 1)
			unidade = " um";
		if (Integer.parseInt(Valor) == 2)
			unidade = " dois";
		if (Integer.parseInt(Valor) == 3)
			unidade = " três";
		if (Integer.parseInt(Valor) == 4)
			unidade = " quatro";
		if (Integer.parseInt(Valor) == 5)
			unidade = " cinco";
		if (Integer.parseInt(Valor) == 6)
			unidade = " seis";
		if (Integer.parseInt(Valor) == 7)
			unidade = " sete";
		if (Integer.parseInt(Valor) == 8)
			unidade = " oito";
		if (Integer.parseInt(Valor) == 9)
			unidade = " nove";
		return unidade;
	}

	/**
	 * Two zero digits yield no text. Otherwise CalculaDezena spells the pair, and only "01" takes
	 * the singular " um centavo".
	 */
	private static final String CalculaCentavos(String Valor) {
		String centavos = new String();

		if ((Integer.parseInt(Valor.substring(0, 1)) == 0)
				&& (Integer.parseInt(Valor.substring(1, 2)) == 0))
			centavos = "";
		else
			centavos = Extenso.CalculaDezena(Valor) + (Valor.equals("01") ? " centavo" : " centavos");

		return centavos;
	}

	/**
	 * Rebuilds the text token by token, keeping the previous token in Ant. Each plain number word
	 * is followed by " e ", and a scale, currency or cents word first cuts that trailing " e ".
	 * For example, "um mil duzentos trinta quatro reais cinquenta seis centavos" becomes "um mil
	 * duzentos e trinta e quatro reais e cinquenta e seis centavos ", ending with a space.
	 */
	private static final String ConcatenaE(String Extenso1) {
		String Aux = new String();
		String Ant = new String();
		String Res = new String();

		StringTokenizer st = new StringTokenizer(Extenso1);

		while (st.hasMoreTokens()) {
			Ant = Aux.trim();
			Aux = st.nextToken();

			if ((Aux.trim().equals("trilhão")) || (Aux.trim().equals("trilhões")) ||
					(Aux.trim().equals("bilhão")) || (Aux.trim().equals("bilhões")) ||
					(Aux.trim().equals("milhão")) || (Aux.trim().equals("milhões")) ||
					(Aux.trim().equals("mil")) || (Aux.trim().equals("reais")) ||
					(Aux.trim().equals("real")) || (Aux.trim().equals("centavos")) || (Aux.trim().equals("centavo"))) {
				// After milhão, bilhão or trilhão, the currency takes "de", as in "um milhão de
				// reais"; those scale words leave Res ending in one space, so only that space is
				// dropped.
				if (((Ant.trim().equals("trilhão")) || (Ant.trim().equals("trilhões")) ||
						(Ant.trim().equals("bilhão")) || (Ant.trim().equals("bilhões")) ||
						(Ant.trim().equals("milhão")) || (Ant.trim().equals("milhões"))) &&
						((Aux.trim().equals("reais")) || Aux.trim().equals("real")))
					Res = Res.substring(0, Res.length() - 1) + " de " + Aux + " ";
				else if (Ant.trim().equals("mil") && ((Aux.trim().equals("reais"))
						|| Aux.trim().equals("real")))
					Res = Res.substring(0, Res.length() - 1) + " " + Aux + " ";
				else
					Res = Res.substring(0, Res.length() - 2) + Aux + " ";
			} else if (((Ant.trim().equals("reais")) || (Ant.trim().equals("real")))
					&& !Aux.trim().equals(""))
				Res = Res + "e " + Aux + " e ";
			else
				Res = Res + Aux + " e ";
		}
		return Res;
	}

}
