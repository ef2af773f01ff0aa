package br.com.zenmeren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * Classe que contem funcoes uteis para se trabalhar com data.
 */
public class Data
{
	
	public static final String DATA_PADRAO = "dd/MM/yyyy";

	/**
	 * 24 horas * 60 minutos * 60 segundos * 1000 milissegundos.
	 */
	private static final long DAY = 24l * 60l * 60l * 1000l;
	
	/**
	 * The pool is keyed by pattern. SimpleDateFormat is not thread-safe, so each caller borrows
	 * its own instance. There are up to 10000 per pattern; when all are out, borrowers block for
	 * up to 10000 ms and then fail.
	 */
	private static final int TAMANHO_POOL = 10000;
	private static final int MAX_POOL_WAIT = 10000;
	private static GenericKeyedObjectPool sdfPool = new GenericKeyedObjectPool(
			new BaseKeyedPoolableObjectFactory()
			{
				@Override
				public Object makeObject(Object dateFormat) throws Exception
				{
					return new SimpleDateFormat((String) dateFormat);
				}
			});
	

	private static final Logger log = Logger.getLogger(Data.class);
	
	static {
		sdfPool.setMaxActive(TAMANHO_POOL);
		sdfPool.setMaxIdle(TAMANHO_POOL);
		sdfPool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
		sdfPool.setMaxWait(MAX_POOL_WAIT);
	}
	
	/**
	 * Obtem do pool um SimpleDateFormat para o padrao informado.
	 * Deve ser devolvido com returnSimpleDateFormat apos o uso.
	 * @return o formatador para o padrao.
	 */
	private static SimpleDateFormat borrowSimpleDateFormat(String padrao)
	{
		SimpleDateFormat sdf = null;
		try
		{
			// Any pool failure, including a wait that times out, is logged and ends in the
			// RuntimeException below; null is never returned.
			sdf = (SimpleDateFormat) sdfPool.borrowObject(padrao);
			return sdf;
		}
		catch (Exception e)
		{
			log.error("Erron inesperado: " + e.getMessage(), e);
			if (sdf != null)
			{
				try
				{
					sdfPool.returnObject(padrao, sdf);
				}
				catch (Exception e1)
				{
					log.error("Erron inesperado: " + e1.getMessage(), e1);
				}
			}
		}
		throw new RuntimeException("Erro inesperado: " +
			"nao consegui obter um DocumentBuilder do pool de parsers");
	}
	
	
	/**
	 * Retornar um parser para o pool assim que terminar de utilizar.
	 * Qualquer excecao durante o retorno sera ignorada.
	 */
	private static void returnSimpleDateFormat(String padrao,
			SimpleDateFormat sdf)
	{
		// Null means the borrow failed, so there is nothing to give back.
		if (sdf != null)
		{
			try
			{
				sdfPool.returnObject(padrao, sdf);
			}
			catch (Exception e)
			{
				log.error("Erron inesperado: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Retorna uma String formatada a partir da data, com o padrao
	 * informado.
	 * @param data
	 */
	public static String formatar(Date data, String padrao)
	{
		// A null date formats as an empty string instead of failing.
		if (data == null)
			return "";
		SimpleDateFormat sdf = null;
		try
		{
			sdf = borrowSimpleDateFormat(padrao);
			return sdf.format(data);
		}
		finally
		{
			returnSimpleDateFormat(padrao, sdf);
		}
	}
	
	
	/**
	 * Retorna uma data a partir da String, com o padrao informado.
	 * @param data
	 */
	public static Date toDate(String data, String padrao)
	{
		SimpleDateFormat sdf = null;
		try
		{
			sdf = borrowSimpleDateFormat(padrao);
			// The pooled formatter keeps SimpleDateFormat's default lenient parsing, so
			// "32/01/2020" rolls over to 01/02/2020 instead of failing.
			return sdf.parse(data);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			returnSimpleDateFormat(padrao, sdf);
		}
	}
	
	/**
	 * Como toDate, mas lança a ParseException ao chamador.
	 */
	public static Date parse(String data, String padrao) throws ParseException
	{
		SimpleDateFormat sdf = null;
		try
		{
			sdf = borrowSimpleDateFormat(padrao);
			return sdf.parse(data);
		}
		finally
		{
			returnSimpleDateFormat(padrao, sdf);
		}
	}
	
	/**
	 * Retorna uma data a partir da String no padrao 'DATA_PADRAO'.
	 */
	public static Date asDate(String data)
	{
		return toDate(data, DATA_PADRAO);
	}
	
	/**
	 * Retorna uma data a partir do dia, mes e ano, ou null se a data for
	 * invalida.
	 * O pattern usado esta associado com a constante 'DATA_PADRAO'
	 */
	public static Date toDate(String dia, String mes, String ano)
	{
		// Invalid parts give null rather than an exception.
		if (!Ok(dia, mes, ano))
			return null;
		// The parts are zero-padded to match DATA_PADRAO: "5", "3", "2020" becomes "05/03/2020".
		String data = Numero.formatar(Integer.parseInt(dia), "00") + "/"
			+ Numero.formatar(Integer.parseInt(mes), "00") + "/" +
			Numero.formatar(Integer.parseInt(ano), "0000");
		return toDate(data, DATA_PADRAO);
	}
	
	
	/**
	 * Retorna a data sem as horas.
	 * O pattern usado esta associado com a constante 'DATA_PADRAO'
	 * @param data
	 */
	public static Date retirarHoras(Date data)
	{
		SimpleDateFormat sdf = null;
		try
		{
			sdf = borrowSimpleDateFormat(DATA_PADRAO);
			// The round trip through dd/MM/yyyy drops the time, giving midnight in the default
			// time zone.
			return sdf.parse(sdf.format(data));
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			returnSimpleDateFormat(DATA_PADRAO, sdf);
		}
	}
	
	public static String converter(String data, String formatoOrigem,
				String formatoDestino)
	{
		// Parse failures against formatoOrigem surface as RuntimeException.
		return formatar(toDate(data, formatoOrigem), formatoDestino);
	}
	
	/**
	 * Verifica se a data informada eh valida.
	 * @param dia informado.
	 * @param mes informado.
	 * @param ano informado.
	 * @return verdadeiro se a data informada eh valida ou falso em 
	 * caso contrario.
	 */
	public static boolean Ok(String xdia, String xmes, String xano)
	{
		int dia = 0;
		int mes = 0;
		int ano = 0;
		boolean bissexto;
		boolean resp = false;
		try
		{
			// Any part that is non-numeric, null or empty makes the date invalid.
			dia = Integer.valueOf(xdia).intValue();
			mes = Integer.valueOf(xmes).intValue();
			ano = Integer.valueOf(xano).intValue();
		}
		catch (Exception e)
		{
			return false;
		}
		bissexto = (ano % 4 == 0 && ano % 100 != 0) || ano % 400 == 0;
		// Only years from 1 to 2100 are accepted.
		if (ano <= 0 || ano > 2100)
			return resp;
		if (dia < 1 || mes < 1 || mes > 12)
			return resp;
		switch (mes)
		{
		case 2:
			if (bissexto && (mes == 2) && (dia > 29)
			|| !bissexto && (mes == 2) && (dia > 28))
				break;
			resp = true;
			break;
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			if (dia > 31)
				break;
			resp = true;
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			if (dia > 30)
				break;
			resp = true;
			break;
		}
		return resp;
	}
	
	/**
	 * Verifica se a data informada eh valida.
	 * @param Data1 a data informada, separada por '/' ou '-'.
	 * @return verdadeiro se a data informada eh valida ou falso em
	 * caso contrario.
	 */
	public static boolean Ok(String Data1)
	{
		String dia = "";
		String mes = "";
		String ano = "";
		String car = "";
		int pos = 0;
		int posant = 0;
		car = "/";
		// The substring arithmetic treats positions as 1-based, with 0 meaning not found. For
		// "05/03/2020" the separators sit at 3 and 6, giving "05", "03" and "2020". Whichever
		// separator is found first, '/' or '-', is used for both.
		pos = Texto.posicaoString(Data1, car, 1, true);
		if (pos == 0)
		{
			car = "-";
			pos = Texto.posicaoString(Data1, car, 1, true);
		}
		if (pos == 0)
			return false;
		pos = Texto.posicaoString(Data1, car, 1, true);
		if (pos == 0)
			return false;
		dia = Data1.substring(0, pos - 1);
		posant = pos;
		pos = Texto.posicaoString(Data1, car, pos + 1, true);
		if (pos == 0)
			return false;
		mes = Data1.substring(posant, pos - 1);
		// A separator in the last position leaves no year, so the date is invalid.
		if (pos < Data1.length())
		{
			ano = Data1.substring(pos);
			return Ok(dia, mes, ano);
		}
		else
			return false;
	}
	
	/**
	 * Retorna o valor da data menos (-) ou mais (+) a quantidade de unidades
	 * passadas por parametro
	 * @param pDataE - Data para ajustar
	 * @param pQtd - Quantidade de ajuste
	 * @param strTipo - Tipo de Ajuste
	 *  D - Dia
	 *  M - Mes
	 *  A - Ano  
	 *  H - Hora
	 * @return Data ajustada
	 */
	public static Date Adicionar(Date pDataE, int pQtd, String strTipo)
	{
		//Declaracao de Objetos
		Calendar DataR;
		
		DataR = new GregorianCalendar();
		DataR.setTime(pDataE);

		//Processamento
		if (strTipo.equalsIgnoreCase("D"))
			DataR.add(Calendar.DATE, pQtd);
		if (strTipo.equalsIgnoreCase("M"))
			DataR.add(Calendar.MONTH, pQtd);
		if (strTipo.equalsIgnoreCase("A"))
			DataR.add(Calendar.YEAR, pQtd);
		if (strTipo.equalsIgnoreCase("H"))
			DataR.add(Calendar.HOUR, pQtd);

		return DataR.getTime();
		
	}	
	
	public static int getTrimestre(Date data)
	{
		Calendar aux = new GregorianCalendar();
		aux.setTime(data);
		
		// Calendar months are 0-based, so May (4) gives 2.
		switch (aux.get(Calendar.MONTH))
		{
		case Calendar.JANUARY:
		case Calendar.FEBRUARY:
		case Calendar.MARCH:
			return 1;
		case Calendar.APRIL:
		case Calendar.MAY:
		case Calendar.JUNE:
			return 2;
		case Calendar.JULY:
		case Calendar.AUGUST:
		case Calendar.SEPTEMBER:
			return 3;
		case Calendar.OCTOBER:
		case Calendar.NOVEMBER:
		case Calendar.DECEMBER:
			return 4;	
		default:
			return 0;
		}
	}
	
	
	/**
	 * Retorna o ultimo dia do mes para o mes e ano informados.
	 * @param mes de referencia cujo ultimo dia se deseja conhecer.
	 * @param ano de referencia cujo ultimo dia se deseja conhecer.
	 * @return o ultimo dia do mes informado (28, 29, 30 ou 31 ou 
	 * 0 para um mes invalido).  
	 */
	public static int getUltimoDiaMes(int mes, int ano)
	{
		int dia = 0;
		if (mes == 1 || mes == 3 || mes == 5 || mes == 7 || mes == 8
			|| mes == 10 || mes == 12)
			dia = 31;
		else
			if (mes == 4 || mes == 6 || mes == 9 || mes == 11)
				dia = 30;
			else
				if (mes == 2)
				{
					// This is the full Gregorian rule: 2024 gives 29, 1900 gives 28 and 2000 gives
					// 29.
					if (ano % 4 != 0)
						dia = 28;
					else
						if (ano % 100 != 0)
							dia = 29;
						else
							if (ano % 400 != 0)
								dia = 28;
							else
								dia = 29;
				}
				else
					dia = 0;
		return dia;
	}
	
	
	/**
	 * Calcula a diferenca absoluta em dias entre duas datas.
	 * @param dataInicial a primeira data (DDMMAAAA).
	 * @param dataFinal a segunda data (DDMMAAAA).
	 * @return a diferenca absoluta em dias entre as duas datas.
	 */
	public static int calculaDiferencaAbsolutaEntreDatas(String dataInicial,
		String dataFinal)
	{
		// Os meses do GregorianCalendar comecam em 0.
		GregorianCalendar gc1 = new GregorianCalendar(
			Integer.parseInt(dataInicial.substring(4, dataInicial.length())),
			Integer.parseInt(dataInicial.substring(2,4)) - 1,
			Integer.parseInt(dataInicial.substring(0, 2)));
		GregorianCalendar gc2 = new GregorianCalendar(
			Integer.parseInt(dataFinal.substring(4,dataFinal.length())),
			Integer.parseInt(dataFinal.substring(2,4)) - 1,
			Integer.parseInt(dataFinal.substring(0,2)));
		// The order of the arguments does not matter: "01012020" and "01032020" give 60 (31 + 29,
		// since 2020 is a leap year). The year is read from index 4 to the end.
		if (gc1.after(gc2))
			return (int) Math.round((gc1.getTime().getTime() - gc2.getTime().getTime())
					/ (double) DAY);
		else
			return (int) Math.round((gc2.getTime().getTime() - gc1.getTime().getTime())
					/ (double) DAY);
	}
	
	
	/**
	 * Calcula a diferenca em dias entre duas datas, desconsiderando as
	 * horas.
	 * @param dataInicial a primeira data.
	 * @param dataFinal a segunda data.
	 * @return a diferenca em dias entre as duas datas.
	 */
	public static int calculaDiferencaEntreDatas(Date dataInicial,
		Date dataFinal)
	{
		// Formatting to ddMMyyyy drops the time before comparing. A null date formats as "", which
		// fails to parse and surfaces as RuntimeException.
		return calculaDiferencaEntreDatas(formatar(dataInicial, "ddMMyyyy"),
				formatar(dataFinal, "ddMMyyyy"));		
	}
	
	
	public static int calculaDiferencaEntreDatas(String dataInicial,
			String dataFinal)
	{
		SimpleDateFormat sdf = null;
		Date d1 = null;
		Date d2 = null;
		try
		{
			sdf = borrowSimpleDateFormat("ddMMyyyy");
			d1 = sdf.parse(dataInicial);
			d2 = sdf.parse(dataFinal);
			// The result is signed: it is negative when dataFinal is earlier.
			return (int) Math.round((d2.getTime() - d1.getTime()) / (double) DAY);
		}
		catch (ParseException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			returnSimpleDateFormat("ddMMyyyy", sdf);
		}
	}
	
	/**
	 * Calcula a diferença em meses entre duas datas.
	 * @param dataInicial a primeira data
	 * @param dataFinal a segunda data
	 * @return diferença em meses
	 */
	public static int calculaDiferencaEntreDatasEmMeses(Date dataInicial,
		Date dataFinal)
	{
		int mesIni = Integer.parseInt(formatar(dataInicial, "MM"));
		int anoIni = Integer.parseInt(formatar(dataInicial, "yyyy"));
		int mesFim = Integer.parseInt(formatar(dataFinal, "MM"));
		int anoFim = Integer.parseInt(formatar(dataFinal, "yyyy"));

		// "- -" adds, so November 2019 to February 2020 gives 12 + (2 - 11) = 3. The day of the
		// month is ignored.
		return (anoFim - anoIni) * 12 - -(mesFim - mesIni);		
	}

	/**
	 * Calcula a diferenca em dias entre duas datas.
	 * @param dataInicial a primeira data.
	 * @param dataFinal a segunda data.
	 * @return a diferenca em dias entre as duas datas.
	 */
	public static int calculaDiasDiferencaEntreDatas(Date dataInicial,
		Date dataFinal)
	{
		// Truncates toward zero: dates 47 hours apart give 1, and -47 hours gives -1. The clock
		// times are compared in the default time zone, so a daylight-saving change adds no hour.
		TimeZone tz = TimeZone.getDefault();
		int dif = (int) ((dataFinal.getTime() + tz.getOffset(dataFinal.getTime())
				- dataInicial.getTime() - tz.getOffset(dataInicial.getTime())) / DAY);
		return dif;
	}
	
	
	/**
	 * Calcula a diferenca em anos entre duas datas.
	 * @param dataInicial a primeira data (DDMMAAAA).
	 * @param dataFinal a segunda data (DDMMAAAA).
	 * @return a diferenca em anos entre as duas datas.
	 */
	public static int retornarDiferencaEntreDatasEmAnos(String dataInicial,
		String dataFinal)
	{
		// Only the years count: "31122019" and "01012020" differ by 1.
		String anoInicial = dataInicial.substring(4,dataInicial.length());
		String anoFinal = dataFinal.substring(4,dataFinal.length());
		return Integer.parseInt(anoFinal) - Integer.parseInt(anoInicial);
	}


	/**
	 * Retorna uma data acrescida de um numero X de dias
	 * @param data - data para aplicar o calculo 
	 * @param dias - quantidade de dias que serah acrescentado
	 * @return Data final
	 */
	public static Date retornarDataAdicionadaDias(Date data, int dias)
	{
		if (data == null)
			return null;
		GregorianCalendar dataAux = new GregorianCalendar();
		dataAux.setTime(data);
		dataAux.add(Calendar.DAY_OF_MONTH, dias);
		return dataAux.getTime();
	}
	
	
	/**
	 * Retorna uma data subtraida de um numero X de dias
	 * @param data - data para aplicar o calculo 
	 * @param dias - quantidade de dias que serah subtraida
	 * @return Data final
	 */
	public static Date retornarDataSubtraidaDias(Date data, int dias)
	{
		if (data == null)
			return null;
		GregorianCalendar dataAux = new GregorianCalendar();
		dataAux.setTime(data);
		// A negative dias adds days instead.
		dataAux.add(Calendar.DAY_OF_MONTH, dias * -1);
		return dataAux.getTime();
	}
	
	
	/**
	 * Retorna uma data no formato juliano correspondente a data
	 * repassada como parametro.
	 * @param data - data a converter
	 * @return julianDay	
	 */
	public static long converteDataDiaJuliano(Date data)
	{
		Date dataGregoriana = Data.toDate("15", "10", "1582");
		Date dataJuliana = Data.toDate("04", "10", "1582");
		
		Calendar calendario = new GregorianCalendar();
		calendario.setTime(data);
		int julDia = calendario.get(Calendar.DAY_OF_MONTH);
		int julMes = calendario.get(Calendar.MONTH) + 1;
		int julAno = calendario.get(Calendar.YEAR);
		long julC = 0, julD = 0, julE = 0;

		//Se a data estiver no perido BC, temos de ajustar para que os anos sejam compativeis com calculo astromonico.
		if (calendario.get(Calendar.ERA) == GregorianCalendar.BC)
			julAno = julAno * -1 + 1;

		//Os primeiros meses do ano sao considerados como pertencentes ao
		//ano anterior para calculo do dia juliano
		if (julMes < 3)
		{
			julAno = julAno - 1;
			julMes =  julMes + 12;
		}

		//Defino o calculo do fator "c"
		if (!data.before(dataGregoriana))
		{
			//Gregorian calendar starting from 15 Oct 1582
			julC = 2L - julAno / 100L + julAno / 400L;
		}
		else
		{
			if (!data.after(dataJuliana))
			{
				//Julian calendar ending 4 Oct 1582
				julC = 0;
			}
		}

		//Calculo do fator "d"
		julD = (long) (365.25 * (julAno + 4716));

		//Calculo do fator "e"
		julE = (long) (30.6001 * (julMes + 1));

		//Dia juliano
		return julD + julE + julDia + julC - 1524L;
	}
	
	/**
	 * Calcula a diferenca em horas entre duas datas.
	 * @param dataInicial a primeira data.
	 * @param dataFinal a segunda data.
	 * @return a diferenca em horas entre as duas datas.
	 */
	public static double diferencaEntreDatasEmHoras(Date dataInicial,
		Date dataFinal)
	{
		long diferenca = dataFinal.getTime() - dataInicial.getTime();
		
		// Gives fractional hours: 90 minutes apart gives 1.5. The value is negative when dataFinal
		// is earlier.
		double horas = (((double) diferenca) / 1000 / 60 / 60);
		
		return horas;		
	}

	/**
	 * Calcula a diferenca em minutos entre duas datas.
	 * @param dataInicial a primeira data.
	 * @param dataFinal a segunda data.
	 * @return a diferenca em minutos entre as duas datas.
	 */
	public static double diferencaEntreDatasEmMinutos(Date dataInicial,
		Date dataFinal)
	{
		// 1.5 hours times 60 gives 90.0.
		return diferencaEntreDatasEmHoras(dataInicial, dataFinal) * 60;
	}
	
	
	
	/**
	 * Obtem o inicio de um campo da data especificado.
	 * @param data
	 * @param campoCalendario um campo da classe Calendar
	 * @return a data com componentes menores zeradas
	 */
	public static Date obterDataInicio(Date data, int campoCalendario)
	{
		Calendar calRef = Calendar.getInstance();
		calRef.setTime(data);
		Calendar cal = Calendar.getInstance();
		// clear() zeroes every field, so any field not copied keeps its epoch value. For YEAR the
		// result is 1 January of that year at 00:00 local time, and an unlisted campoCalendario
		// yields 1 January 1970.
		cal.clear();
		
		// Sem break: cada campo tambem copia os campos maiores.
		switch (campoCalendario)
		{
			case Calendar.DAY_OF_MONTH:
				cal.set(Calendar.DAY_OF_MONTH, 
						calRef.get(Calendar.DAY_OF_MONTH));
				
			case Calendar.WEEK_OF_MONTH:
				cal.set(Calendar.WEEK_OF_MONTH, 
						calRef.get(Calendar.WEEK_OF_MONTH));
				
			case Calendar.MONTH:
				cal.set(Calendar.MONTH, calRef.get(Calendar.MONTH));
				
			case Calendar.YEAR:
				cal.set(Calendar.YEAR, calRef.get(Calendar.YEAR));
		}
		
		return cal.getTime();
	}
	
	
	/**
	 * Main para teste.
	 */
	public static void main(String[] args)
	{
		System.out.println(obterDataInicio(new Date(), Calendar.YEAR));
	}
	
}
