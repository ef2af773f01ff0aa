package br.com.zenmeren.util;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

/**
 * Evento de uma empresa identificada pelo CPF/CNPJ, com parâmetros adicionais opcionais.
 *
 */
public class EmpresaEvent extends EventObject {

	private static final long serialVersionUID = 3481157474506089591L;
	/**
	 * Transient, so this field is null after deserialization instead of an empty map.
	 */
	private transient Map<String, Object> params = new HashMap<String, Object>();

	/**
	 * Use para passar parâmetros adicionais.
	 * @param cnpjOuCpf CPF ou CNPJ da empresa
	 * @param params parâmetros adicionais
	 */
	public EmpresaEvent(final String cnpjOuCpf, final Map<String, Object> params){
		this(cnpjOuCpf);
		// Replaces the default empty map with the caller's map by reference, even when that map is
		// null.
		this.params = params;
	}

	public EmpresaEvent(final String cnpjOuCpf) {
		super(cnpjOuCpf);
	}


	/**
	 * Retorna o CPF/CNPJ (source) passado na criação do Event.
	 */
	@Override
	public UCpfCnpj getSource(){
		// Builds a new UCpfCnpj on every call from the String stored as source.
		return new UCpfCnpj((String) super.getSource());
	}

	public Map<String, Object> getParams() {
		return this.params;
	}

}
