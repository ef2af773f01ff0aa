/*
 * Turns an IKeyStoreData description into a private key entry, the input the signing methods take.
 */
package br.com.zenmeren.xml.sign;

import br.com.zenmeren.xml.sign.support.PrivateKeyRecoverException;

import java.security.KeyStore;

public interface IPrivateKeyRecover {
	KeyStore.PrivateKeyEntry load(IKeyStoreData keyStoreData) throws PrivateKeyRecoverException;
}
