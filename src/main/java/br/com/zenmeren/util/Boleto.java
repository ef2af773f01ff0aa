/*
 * Builds and adjusts boleto data: the 44-digit barcode, the typed line (linha digitavel) derived
 * from it, due factors and check digits. montaCodBarras assembles 43 digits and inserts a
 * modulo-11 DAC at index 4. The typed-line builders reorder barcode slices and add a modulo-10
 * digit per field. recalcularFatorVencimento and recalcularDAC patch an existing barcode. HSBC
 * (prefix "399") has its own barcode layout, its own typed-line layout and a second nosso numero
 * digit. Every method is static; check-digit arithmetic is delegated to Numero and date parsing to
 * Data.
 */
package br.com.zenmeren.util;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utilitarios para montar e recalcular codigos de barra de boleto para bancos.
 * 
 * 
 */
public class Boleto {
	
	public final static String CODIGO_BANCO_SANTANDER = "033";
	public final static String IDENTIFICADOR_BANCO_HSBC = "399";

	private static Logger log = Logger.getLogger(Boleto.class);
	
	/**
	 * The result has 44 characters only when the pieces have their expected sizes: banco3 up to 3
	 * digits, a one-character moedaOpc, and outside HSBC a 25-character digitavel25. valor must be
	 * non-null because it is unboxed.
	 */
	public static String montaCodBarras(String banco3, String moedaOpc, String ddMMyyyyVencimento, Double valor, String digitavel25) {
		StringBuilder sb = new StringBuilder();
		
		// HSBC builds its free field from slices of digitavel25 plus a Julian due date; other
		// banks take digitavel25 whole as the free field.
		if(banco3.startsWith(IDENTIFICADOR_BANCO_HSBC)) {
			String dataJuliana = null;
			try {
				Date parse = Data.parse(ddMMyyyyVencimento, "ddMMyyyy");
				String dtJuliana_D = Data.formatar(parse, "D");
				String dtJuliana_yy = Data.formatar(parse, "yy");
				// The Julian date is the day-of-year text followed by the last digit of the
				// two-digit year, left-padded to 4; for example, "123" and "25" give "1235". On a
				// parse failure dataJuliana stays null and "0000" is written later.
				dataJuliana = StringUtils.leftPad(dtJuliana_D+dtJuliana_yy.substring(1), 4, "0");
			} catch (ParseException e) {
				log.warn(e.getMessage(), e);
			}

			// Currency "9" also decides below whether the amount is encoded or replaced by ten
			// zeros.
			moedaOpc = moedaOpc != null? moedaOpc : "9";
			
			// 1-3: Banco
			sb.append(StringUtils.leftPad(banco3, 3, "0"));
			// 4-4: Moeda opcional
			sb.append(moedaOpc);
			// 5-8: Fator vencto
			sb.append(calculaFatorVencimento(ddMMyyyyVencimento));
			// 9-18: Valor
			sb.append(moedaOpc.equals("9")? Numero.formatar(Math.round(valor * 100), "0000000000") : "0000000000");
			// 19-25: 6 digitos do digitavel + fixo 7
			sb.append(StringUtils.leftPad(digitavel25.substring(16, 22)+"7", 7, "0"));
			// 26-38: 8 digitos do digitavel completados com zeros a esquerda
			sb.append(StringUtils.leftPad(digitavel25.substring(3, 11), 13, "0"));
			// 39-42: Data juliana do vencimento
			sb.append(dataJuliana != null? dataJuliana : "0000");
			// 43: Tipo de codigo de barras
			sb.append("2");
			
			// The parts add up to 3+1+4+10+7+13+4+1 = 43 digits; inserting the modulo-11 DAC at
			// index 4 makes 44.
			int dac = Numero.modulo11(sb.toString());
			// Insere o DAC na quinta posicao
			sb.insert(4, dac);
		}
		else {
			// Generic layout: bank, currency, factor, amount in cents (123.45 becomes
			// "0000012345"), then the 25-digit free field, giving the 43 digits inserirDAC
			// expects.
			sb
				.append(StringUtils.leftPad(banco3, 3, "0"))
				.append(moedaOpc != null? moedaOpc : "9")
				.append(calculaFatorVencimento(ddMMyyyyVencimento))
				.append(Numero.formatar(Math.round(valor * 100), "0000000000"))
				.append(digitavel25);
			inserirDAC(sb);
			
		}
		return sb.toString();
	}

	
	/**
	 * Due factor: the number of whole days since 07/10/1997. For example, 17/10/1997 gives "0010".
	 * After 9999 (21/02/2025) the factor restarts at 1000 (22/02/2025).
	 */
	public static String calculaFatorVencimento(String ddMMyyyyVencimento) {
		// Non-digits are stripped, so "17/10/1997" and "17101997" both work. The date is read as
		// midnight at offset -0300, the same clock getMsZeroVencimento uses.
		Date dataVenc = Data.toDate(ddMMyyyyVencimento.replaceAll("[^0-9]", "")+"000000 -0300", "ddMMyyyyHHmmss Z");
		long elapsed = dataVenc.getTime() - getMsZeroVencimento();
		long fv = Math.round(elapsed / (24d*60*60*1000));
		if (fv > 9999) {
			// Rollover trace: 10000 gives (9000 % 9000) + 1000 = 1000 and 10001 gives 1001, so the
			// factor always stays four digits.
			fv = (fv - 1000) % 9000 + 1000;
		}
		String strfv = Numero.formatarGenerico(fv, "0000");
		log.debug(String.format("Fator de venc da data '%s': %s", ddMMyyyyVencimento, strfv));
		return strfv;
	}


	/**
	 * Insere o DAC (digito verificador) no codigo de barras.
	 * @param codigoSemDAC43Posicoes
	 */
	private static void inserirDAC(StringBuilder codigoSemDAC43Posicoes) {
		// The modulo-11 digit goes at index 4, after bank and currency, pushing the factor and
		// everything after it one place right.
		codigoSemDAC43Posicoes.insert(4, calculaDac(codigoSemDAC43Posicoes.toString()));
	}


	/**
	 * Epoch milliseconds of the factor's base date at midnight, offset -0300;
	 * calculaFatorVencimento subtracts this value.
	 */
	public static long getMsZeroVencimento() {
		return Data.toDate("07101997000000 -0300", "ddMMyyyyHHmmss Z").getTime();
	}

	
	public static int calculaDac(String codigoSemDAC43Posicoes) {
		return Numero.modulo11(codigoSemDAC43Posicoes);
	}
	

	public static Long calculaSegundoDVNossoNumeroHSBC(String codigoSacado, String codigoCedente, String dtVencimentoddMMyyyy, String primeiroDVNossoNumero,
													   String tipoIdentificador) {
		// Soma sacado, cedente e vencimento (ddMMyy) e calcula o modulo 11
		// da soma, com pesos de 9 a 2 da direita para a esquerda
		Long codSacado = Long.valueOf(codigoSacado + primeiroDVNossoNumero + tipoIdentificador);
		Integer codCedente = Integer.valueOf(codigoCedente);
		// The due date may use '-' or '/' separators. It is reformatted as ddMMyy and parsed as an
		// int, so a leading zero is dropped ("050125" becomes 50125); this does not change the
		// sum.
		Integer dtVendimento = Integer.valueOf(Data.formatar(Data.asDate(dtVencimentoddMMyyyy.replace("-", "/")), "ddMMyy"));
		Long result = codSacado + codCedente + dtVendimento;

		String resultString = String.valueOf(result);
		int peso = 9;
		Long somatorio = 0l;
		// Weights run 9, 8, ..., 2 from the rightmost digit and restart at 9 instead of reaching
		// 1. For example, a sum of 12 gives 2*9 + 1*8 = 26, and 26 % 11 = 4.
		for(int posicao=resultString.length()-1; posicao>=0; posicao--) {
			String caractere = String.valueOf(resultString.charAt(posicao));
			int valorAtual = Integer.valueOf(caractere);
			somatorio += valorAtual*peso;
			peso--;
			if(peso == 1) {
				peso = 9;
			}
		}
		Long resto = somatorio % 11;
		// Remainders 0 and 10 both map to check digit 0.
		if(resto != 0 && resto != 10) {
			return resto;
		}
		return 0L;
	}

	public static String montaRepresentacaoNumericaHSBC(String codBarras) {
		// Reordena o codigo de barras na linha digitavel: tres campos com
		// DV modulo 10, o DAC, o fator de vencimento e o valor

		StringBuffer codigoBarras = new StringBuffer(codBarras);
		StringBuffer linhaDigitavel = new StringBuffer();

		// The 44 digits are reordered: bank+currency (0-4), free-field parts (19-26, 26-39),
		// Julian date (39-43), barcode type (43), DAC (4), factor (5-9), amount (9-19). This puts
		// the DAC at index 29.
		linhaDigitavel.append(codigoBarras.substring(0, 4));
		linhaDigitavel.append(codigoBarras.substring(19, 26));
		linhaDigitavel.append(codigoBarras.substring(26, 39));
		linhaDigitavel.append(codigoBarras.substring(39, 43));
		linhaDigitavel.append(codigoBarras.substring(43, 44));
		linhaDigitavel.append(codigoBarras.substring(4, 5));
		linhaDigitavel.append(codigoBarras.substring(5, 9));
		linhaDigitavel.append(codigoBarras.substring(9, 19));

		// Each of the first three fields gets a modulo-10 digit over its 9 or 10 digits; the DAC
		// and the 14-digit factor-and-amount tail get none.
		int primeiroDV = Numero.modulo10(linhaDigitavel.substring(0, 9));
		int segundoDV = Numero.modulo10(linhaDigitavel.substring(9, 19));
		int terceiroDV = Numero.modulo10(linhaDigitavel.substring(19, 29));

		StringBuffer result = new StringBuffer();

		// Output groups are 5.4+DV, 5.5+DV, 5.5+DV, the DAC, then factor and amount, separated by
		// spaces.
		result.append(linhaDigitavel.substring(0, 5)).append(".");
		result.append(linhaDigitavel.substring(5, 9)).append(primeiroDV).append(" ");

		result.append(linhaDigitavel.substring(9, 14)).append(".");
		result.append(linhaDigitavel.substring(14, 19)).append(segundoDV).append(" ");

		result.append(linhaDigitavel.substring(19, 24)).append(".");
		result.append(linhaDigitavel.substring(24, 29)).append(terceiroDV).append(" ");

		result.append(linhaDigitavel.substring(29, 30)).append(" ");

		result.append(linhaDigitavel.substring(30));

		return result.toString();
	}

	/**
	 * Turns 43 digits without DAC into the 44-digit barcode.
	 */
	public static String montaCodigoComDAC(String codigoSemDAC43Posicoes) {
		StringBuilder sb = new StringBuilder(44);
		sb.append(codigoSemDAC43Posicoes);
		inserirDAC(sb);
		return sb.toString();
	}
	
	
	public static void main(String[] args) {
		
	}

	
	

	
	/**
	 * Monta a linha digitavel a partir do codigo de barras.
	 * @param codBarras
	 * @return
	 */
	public static String montaRepresentacaoNumerica(String codBarras) {
		// Capacity 54 matches the output: fields of 11, 12 and 12 characters including dots, four
		// spaces, the DAC and 14 digits.
		StringBuilder sb = new StringBuilder(12);
		StringBuilder sbtotal = new StringBuilder(54);
	 	
		// Field 1
		sb
			.append(codBarras.substring(0, 4))
			.append(codBarras.substring(19, 22))
			.append(codBarras.substring(22, 24));
		
		// Field 1 is bank+currency (0-4) plus free-field digits 19-24. Its modulo-10 digit is
		// appended before the dot is inserted at index 5, so the dot never enters the calculation.
		int dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ");
		
		// Field 2
		sb.setLength(0);
		// Fields 2 and 3 are the next 10-digit free-field slices, 24-34 and 34-44, each with its
		// own modulo-10 digit.
		sb.append(codBarras.substring(24, 34));
		dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ");
		
		// Field 3
		sb.setLength(0);
		sb.append(codBarras.substring(34, 44));
		dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ")
			.append(codBarras.substring(4, 5))
			.append(" ");
		
		// Field 4
		sb.setLength(0);
		// Field 4 copies the factor (5-9) and amount (9-19) unchanged, after the bare DAC from
		// index 4.
		sb
			.append(codBarras.substring(5, 9))
			.append(codBarras.substring(9, 19));
		sbtotal
			.append(sb.toString());
		
		return sbtotal.toString();
	}

	public static String getNossoNumeroFromRepresentacaoNumerica(String representacaoNumerica) {
		if(StringUtils.isBlank(representacaoNumerica)) {
			return "";
		}
		
		// Masks are stripped first, so the indexes refer to a digits-only typed line of at least
		// 17 digits. Index 9, the check digit of field 1 in montaRepresentacaoNumerica's layout,
		// is skipped.
		representacaoNumerica = representacaoNumerica.replaceAll("[^0-9]", "");
		
		StringBuilder sb = new StringBuilder();
		// The result has the shape "ccc/nnnnnnnn-d": 3 carteira digits, 8 nosso numero digits and
		// the check digit.
		sb
			.append(representacaoNumerica.substring(4, 7)) // Codigo da carteira
			.append('/')
			.append(representacaoNumerica.substring(7, 9))
			.append(representacaoNumerica.substring(10, 16))
			.append('-')
			.append(representacaoNumerica.substring(16, 17)); // Digito Verificador
		return sb.toString();
	}

	public static String getCarteiraFromRepresentacaoNumerica(String representacaoNumerica) {
		if(StringUtils.isBlank(representacaoNumerica)) {
			return "";
		}
		
		// Same masking and indexes as getNossoNumeroFromRepresentacaoNumerica: the carteira is
		// digits 4-7.
		representacaoNumerica = representacaoNumerica.replaceAll("[^0-9]", "");
		
		StringBuilder sb = new StringBuilder();
		sb
			.append(representacaoNumerica.substring(4, 7));

		return sb.toString();
	}
	
	
	/**
	 * Monta a linha digitavel a partir dos dados do boleto;
	 * do codigo de barras usa apenas o DAC.
	 * @param codBarras
	 * @return
	 */
	public static String montaRepresentacaoNumerica(String banco3, String moedaOpc, String carteira3, String nossoNumero8, String agencia4, String contaCorrenteComDac, String ddMMyyyyVencimento, Double valor, String codBarras) {
		StringBuilder sb = new StringBuilder(12);
		StringBuilder sbtotal = new StringBuilder(54);
		// Field 1
		sb
			.append(banco3)
			.append(moedaOpc != null? moedaOpc : "9")
			.append(carteira3)
			.append(nossoNumero8.substring(0, 2));
		
		// Field 1 is bank, currency, carteira3 and the first 2 nosso numero digits, followed by
		// its modulo-10 digit.
		int dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ");
		
		// Field 2
		sb.setLength(0);
		// Field 2 is the last 6 nosso numero digits, a modulo-10 digit over
		// agency+account+carteira+nosso numero, and the first 3 agency digits.
		sb
			.append(nossoNumero8.substring(2))
			.append(
				Numero.modulo10(
					agencia4 +
					contaCorrenteComDac +
					carteira3 +
					nossoNumero8
				)
			)
			.append(agencia4.substring(0, 3));
		dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ");
		
		// Field 3
		sb.setLength(0);
		// Field 3 is the last agency digit, the account with its digit, and "000"; its length
		// depends on contaCorrenteComDac.
		sb
			.append(agencia4.substring(3))
			.append(contaCorrenteComDac)
			.append("000");
		dac = Numero.modulo10(sb.toString());
		sb.append(dac);
		sb.insert(5, '.');
		sbtotal
			.append(sb.toString())
			.append(" ")
			.append(codBarras.substring(4, 5))
			.append(" ");
		
		// Field 4
		sb.setLength(0);
		// codBarras supplies only the DAC at index 4. The factor and amount are recomputed from
		// the date and valor, so they must agree with that barcode.
		sb
			.append(calculaFatorVencimento(ddMMyyyyVencimento))
			.append(Numero.formatar(Math.round(valor * 100), "0000000000"));
		sbtotal
			.append(sb.toString());
		
		return sbtotal.toString();
	}


	/**
	 * Substitui o fator de vencimento de um codigo de barras e
	 * recalcula o DAC.
	 * @param codigoBarras
	 * @param ddMMyyyyVencimento
	 * @return
	 */
	public static String recalcularFatorVencimento(String codigoBarras, String ddMMyyyyVencimento) {
		// Only 44-character barcodes are patched; anything else is logged and returned unchanged.
		if(codigoBarras.length() != 44) {
			log.warn("ATENCAO: codigo de barras com formato diferente do esperado. Nao recalcularei fator de vencimento da data '"+ddMMyyyyVencimento+"': "+codigoBarras);
			return codigoBarras;
		}
		
		StringBuilder sb = new StringBuilder(codigoBarras.length());
		// Keeps bank, currency and the old DAC (0-5), replaces the factor at 5-9 and keeps the
		// rest; recalcularDAC then swaps the stale DAC.
		sb
			.append(codigoBarras.substring(0, 5))
			.append(calculaFatorVencimento(ddMMyyyyVencimento))
			.append(codigoBarras.substring(9));
		
		return recalcularDAC(sb.toString());
	}

	
	/**
	 * Recalcula o DAC (digito verificador) do codigo de barras.
	 * @param codigoComDAC44Posicoes
	 * @return
	 */
	public static String recalcularDAC(String codigoComDAC44Posicoes) {
		StringBuilder sb = new StringBuilder(44);
		sb.append(codigoComDAC44Posicoes);
		// Removing index 4 drops the old DAC and leaves the 43 digits inserirDAC expects.
		sb.delete(4, 5);
		inserirDAC(sb);
		return sb.toString();
	}
}
