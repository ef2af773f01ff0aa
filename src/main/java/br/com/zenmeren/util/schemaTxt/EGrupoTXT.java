/*
 * Builds one fixed-width text record from an ESchemaGrupoTXT. The constructor fills every schema
 * position with a placeholder of the right length. setCampo replaces a position with a formatted
 * value, and toStringBuilder joins the values in ascending position order. Each stored value must
 * be exactly as long as its field's size, or setCampo throws before storing it. Fields never set
 * keep the placeholder, a "£" followed by "¬" characters.
 */
package br.com.zenmeren.util.schemaTxt;

import br.com.zenmeren.util.schemaTxt.formatadores.IFormatadorCampoTxtStrategyEnum;

import java.util.Map;
import java.util.TreeMap;

public class EGrupoTXT {
	private ESchemaGrupoTXT schemaGrupo;
	private StringBuilder valor;
	/**
	 * The TreeMap keeps positions sorted, so toStringBuilder emits fields in order whatever order
	 * they were set in.
	 */
	private Map<Integer, ECampoTXT> mapaCampo = new TreeMap<Integer, ECampoTXT>();
	
	private String nome;
	public EGrupoTXT(ESchemaGrupoTXT eSchemaGrupoTXT) {
		this.schemaGrupo = eSchemaGrupoTXT;
		// gera os campos todos zerados e sem valor
		for (int posicao : schemaGrupo.getMapaSchemaCampo().keySet()) {
			// setCampo turns the "¬" marker into the placeholder; e.g. a size-3 field holds "£¬¬".
			this.setCampo(posicao,"¬");
		}

	}

	public void setCampo(Integer posicao, String valor) {
		String valorEdit = valor;
		ECampoTXT campoTXT = new ECampoTXT();
		// The position must exist in the schema; a missing one yields null here and the getTamanho
		// calls below fail.
		ESchemaCampoTXT schemaCampoTXT = schemaGrupo.getSchemaCampo(posicao);
		campoTXT.setSchemaCampo(schemaCampoTXT);

		// apenas para simular o preenchimento 'zerado' do campo
		if ("¬".equals(valor)) {
			StringBuilder valorSimulado = new StringBuilder();
			for (int i = 0; i < schemaCampoTXT.getTamanho(); i++) {
				if (i==0){
					valorSimulado.append("£");
				}else{
				valorSimulado.append("¬");
			}
			}
			valorEdit = valorSimulado.toString();
		} else if (schemaCampoTXT.getFormatadores() != null) {
			
			// aplica os metodos de formatação (padding, etc..) no valor. 
			// Vale ressaltar que a ordem da inclusão dos formatadores é importante
			// pois eles vão operar na mesma String resultante do formatador anterior.
			for (IFormatadorCampoTxtStrategyEnum formatador : schemaCampoTXT.getFormatadores()) {
				valorEdit = formatador.formatar(schemaCampoTXT, valorEdit);
			}
		}

		campoTXT.setValor(valorEdit);
		this.validarCampo(schemaCampoTXT,campoTXT);
		// Replaces any earlier value stored at this position.
		mapaCampo.put(posicao, campoTXT);
	}

	private void validarCampo(ESchemaCampoTXT schemaCampoTXT, ECampoTXT campoTXT) {
		// For example, a size-5 field given "ABC" with no padding formatter throws, reporting the
		// group description, position, field name, 5 and 3.
		if (campoTXT.getValor().length() != schemaCampoTXT.getTamanho()) {
			String tamanhoValor = Integer.toString(campoTXT.getValor().length());
			throw new RuntimeException(String.format("Campo com tamanho Incorreto: No grupo (%s), campo (%s - %s) - O campo deve ter %s caracteres, mas foi informado com %s.  ", 
					schemaCampoTXT.getSchemaGrupo().getDescricaoGrupo(), 
					schemaCampoTXT.getPosicao(),
					schemaCampoTXT.getNome(),
					schemaCampoTXT.getTamanho(), 
					tamanhoValor
					));
		}
		
	}

	/**
	 * Fills a field with spaces across its full size. It goes through setCampo, so the formatters
	 * still run on the spaces.
	 */
	public void setBranco(Integer posicao) {
		this.setTodosCaracteresCom(posicao," ");
	}

	public void setTodosCaracteresCom(Integer posicao, String caractere) {
		ESchemaCampoTXT schemaCampoTXT = schemaGrupo.getSchemaCampo(posicao);
		Integer tamanho = schemaCampoTXT.getTamanho();
		String valor = getCaracteresCom(tamanho,caractere);
		this.setCampo(posicao,valor);
	}

	/**
	 * For example, (4, "0") gives "0000"; empty or multi-character text throws.
	 */
	private static String getCaracteresCom(int qtdeCaracteres, String caractere) {
		if (caractere.length()!=1){
			throw new RuntimeException("Deve ser informado uma String com apenas um caractere."); 
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < qtdeCaracteres; i++) {
			sb.append(caractere);
		}
		return sb.toString();
	}

	public StringBuilder toStringBuilder() {
		StringBuilder sb = new StringBuilder();
		for (Integer posicao : mapaCampo.keySet()) {
			ECampoTXT eCampoTXT = mapaCampo.get(posicao);
			sb.append(eCampoTXT.getValor());
		}
		return sb;
	}

	public ESchemaGrupoTXT getSchemaGrupo() {
		return schemaGrupo;
	}

	public void setSchemaGrupo(ESchemaGrupoTXT eSchemaGrupoTXT) {
		this.schemaGrupo = eSchemaGrupoTXT;
	}

	/**
	 * This value is separate from the built record; toStringBuilder neither reads nor fills it.
	 */
	public StringBuilder getValor() {
		return valor;
	}

	public void setValor(StringBuilder valor) {
		this.valor = valor;
	}

	public String getNome() {
		return nome;
	}

}
