/*
 * Walks the KeyInfo entries in order and returns the first public key any of them yields, wrapped
 * in a KeySelectorResult.
 */
package br.com.zenmeren.xml.sign.internal;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Seleciona a chave publica da assinatura a partir do certificado do X509Data (o que as
 * assinaturas geradas aqui carregam) ou do KeyValue do KeyInfo.
 */
public class KeyValueKeySelector extends KeySelector {

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
            XMLCryptoContext context) throws KeySelectorException {
        // A signature without KeyInfo fails at once.
        if (keyInfo == null) {
            throw new KeySelectorException("Assinatura sem KeyInfo");
        }
        for (Object info : keyInfo.getContent()) {
            PublicKey key = null;
            if (info instanceof X509Data) {
                // Only the first X509Certificate is used. An X509Data with no certificate moves
                // the search on to the next KeyInfo entry.
                for (Object data : ((X509Data) info).getContent()) {
                    if (data instanceof X509Certificate) {
                        key = ((X509Certificate) data).getPublicKey();
                        break;
                    }
                }
            } else if (info instanceof KeyValue) {
                key = getPublicKey((KeyValue) info);
            }
            if (key != null) {
                // key is reassigned inside the loop, so the anonymous result class captures this
                // final copy instead.
                final PublicKey publicKey = key;
                return new KeySelectorResult() {
                    @Override
                    public Key getKey() {
                        return publicKey;
                    }
                };
            }
        }
        // Reached when KeyInfo is empty or no entry yielded a key.
        throw new KeySelectorException("Nenhuma chave encontrada no KeyInfo");
    }

    private static PublicKey getPublicKey(KeyValue keyValue) throws KeySelectorException {
        try {
            // A KeyException from a KeyValue that cannot be read is rethrown as
            // KeySelectorException.
            return keyValue.getPublicKey();
        } catch (java.security.KeyException e) {
            throw new KeySelectorException(e);
        }
    }
}
