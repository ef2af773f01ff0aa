/*
 * Opens a KeyStore from the settings held in an IKeyStoreData description.
 */
package br.com.zenmeren.xml.sign;

import br.com.zenmeren.xml.sign.support.KeyStoreRecoverException;

import java.security.KeyStore;

public interface IKeyStoreRecover {
	KeyStore load(IKeyStoreData keyStoreData) throws KeyStoreRecoverException;
}
