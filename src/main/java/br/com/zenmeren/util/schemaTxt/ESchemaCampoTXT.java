package br.com.zenmeren.util.schemaTxt;

import br.com.zenmeren.util.schemaTxt.formatadores.IFormatadorCampoTxtStrategyEnum;

import java.util.List;

/**
 * Definition of one fixed-width field: its position in the group, where it starts, its width,
 * its format and the formatters EGrupoTXT.setCampo applies to its value.
 */
public class ESchemaCampoTXT {
	private Integer posicao;
	private Integer inicio;
	private Integer tamanho;
	private String formato;
	private String nome;
	private ESchemaGrupoTXT schemaGrupo;
	private List<IFormatadorCampoTxtStrategyEnum> formatadores;

	public ESchemaCampoTXT(Integer posicao, Integer inicio, Integer tamanho, String formato, String nome,
			ESchemaGrupoTXT schemaGrupo, List<IFormatadorCampoTxtStrategyEnum> formatadores) {
		this.posicao = posicao;
		this.inicio = inicio;
		this.tamanho = tamanho;
		this.formato = formato;
		this.nome = nome;
		this.schemaGrupo = schemaGrupo;
		this.formatadores = formatadores;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public Integer getInicio() {
		return inicio;
	}

	public Integer getTamanho() {
		return tamanho;
	}

	public String getFormato() {
		return formato;
	}

	public String getNome() {
		return nome;
	}

	public ESchemaGrupoTXT getSchemaGrupo() {
		return schemaGrupo;
	}

	public List<IFormatadorCampoTxtStrategyEnum> getFormatadores() {
		return formatadores;
	}
}
