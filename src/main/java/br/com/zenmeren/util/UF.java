/*
 * Enumerates the Brazilian federative units plus national-environment entries coded 90 to 93 and
 * an entry for abroad. Each entry carries a sigla, an IBGE code, homologation and production
 * consulta-cadastro flags, a display name and a time-zone id. Static lookups resolve an entry from
 * a sigla, a numeric code or the leading two digits of a municipality code, scanning values() each
 * time and throwing on no match. List helpers expose only the 27 states, optionally with EXTERIOR,
 * as fresh mutable lists. Time-zone helpers turn the stored id into a TimeZone and a signed hhmm
 * offset string.
 */
package br.com.zenmeren.util;

import com.fasterxml.jackson.annotation.JsonIgnoreType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@JsonIgnoreType
public enum UF {
	/**
	 * Argument order is sigla, IBGE code, homologation flag, production flag, description and
	 * time-zone id. Lookups return the first match, so siglas and codes must stay unique across
	 * entries.
	 */
	ACRE( 				"AC", 12, true, true,  "Acre","America/Rio_Branco"),
	ALAGOAS( 			"AL", 27, false, false, "Alagoas","America/Recife"),
	AMAPA( 				"AP", 16, false, false, "Amapá","America/Recife"),
	AMAZONAS( 			"AM", 13, false, false, "Amazonas","America/Manaus"),
	BAHIA( 				"BA", 29, true, true,  "Bahia","America/Recife"),
	CEARA( 				"CE", 23, true, true,  "Ceará","America/Recife"),
	DISTRITO_FEDERAL( 	"DF", 53, false, false, "Distrito Federal","America/Sao_Paulo"),
	ESPIRITO_SANTO( 	"ES", 32, true, true,  "Espírito Santo","America/Sao_Paulo"),
	GOIAS( 				"GO", 52, true, true,  "Goiás","America/Sao_Paulo"),
	MARANHAO( 			"MA", 21, false, false, "Maranhão","America/Recife"),
	MATO_GROSSO( 		"MT", 51, false, true,  "Mato Grosso","America/Cuiaba"),
	MATO_GROSSO_DO_SUL( "MS", 50, true, true,  "Mato Grosso do Sul","America/Cuiaba"),
	MINAS_GERAIS( 		"MG", 31, true, true,  "Minas Gerais","America/Sao_Paulo"),
	PARA( 				"PA", 15, false, false, "Pará","America/Recife"),
	PARAIBA( 			"PB", 25, true, true,  "Paraíba","America/Recife"),
	PARANA( 			"PR", 41, true, true,  "Paraná","America/Sao_Paulo"),
	PERNAMBUCO( 		"PE", 26, true, true,  "Pernambuco","America/Recife"),
	PIAUI( 				"PI", 22, false, false, "Piauí","America/Recife"),
	RIO_DE_JANEIRO( 	"RJ", 33, false, false, "Rio de Janeiro","America/Sao_Paulo"),
	RIO_GRANDE_DO_NORTE("RN", 24, true, true,  "Rio Grande do Norte","America/Recife"),
	RIO_GRANDE_DO_SUL( 	"RS", 43, false, true,  "Rio Grande do Sul","America/Sao_Paulo"),
	RONDONIA( 			"RO", 11, false, false, "Rondônia","America/Porto_Velho"),
	RORAIMA( 			"RR", 14, false, false, "Roraima","America/Boa_Vista"),
	SANTA_CATARINA( 	"SC", 42, true, true,  "Santa Catarina","America/Sao_Paulo"),
	SAO_PAULO( 			"SP", 35, true, true,  "São Paulo","America/Sao_Paulo"),
	SERGIPE( 			"SE", 28, false, false, "Sergipe", "America/Recife"),
	TOCANTINS( 			"TO", 17, false, false, "Tocantins","America/Sao_Paulo"),
    /**
     * These entries are left out of getSomenteEstados but still match every lookup and both
     * validity checks.
     */
    AMBIENTE_NACIONAL_90( "VN", 90, false, false, "Ambiente Nacional", "America/Sao_Paulo"),
    AMBIENTE_NACIONAL_91( "AN", 91, false, false, "Ambiente Nacional", "America/Sao_Paulo"),
    BACKOFF_92(           "BCK_OFF_AN", 92, false, false, "Back off BRId", "America/Sao_Paulo"),
    ONE_93(	              "ONE_AN", 93, false, false, "ONE", "America/Sao_Paulo"),
	EXTERIOR( 			"EX", 99, false, false, "Exterior","America/Sao_Paulo"); // Não é UF do Brasil: representa o exterior.

	private final String sigla;
	private final int codIbge;
	private final boolean temConsultaCadastroHomologacao;
	private final boolean temConsultaCadastroProducao;
	private final String descricao;
	private final String timezoneID;
	
	private UF(String sigla, int codIbge, boolean temConsultaCadastroHomologacao, boolean temConsultaCadastroProducao, String descricao, String timezoneID) {
		this.sigla = sigla;
		this.codIbge = codIbge;
		this.temConsultaCadastroHomologacao = temConsultaCadastroHomologacao;
		this.temConsultaCadastroProducao = temConsultaCadastroProducao;
		this.descricao = descricao;
		this.timezoneID = timezoneID;
	}

	/**
	 * Names come in the order of getSomenteEstados, not in sigla order.
	 */
	public static List<String> getSomenteDescricaoEstados() {
		List<String> ufs = new ArrayList<>();
		for (UF uf : UF.getSomenteEstados()) {
			ufs.add(uf.getDescricao());
		}
		return ufs;
	}
	
	/**
	 * Builds a new mutable list on every call. getEstadosComExterior relies on this to append
	 * EXTERIOR without changing what other callers receive.
	 */
	public static List<UF> getSomenteEstados() {
		List<UF> ufs = new ArrayList<>();
		ufs.add(ACRE);
		ufs.add(ALAGOAS);
		ufs.add(AMAPA);
		ufs.add(AMAZONAS);
		ufs.add(BAHIA);
		ufs.add(CEARA);
		ufs.add(DISTRITO_FEDERAL);
		ufs.add(ESPIRITO_SANTO);
		ufs.add(GOIAS);
		ufs.add(MARANHAO);
		ufs.add(MATO_GROSSO);
		ufs.add(MATO_GROSSO_DO_SUL);
		ufs.add(MINAS_GERAIS);
		ufs.add(PARA);
		ufs.add(PARAIBA);
		ufs.add(PARANA);
		ufs.add(PIAUI);
		ufs.add(PERNAMBUCO);
		ufs.add(RIO_DE_JANEIRO);
		ufs.add(RIO_GRANDE_DO_NORTE);
		ufs.add(RIO_GRANDE_DO_SUL);
		ufs.add(RONDONIA);
		ufs.add(RORAIMA);
		ufs.add(SANTA_CATARINA);
		ufs.add(SAO_PAULO);
		ufs.add(SERGIPE);
		ufs.add(TOCANTINS);
		return ufs;
	}
	
	public String getDescricao() {
		return descricao;
	}
	
	public static List<UF> getEstadosComExterior() {
		List<UF> ufs = getSomenteEstados();
		ufs.add(EXTERIOR);
		return ufs;
	}

	/**
	 * Uses a case-sensitive exact match. Blank, null or unknown siglas throw RuntimeException
	 * rather than returning null.
	 */
	public static UF fromSigla(String siglaUf) {
		if (StringUtils.isNotBlank(siglaUf)) {
			for (UF uf : values()) {
				if (uf.sigla.equals(siglaUf)) {
					return uf;
				}
			}
		}
		throw new RuntimeException("UF invalida: '" + siglaUf + "'");
	}

	/**
	 * Same lookup as fromSigla but ignoring case, so "sp" resolves to SAO_PAULO.
	 */
	public static UF fromSiglaIgnoreCase(String siglaUf) {
		if (StringUtils.isNotBlank(siglaUf)) {
			for (UF uf : values()) {
				if (uf.sigla.equalsIgnoreCase(siglaUf)) {
					return uf;
				}
			}
		}
		throw new RuntimeException("UF invalida: '" + siglaUf + "'");
	}

	/**
	 * Only this overload maps null to null. A non-numeric value throws NumberFormatException from
	 * the String overload.
	 */
	public static UF fromCodigo(Object cod) {
		if (cod != null) {
			return fromCodigo(cod.toString());
		}
		return null;
	}

	public static UF fromCodigo(String cod) {
		return fromCodigo(Integer.parseInt(cod));
	}

	/**
	 * Scans values() linearly; an unknown code such as 0 throws RuntimeException.
	 */
	public static UF fromCodigo(int cod) {
		for (UF uf : values()) {
			if (uf.codIbge == cod) {
				return uf;
			}
		}
		throw new RuntimeException("Codigo de UF invalido: " + cod);
	}
	
	/**
	 * The leading two digits of the municipality code are read as the UF code, so "3501234" gives
	 * 35 and SAO_PAULO. A code shorter than two characters, or with non-digits there, throws
	 * before any match.
	 */
	public static UF fromCodigoMunicipio(String codIbgeMunicipio) {
		return Arrays.stream(values())
					 .filter(v -> v.codIbge == Integer.parseInt(codIbgeMunicipio.substring(0,2)))
					 .findFirst()
					 .orElseThrow(() -> new RuntimeException("Codigo de Município inválido: " + codIbgeMunicipio));
	}

	/**
	 * Joins siglas, not descriptions, sorted alphabetically, so [35, 33] gives "RJ, SP". Codes
	 * with no entry are skipped silently, and null or empty input gives null.
	 */
	public static String getDescricaoFromCodigos(List<Integer> codigosIbges) {
		if (codigosIbges != null && !codigosIbges.isEmpty()) {
			return Arrays.asList(values())
					.stream()
					.filter(uf -> codigosIbges.contains(uf.getCodIbge()))
					.map(UF::getSigla)
					.sorted()
					.collect(Collectors.joining(", "));
		}

		return null;
	}

	public String getSigla() {
		return sigla;
	}

	public boolean getTemConsultaCadastroHomologacao() {
		return temConsultaCadastroHomologacao;
	}
	
	public boolean getTemConsultaCadastroProducao() {
		return temConsultaCadastroProducao;
	}
	
	public String getTimezoneID() {
		return timezoneID;
	}

	public boolean isAmbienteNacionalNFe() {
		return false;
	}

	/**
	 * True for exactly five entries: RR, MT, MS, SP and PE. Every other entry returns false,
	 * including the non-state ones.
	 */
	public boolean isSEFAZVirtualContingenciaRS() {
		switch (this) {
			case RORAIMA:
			case MATO_GROSSO:
			case MATO_GROSSO_DO_SUL:
			case SAO_PAULO:
			case PERNAMBUCO:
				return true;
			default:
				return false;		
		}
	}

	@Override
	public String toString() {
		return getDescricao() + " (" + getCodIbgeString() + ")";
	}
	
	public String getCodIbgeString() {
		return Integer.toString(getCodIbge());
	}
	
	public int getCodIbge() {
		return codIbge;
	}

	/**
	 * Takes the offset at the current instant, so any daylight-saving rule of the zone applies.
	 * Hours and minutes are formatted as absolute values and the sign is prepended separately:
	 * -10800000 ms gives 3 and 0, formatted as "-0300".
	 */
	public String getOffSetTimeZoneFormatado() {
		TimeZone timeZone = getTimezone();
		long offsetInMillis = timeZone.getOffset(Calendar.getInstance(timeZone).getTime().getTime());
		String offset = String.format("%02d%02d", Math.abs( offsetInMillis / 3600000), Math.abs( offsetInMillis / 60000 % 60));
		offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		return offset;
	}
	
	/**
	 * TimeZone.getTimeZone falls back to GMT for an id it does not recognise instead of throwing.
	 */
	public TimeZone getTimezone() {
		return TimeZone.getTimeZone(timezoneID);
	}
	
	/**
	 * Checks every entry, including codes 90 to 93 and 99, not only the states.
	 */
	public static Boolean isCodigoValido(int cod) {
		return UF.getUfs().stream()
				  .map(UF::getCodIbge)
				  .collect(Collectors.toList()).contains(cod);
	}
	
	/**
	 * Matching here is case-sensitive, so "sp" is not valid while "SP" is.
	 */
	public static Boolean isSiglaValida(String sigla) {
		return UF.getUfs().stream()
				  .map(UF::getSigla)
				  .collect(Collectors.toList()).contains(sigla);
	}

	/**
	 * A mutable copy of values() used by the two stream-based checks above.
	 */
	private static List<UF> getUfs() {
		List<UF> ufs = new ArrayList<UF>();
		Collections.addAll(ufs, UF.values());
		return ufs;
	}

	/**
	 * Any digit anywhere switches to a code lookup, so "35" or "uf35" gives SAO_PAULO. "sp" has no
	 * digits and goes to the case-insensitive sigla lookup. A mix such as "SP1" resolves code 1,
	 * which has no entry, and throws.
	 */
	public static UF getUfFromCodigoOrSiglaIgnoreCase(String uf) {
		String codigo = StringUtils.getDigits(uf);
		if (StringUtils.isNotBlank(codigo)) {
			return UF.fromCodigo(codigo);
		} else {
			return UF.fromSiglaIgnoreCase(uf);
		}
	}
}
