/*
 * Pairs one field's schema with its text value; EGrupoTXT builds these and checks the value's
 * length against the schema size.
 */
package br.com.zenmeren.util.schemaTxt;

public class ECampoTXT {
	private ESchemaCampoTXT schemaCampo;
	private String eValor;
	
	public ESchemaCampoTXT getSchemaCampo() {
		return schemaCampo;
	}
	public void setSchemaCampo(ESchemaCampoTXT eSchemaCampoTXT) {
		this.schemaCampo = eSchemaCampoTXT;
	}
	public String getValor() {
		return eValor;
	}
	public void setValor(String eValor) {
		this.eValor = eValor;
	}
}
