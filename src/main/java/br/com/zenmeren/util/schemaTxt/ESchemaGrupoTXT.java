/*
 * Describes a fixed-width record layout as fields keyed by position, each with a start, size,
 * format text, name and optional formatter list, and creates EGrupoTXT records from it. Adding a
 * field at an existing position replaces the earlier one. validarSchema checks that positions run
 * 1, 2, 3 without gaps and that each field starts where the previous one ends. It throws a
 * RuntimeException on the first mismatch.
 */
package br.com.zenmeren.util.schemaTxt;

import br.com.zenmeren.util.schemaTxt.formatadores.IFormatadorCampoTxtStrategyEnum;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ESchemaGrupoTXT {
	private Map<Integer, ESchemaCampoTXT> mapaSchemaCampo = new  TreeMap<Integer, ESchemaCampoTXT>(); 
	private String nomeGrupo;
	private String descricaoGrupo;

	public ESchemaGrupoTXT(String nomeGrupo, String descricaoGrupo){
		this.nomeGrupo = nomeGrupo;
		this.descricaoGrupo = descricaoGrupo;
	}
	
	/**
	 * Returns the new field to the caller. This overload leaves formatters null, so setCampo
	 * stores values unformatted.
	 */
	public ESchemaCampoTXT addSchemaCampo(Integer posicao, Integer inicio, Integer tamanho,String formato, String nome){
		ESchemaCampoTXT eSchemaCampoTXT = new ESchemaCampoTXT(posicao, inicio, tamanho, formato, nome, this, null);
		mapaSchemaCampo.put(posicao, eSchemaCampoTXT);
		return eSchemaCampoTXT;
	}

	public void addSchemaCampo(Integer posicao, Integer inicio, Integer tamanho, String indFormato, String nome,
			List<IFormatadorCampoTxtStrategyEnum> formatadores ) {
		ESchemaCampoTXT eSchemaCampoTXT = new ESchemaCampoTXT(posicao, inicio, tamanho, indFormato, nome, this,formatadores);
		mapaSchemaCampo.put(posicao, eSchemaCampoTXT);
	}
	
	public ESchemaCampoTXT getSchemaCampo(Integer posicao){
		return mapaSchemaCampo.get(posicao);
	}
	
	public EGrupoTXT getNewGrupo(){
		return new EGrupoTXT(this);
	}
	
	public void validarSchema(){
		ESchemaCampoTXT schemaCampoAnterior = null;
		ESchemaCampoTXT schemaCampoAtual = null;
		int posicaoAnterior = 0;
		// Iterates in ascending position order because the map is a TreeMap.
		for (Integer posicao : mapaSchemaCampo.keySet()) {
			schemaCampoAtual = mapaSchemaCampo.get(posicao);
			// Any position below 2 must be the first one and must equal 1, so zero or negative
			// positions throw here.
			if (posicao < 2){
				if (posicao!=1){
					throw new RuntimeException(String.format("Erro de schema no Grupo (%s): a posicao do primeiro campo deve ter o valor 1.", "GRUPO"));
				}
				posicaoAnterior = posicao;
			}else{
				if (posicao != posicaoAnterior+1){
					throw new RuntimeException(String.format("Erro de schema no Grupo (%s): a posicao do campo posterior ao de posição %s não está correto.", "GRUPO", posicaoAnterior));
				}
			
				schemaCampoAnterior = mapaSchemaCampo.get(posicao-1);
				int inicioAtual = schemaCampoAtual.getInicio();
				int inicioAnterior = schemaCampoAnterior.getInicio();
				int tamanhoAnterior = schemaCampoAnterior.getTamanho();
				int posicaoAtual = schemaCampoAtual.getPosicao(); 
				if (posicaoAnterior != posicaoAtual-1){
					throw new RuntimeException(String.format("Erro de schema no Grupo (%s): a posicao do campo posterior ao de posição %s não está correto.", "GRUPO", posicaoAnterior));
				}
				// For example, a field starting at 1 with size 5 requires the next field to start
				// at 6.
				if (inicioAtual != inicioAnterior+tamanhoAnterior){
					throw new RuntimeException(String.format("Erro de schema no Grupo (%s): o fim do campo (%s) não coincide com o início do campo (%s) ", "GRUPO", posicaoAnterior,posicaoAtual));
				}
				posicaoAnterior = posicao;
			}
		}
		// Reached only when every field passed; an empty schema also prints this.
		System.out.println("Schema Válido!");
	}

	public String getNomeGrupo() {
		return nomeGrupo;
	}

	/**
	 * Returns the live map, so changes made through it alter the schema and any group built
	 * afterwards.
	 */
	public Map<Integer, ESchemaCampoTXT> getMapaSchemaCampo() {
		return mapaSchemaCampo;
	}

	public String getDescricaoGrupo() {
		return descricaoGrupo;
	}

}
