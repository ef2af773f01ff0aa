package br.com.zenmeren.util;

import java.time.ZonedDateTime;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilidades para {@code Timezone}.
 */
public final class Timezone {

    public static final String ACRE_UTC = "-0500";
    public static final String AMAZONAS_UTC = "-0400";
    public static final String BRASILIA_UTC = "-0300";
    public static final String FERNANDO_DE_NORONHA_UTC = "-0200";

    private static final int UMA_HORA_EM_MILISSEGUNDOS = 3_600_000;

    //2020-10-08T07:54:53-03:00
    private static final int TAMANHO_DATA_SEM_TIMEZONE = 19 + 6; //Data: 19 posições e Timezone: 6
    //2020-10-08T07:54:53.456-03:00
    private static final int TAMANHO_DATA_COM_MILISSEGUNDOS = 23 + 6; //Data: 23 posições e Timezone: 6
    private static final int POSICAO_TIMEZONE_NA_DATA_COM_MILISSEGUNDOS = 23;
    /**
     * The offset starts at index 19 of "2020-10-08T07:54:53-03:00", and at index 23 when
     * milliseconds are present.
     */
    private static final int POSICAO_TIMEZONE_NA_DATA = 19;

    /**
     * Retorna por extenso o fusohorario do sistema com o idGMT ex.: -0200
     *
     * @return
     */
    public static String getTimezoneSistema() {
        // Offsets are at most 18 hours (64,800 s), so seconds * 1,000 fits in an int.
        final int segundosOffset = ZonedDateTime.now().getOffset().getTotalSeconds();
        return getTimezone(segundosOffset * 1_000);
    }

    /**
     * Obtem o timezone de acordo com o offset.
     *
     * @param offsetMilissegundos
     * @return o timezone.
     */
    private static String getTimezone(int offsetMilissegundos) {
        // Integer division drops partial hours toward zero: -03:30 (-12,600,000 ms) gives "-0300",
        // and +05:30 gives "0500". Positive offsets have no "+" sign, and zero gives "0000".
        final int offsetHora = offsetMilissegundos / UMA_HORA_EM_MILISSEGUNDOS;
        String sinal = offsetHora < 0 ? "-" : "";
        int hora = Math.abs(offsetHora);
        return sinal + (hora < 10 ? "0" : "") + hora + "00";
    }

    /**
     * Extrai o timezone da data informada.
     *
     * @param data
     * @return
     */
    public static String getTimezoneFormatado(String data) {
        if (isDataSemTimezone(data)) {
            return null;
        }
        return extraiTimezoneDaData(data);
    }

    /**
     * Verifica se a data não possui timezone.
     *
     * @param data
     * @return
     */
    private static boolean isDataSemTimezone(String data) {
        // Anything shorter than 25 characters counts as having no timezone. Longer strings are not
        // otherwise checked.
        return StringUtils.isEmpty(data) || data.length() < TAMANHO_DATA_SEM_TIMEZONE;
    }

    /**
     * Extrai o timezone da data informada.
     *
     * @param data
     * @return
     */
    private static String extraiTimezoneDaData(String data) {
        if (isDataComMilissegundos(data)) {
            return extraiTimezoneDeDataComMilissegundos(data);
        }
        // The suffix has its colon removed, as on the 29-character path ("-03:00" gives "-0300").
        return data.substring(POSICAO_TIMEZONE_NA_DATA).replace(":", "");
    }

    /**
     * Verifica se a data possui milissegundos.
     *
     * @param data
     * @return
     */
    private static boolean isDataComMilissegundos(String data) {
        // Only exactly 29 characters counts. Other lengths of 25 or more take the suffix from
        // index 19.
        return data.length() == TAMANHO_DATA_COM_MILISSEGUNDOS;
    }

    /**
     * Extrai o timezone de uma data informada com milissegundos.
     *
     * @param data
     * @return
     */
    private static String extraiTimezoneDeDataComMilissegundos(String data) {
        String timezone = data.substring(POSICAO_TIMEZONE_NA_DATA_COM_MILISSEGUNDOS);
        return timezone.replace(":", "");
    }

    /**
     * Método que extrai o timezone a partir de uma data formatada e retira os ':' se tiver. Se o parâmetro data estiver
     * nulo, vazio ou sem timezone é retornado null. Exemplo: 2020-02-14T08:51:31-02:00
     *
     * @param date
     * @return
     */
    public static String getTimezone(final String date) {
        return getTimezone(date, null);
    }

    /**
     * Método que extrai o timezone a partir de uma data formatada e retira os ':' se tiver. Se o parâmetro data estiver
     * nulo, vazio ou sem timezone é retonado o timezone do estado passado (uf). Se o uf passado for nulo é retornado
     * null. Exemplo: 2020-02-14T08:51:31-02:00
     *
     * @param date
     * @param uf
     * @return
     */
    public static String getTimezone(final String date, final UF uf) {
        if (isDataSemTimezone(date)) {
            if (uf != null) {
                return uf.getOffSetTimeZoneFormatado();
            }
            return null;
        }
        // Colons are stripped here whatever the length.
        return extraiTimezoneDaData(date).replace(":", "");
    }

    /**
     * Retorna a String do Timezone do Objeto Calendar
     *
     * @param date - data para a formatação do timezone.
     *
     * @return Timezone Formatado.
     */
    public static String getTimezone(final Calendar date) {

        if (date == null) {
            return null;
        }

        // getRawOffset excludes daylight saving, so this is the zone's standard offset.
        return getTimezone(date.getTimeZone().getRawOffset());
    }

}
