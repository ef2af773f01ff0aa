/*
 * Signs a DOM document with a private key entry under a given signature id, checks signatures
 * across the document or at a named tag, and removes a signature. The longer sign overload adds
 * the Boolean flags keyInfo and x509Information; validation reports failure by throwing
 * SignatureInvalidException, not by a return value.
 */
package br.com.zenmeren.xml.sign;

import br.com.zenmeren.xml.sign.support.SignException;
import br.com.zenmeren.xml.sign.support.SignatureInvalidException;

import java.security.KeyStore;

import org.w3c.dom.Document;

public interface ISignature {
	Document sign(KeyStore.PrivateKeyEntry privateKeyEntry, Document docDom, final String idAssinatura) throws SignException;

	Document sign(KeyStore.PrivateKeyEntry privateKeyEntry, Document docDom, final String idAssinatura, Boolean keyInfo,
			Boolean x509Information) throws SignException;

	void signatureIsValid(Document xmlDoc, final String tagLocation) throws SignatureInvalidException;

	void signatureIsValid(Document xmlDoc) throws SignatureInvalidException;

	void removeSignature(Document docDom);
}
