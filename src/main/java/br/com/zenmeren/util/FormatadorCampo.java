package br.com.zenmeren.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that never throw for bad input: each logs a warning and returns the input
 * unchanged, or "" where noted.
 */
public class FormatadorCampo {
    /**
     * Logger da classe
     */
    private static final Logger log = Logger.getLogger(FormatadorCampo.class);
    
    /**
     * Formata uma string com um CNPJ
     *
     * @param cnpj
     */
    public static String formatarCNPJ(String cnpj) {
        try {
            return Numero.FormatarCNPJ(cnpj);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return cnpj;
        }
    }
    
    /**
     * Formata apenas a raiz (8 primeiros dígitos) de um CNPJ
     */
    public static String formatarCNPJBase(String cnpj) {
        try {
            // Pads the 8-digit root with six zeros so the CNPJ formatter gets 14 digits. Input
            // with fewer than 8 characters after unformatting throws and is returned unchanged.
            String cnpjNu = Numero.removeFormatacao(cnpj).substring(0, 8)+"000000";
            String cnpjf = Numero.FormatarCNPJ(cnpjNu);
            // Keeps only the first ten characters of the formatted result.
            return cnpjf.substring(0, 10);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return cnpj;
        }
    }

    /**
     * formata uma string com um CPF
     *
     * @param cpf O CPF
     */
    public static String formatarCPF(String cpf) {
        try {
            return Numero.FormatarCPF(cpf);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return cpf;
        }
    }

    /**
     * toma uma data na forma yyyy-MM-dd e formata de acordo com o parâmetro mascara
     *
     * @param data
     * @param mascara (dd/MM/yyyy, yyyyMMdd ou outro padrão válido para o
     * SimpleDateFormat)
     */
    public static String formatarData(String data, String mascara) {
        try {
            // Only the first ten characters, in yyyy-MM-dd order, are used. They are rebuilt as
            // dd/MM/yyyy so reformatarData can parse them with one fixed pattern.
            String dataAux = data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4);
            return reformatarData(dataAux, "dd/MM/yyyy", mascara);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return (data);
        }
    }

    /**
     * Altera o formato de uma string que representa uma data
     * Pega uma string que representa uma data em um determinado formato e mudana formatação para outro formato
     *
     * @param data A data com a formatação ainda contida
     * @param formatoOrigem O formato de origem
     * @param formatoDestino O formato de destino
     */
    public static String reformatarData(String data, String formatoOrigem, String formatoDestino) {
        try {
            return Data.formatar(Data.toDate(data, formatoOrigem), formatoDestino);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return (data);
        }
    }

    /**
     * Converte uma Date em uma String
     *
     * @param date A data a ser formatada
     * @param mascara O formato desejado
     * @return Uma String contendo a data formatada
     */
    public static String formatarData(Date date, String mascara) {
        try {
            return Data.formatar(date, mascara);
        } catch (Exception e) {
            log.warn(e.getMessage(),e);
            // Returns "" rather than the input, since there is no string to fall back to.
            return "";
        }
    }

    /**
     * pega a data atual do sistema e formata de acordo com o padrao determinado por mascara
     *
     * @param mascara (ddMMyyyy ou yyyyMMdd ou outro padrão válido)
     */
    public static String getDataAtual(String mascara) {
        return formatarData(new Date(), mascara);
    }

    public static String formatarDecimal(String valor, int decimais) {
        // Catches both null and "" before parsing.
        if (StringUtils.isEmpty(valor)) {
            return "";
        }
        
        try {
            return Numero.FormatarDecimal(valor, decimais);
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
            return (valor);
        }
    }

    public static String formatarDecimal(Double valor, int decimais) {
        try {
            return Numero.FormatarDecimal(valor.doubleValue(), decimais);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return (valor == null ? "" : valor.toString());
        }
    }

    public static String formatarCEP(String cep) {
        if (StringUtils.isBlank(cep)) {
            return "";
        } else {
            try {
                return Numero.formatarCEP(cep);
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                return cep;
            }
        }
    }
    
    public static String formatarFone(String fone) {
        if (StringUtils.isBlank(fone)) {
            return "";
        } else {
            try {
                return Numero.formatarFone(fone);
            } catch (Exception e) {
                log.warn(e.getMessage(),e);
                return fone;
            }
        }
    }
    
    public static String formatarChaveAcesso(String chaveAcesso) {
        // Null or whitespace-only input gives "".
        if (chaveAcesso == null || "".equals(chaveAcesso.trim())) {
            return "";
        } else {
            try {
                String chaveAcessoAux = chaveAcesso.trim();
                // Expects exactly 44 characters after trimming. Groups are 2, 4, 14 (formatted as
                // a CNPJ), 2, 3, then 3-character groups, and a final single character. Shorter
                // input throws and returns the untrimmed original. Characters past 44 are dropped.
                return chaveAcessoAux.substring(0,2) + "-"
                     + chaveAcessoAux.substring(2,6) + "-"
                     + Numero.FormatarCNPJ(chaveAcessoAux.substring(6,20)) + "-"
                     + chaveAcessoAux.substring(20,22) + "-"
                     + chaveAcessoAux.substring(22,25) + "-"
                     + chaveAcessoAux.substring(25,28) + "."
                     + chaveAcessoAux.substring(28,31) + "."
                     + chaveAcessoAux.substring(31,34) + "-"
                     + chaveAcessoAux.substring(34,37) + "."
                     + chaveAcessoAux.substring(37,40) + "."
                     + chaveAcessoAux.substring(40,43) + "-"
                     + chaveAcessoAux.substring(43,44);
            } catch (Exception e) {
                log.warn(e.getMessage(),e);
                return chaveAcesso;
            }
        }
    }

    /**
     * Formata uma timestamp em padrando brasileiro: dd/MM/yyyy HH:mi:ss
     *
     * @param data
     */
    public static String formatarDataHora(String data) {
        try {
            // Reorders the date part and appends everything from index 10 as it is, so the
            // separator and the time are kept. Input shorter than 10 characters is returned
            // unchanged.
            return (data.substring(8, 10) + "/" + data.substring(5, 7) + "/" + data.substring(0, 4) + data.substring(10, data.length()));
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return (data);
        }
    }

    public static String getAnoAtual(int casas) {
        String value = String.valueOf(new GregorianCalendar().get(Calendar.YEAR));
        
        // Negative casas or casas wider than the year return the whole year. Zero returns "".
        // Otherwise the last casas digits are returned, e.g. casas 2 on a four-digit year gives
        // its last two digits.
        if (casas > value.length()) {
            return value;
        } else if (casas == 0) {
            return "";
        } else if (casas < 0) {
            return value;
        } else {
            return value.substring(value.length() - casas);
        }
    }

    public static String limitarString(String str, int tamanho) {
        // Null input or a non-positive size gives "".
        if (str == null || tamanho <= 0) {
            return "";
        }
        
        if (str.length() > tamanho) {
            str = str.substring(0, tamanho);
        }
        return str;
    }

    /**
     * Remove zeros à direita das casas decimais. Exemplo: 030,004200 => 30.0042; 30,000 => 30; 0,000 => 0
     *
     * @param str
     * @return Uma string minimizada com o máximo de casas possível
     */
    public static String minimizarDecimais(String str, int maxDecimais ) {
        try {
            double valor = BigDecimal.valueOf(Double.valueOf(str.replace(',', '.')))
                    .setScale(Math.max(maxDecimais, 0), RoundingMode.HALF_UP).doubleValue();
            // The cast truncates toward zero, so decimal keeps the sign of valor; a value
            // between -1 and 0 gets its "-" here, as abs is 0.
            long abs = (long) valor;
            double decimal = valor - abs;

            String formatado = "";
            String strAbs = (valor < 0 && abs == 0 ? "-" : "") + Numero.formatar(abs,"###,###,###,###,##0"); 

            // A zero fraction or maxDecimais of 0 or less yields only the integer part.
            if (decimal != 0 && maxDecimais > 0) {
                decimal *= Math.pow(10, maxDecimais);
                String strDec = StringUtils.leftPad("" + Math.round(Math.abs(decimal)), maxDecimais, '0');

                while (strDec.charAt(strDec.length()-1) == '0') {
                    strDec = strDec.substring(0, strDec.length()-1);
                }
                formatado = strAbs + "." + strDec;
            } else {
                formatado = strAbs;
            }
            return formatado;
        } catch (RuntimeException e) {
            log.warn(e.getMessage(), e);
            return str;
        }
    }

    /**
     * verifica, nas datas dadas, a diferença em dias
     *
     * @param dtInicio
     * @param dtFim
     * @return String com a diferença em dias
     */
    public static String diferencaDias(Date dtInicio, Date dtFim) {
        return "" + _diferencaDias(dtInicio, dtFim);
    }

    private static long _diferencaDias(Date dtInicio, Date dtFim) {
        long dif = dtFim.getTime() - dtInicio.getTime();
        // Integer division by 86,400,000 ms plus one, so any partial day counts as a whole day.
        // For example, 36 hours gives 2. An end equal to or before the start gives 0.
        return  ( dif > 0 ) ? dif / (1000 * 60 * 60 * 24) + 1 : 0;
    }

    /**
     * Calcula a quantidade de dias que faltam de hoje até uma data
     *
     * @param dtFim
     * @return Os dias contabilizam-se a partir do dia seguinte
     */
    public static String diasFaltando(Date dtFim) {
        // Counts from the current instant, so any positive remaining time under a day gives 1.
        return diferencaDias(new Date(), dtFim);
    }

    public static String formatarPlaca(String placa) {
        // Blank input or input of four characters or fewer is returned unchanged. Otherwise all
        // dashes are removed and one dash is put before the last four characters.
        if (!StringUtils.isBlank(placa) && placa.length()>4) {
            placa = placa.replaceAll("\\-", "");  // tira o '-'
            int div = placa.length() - 4;
            StringBuffer sb = new StringBuffer(8);
            sb.append(placa.substring(0,div)).append("-").append(placa.substring(div));
            return (sb.toString());
        }
        return placa;
    }
        
}
