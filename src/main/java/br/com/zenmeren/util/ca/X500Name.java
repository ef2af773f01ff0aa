package br.com.zenmeren.util.ca;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Nome X.500 (DN) de um certificado ou LCR, com acesso ao CN.
 */
public class X500Name {

	private final LdapName nome;

	public X500Name(String dn) {
		try {
			this.nome = new LdapName(dn);
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException("Nome X.500 invalido: " + dn, e);
		}
	}

	/**
	 * @return o valor do CN (o mais especifico, se houver mais de um), ou null se nao houver CN
	 */
	public String getCN() {
		String cn = null;
		for (Rdn rdn : this.nome.getRdns()) {
			if ("CN".equalsIgnoreCase(rdn.getType())) {
				cn = rdn.getValue().toString();
			}
		}
		return cn;
	}
}
