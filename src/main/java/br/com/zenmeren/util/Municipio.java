/*
 * Maps a fixed set of municipalities to a display name, a digit-only code string and a UF, and
 * looks a constant up by that code. fromCodigoMunicipio throws MunicipioNaoEncontrado both for
 * blank or non-numeric input and for a numeric code that matches no constant.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.exception.MunicipioNaoEncontrado;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum Municipio {
	FORTALEZA("Fortaleza", "2304400", UF.CEARA),
	SAO_PAULO("São Paulo", "3550308", UF.SAO_PAULO);

	private final String nome;
	private final String codigoMunicipio;
	private final UF estado;

	private Municipio(String nome, String codigoMunicipio, UF estado) {
		this.nome = nome;
		this.codigoMunicipio = codigoMunicipio;
		this.estado = estado;
	}

	public String getNome() {
		return this.nome;
	}

	public String getCodigoMunicipio() {
		return this.codigoMunicipio;
	}

	/**
	 * Parses the stored code string; every constant holds digits only, so this does not throw
	 * here.
	 */
	public Integer getCodigoMunicipioAsInteger() {
		return Integer.valueOf(this.codigoMunicipio).intValue();
	}

	public UF getEstado() {
		return this.estado;
	}

	public static Municipio fromCodigoMunicipio(String codMunicipio) {
		if (!StringUtils.isBlank(codMunicipio) && StringUtils.isNumeric(codMunicipio)) {
			return Arrays.stream(values()).filter((municipio) -> {
				// Uses exact string equality, so a numeric input padded with extra leading zeros
				// matches nothing and throws.
				return municipio.codigoMunicipio.equals(codMunicipio);
			}).findFirst().orElseThrow(MunicipioNaoEncontrado::new);
		} else {
			throw new MunicipioNaoEncontrado();
		}
	}
}
