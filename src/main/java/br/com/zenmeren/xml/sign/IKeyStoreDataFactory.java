/*
 * Resolves keystore data for a CPF/CNPJ document, clears it for a document, and tells whether a
 * document is the default company.
 */
package br.com.zenmeren.xml.sign;

import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.xml.sign.support.KeyStoreDataFactoryException;

public interface IKeyStoreDataFactory {
	IKeyStoreData getKeystoreData(UCpfCnpj documento) throws KeyStoreDataFactoryException;

	void clearKeystoreData(UCpfCnpj documento);

	boolean isEmpresaDefault(UCpfCnpj documento);
}
