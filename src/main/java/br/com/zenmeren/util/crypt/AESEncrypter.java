package br.com.zenmeren.util.crypt;

import br.com.zenmeren.util.config.ConfigPool;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Realiza a operação de criptografar um conteúdo e descriptrografar utilizando
 * a criptografia simétrica AES
 */
public final class AESEncrypter {

    private static final Logger LOG = LoggerFactory.getLogger(AESEncrypter.class);

    //vetor de inicialização fixo
    private static final String IV = "AAAAAAAAAAAAAAAA";
    //chave simétrica padrão, trocada pela chave aes.chave de config.properties
    private static final String KEY = "CHANGE-ME-KEY-16";
    //provider da biblioteca utilizada
    private static final String PROVIDER = "SunJCE";
    //transformação composta de: Nome do algoritmo/Tipo feedback/tipo padding
    private static final String TRANSFORM = "AES/CBC/PKCS5Padding";
    //algoritmo criptgráfico
    private static final String ALGORITHM = "AES";

    private AESEncrypter() {

    }

    //chave de aes.chave em config.properties, ou a padrão
    private static SecretKeySpec chave() {
        return new SecretKeySpec(ConfigPool.getConfig("config").getProperty("aes.chave", KEY).getBytes(StandardCharsets.UTF_8), ALGORITHM);
    }

    /**
     * encrypta o conteúdo recebido
     *
     * @param content conteúdo em String
     * @return conteúdo criptografado em byte[]
     */
    public static byte[] encrypt(String content) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher encripta = Cipher.getInstance(TRANSFORM, PROVIDER);
        SecretKeySpec key = chave();
        encripta.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return encripta.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * descriptografa conteúdo recebido
     *
     * @param content conteúdo criptografado pelo método encrypt
     * @return conteúdo string não criptografado
     */
    public static String decrypt(byte[] content) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher decrypt = Cipher.getInstance(TRANSFORM, PROVIDER);
        SecretKeySpec key = chave();
        decrypt.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(decrypt.doFinal(content), StandardCharsets.UTF_8);
    }

    /**
     * Descriptografa um conteúdo em Base64 composto de cabeçalho, salt de 8
     * bytes e texto cifrado, com chave e IV derivados da senha e do salt.
     * Não é compatível com o método encrypt desta classe.
     */
    public static String decrypt(String source, String password) throws NoSuchAlgorithmException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        final int indexKey = 0;
        final int indexIv = 1;
        final int saltOffset = 8;//bytes
        final int saltSize = 8;//bytes
        final int ciphertextOffset = saltOffset + saltSize;

        final byte[] headerSaltAndCipherText = Base64.getDecoder().decode(source);

        // ---- get salt ----------------
        byte[] salt = Arrays.copyOfRange(headerSaltAndCipherText, saltOffset, saltOffset + saltSize);
        byte[] encrypted = Arrays.copyOfRange(headerSaltAndCipherText, ciphertextOffset, headerSaltAndCipherText.length);

        Cipher aesCBC = Cipher.getInstance("AES/CBC/PKCS5Padding");

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        final byte[][] keyAndIV = bytesToKeyRoutine(aesCBC.getBlockSize(), md5, salt, password.getBytes(StandardCharsets.UTF_8));

        SecretKeySpec key = new SecretKeySpec(keyAndIV[indexKey], ALGORITHM);
        IvParameterSpec iv = new IvParameterSpec(keyAndIV[indexIv]);

        aesCBC.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] decrypted = aesCBC.doFinal(encrypted);

        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * retorna o conteúdo criptografado em Base64.
     */
    public static String criptografarBase64String(String content) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        //valida conteudo
        if (StringUtils.isEmpty(content)) {
            LOG.error("CONTEUDO VEIO NULL OU VAZIO, IMPOSSIVEL CRIPTOGRAFAR!!");
            throw new IllegalArgumentException("Conteudo para criptografar é obrigatorio!");
        }
        //criptografa conteudo e retorna em base64 string
        try {
            return Base64.getEncoder().encodeToString(encrypt(content));
        } catch (Exception e) {
            LOG.error("ERRO AO CRIPTOGRAFAR CONTEUDO: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * retorna conteudo criptografado descriptografado em string
     */
    public static String descriptografarBase64String(String content) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        //valida conteudo
        if (StringUtils.isEmpty(content)) {
            LOG.error("CONTEUDO VEIO NULL OU VAZIO, IMPOSSIVEL DESCRIPTOGRAFAR!!");
            throw new IllegalArgumentException("Conteudo para descriptografar é obrigatorio!");
        }
        //descriptografa e retorna em string
        try {
            return decrypt(Base64.getDecoder().decode(content));
        } catch (IllegalArgumentException e) {
            LOG.error("FALHA AO DECODIFICAR CONTEUDO PARA DESCRIPTOGRAFIA!! VALIDE SE O MESMO ESTÁ EM BASE64!! MOTIVO: {}", e.getMessage());
            throw e;
        } catch (Exception e) {
            LOG.error("ERRO AO DESCRITOGRAFAR CONTEUDO: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Generates a 32-byte key and an initialization vector (IV) with the given
     * salt and password, in the manner of OpenSSL's EVP_BytesToKey function
     * with a single iteration.
     *
     * @param ivLen the length of the generated IV (in bytes)
     * @param messageDigest the message digest algorithm to use
     * @param salt the salt data (8 bytes of data or <code>null</code>)
     * @param data the password data (optional)
     * @return an two-element array with the generated key and IV
     */
    private static byte[][] bytesToKeyRoutine(int ivLen, MessageDigest messageDigest, byte[] salt, byte[] data) {
        final int numberOfDerivedKeys = 2;
        final int indexKey = 0;
        final int indexIv = 1;
        final byte[][] both = new byte[numberOfDerivedKeys][];
        byte[] key = new byte[32];// AES 256 bits
        byte[] messageDigestBuffer = null;
        byte[] iv = new byte[ivLen];

        int keyIx = 0;
        int ivIx = 0;
        int nkey = 32;
        int niv = ivLen;
        both[indexKey] = key;
        both[indexIv] = iv;
        if (data == null) {
            return both;
        }
        int addMessageDigest = 0;
        do {
            messageDigest.reset();
            if (addMessageDigest++ > 0) {
                messageDigest.update(messageDigestBuffer); // digest the previous digest first
            }
            messageDigest.update(data);         // the password
            addSaltToDigest(messageDigest, salt);          // add the salt
            messageDigestBuffer = messageDigest.digest();

            // copy digest bytes into the key, then into the IV
            int i = 0;
            while (i != messageDigestBuffer.length && nkey > 0) {
                key[keyIx++] = messageDigestBuffer[i];
                nkey--;
                i++;
            }
            while (i != messageDigestBuffer.length && niv > 0) {
                iv[ivIx++] = messageDigestBuffer[i];
                niv--;
                i++;
            }

        } while (nkey != 0 || niv != 0);

        return both;
    }

    private static void addSaltToDigest(MessageDigest md, byte[] salt) {
        if (salt != null) {
            md.update(salt, 0, 8); // salt is expected to be 8 bytes
        }
    }

}
