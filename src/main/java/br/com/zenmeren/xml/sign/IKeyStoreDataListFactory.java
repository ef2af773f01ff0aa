/*
 * Supplies all known keystore descriptions at once, or fails with KeyStoreDataFactoryException.
 */
package br.com.zenmeren.xml.sign;

import br.com.zenmeren.xml.sign.support.KeyStoreDataFactoryException;

import java.util.Collection;

public interface IKeyStoreDataListFactory {
	Collection<IKeyStoreData> getKeyStores() throws KeyStoreDataFactoryException;
}
