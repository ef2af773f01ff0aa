/*
 * Provides static hashing helpers and an RSA helper instance that pairs a private-key encrypt with
 * a public-key decrypt. Tomcat-style credential hashes run through gerarHash and are then
 * hex-encoded, and gerarHashLong folds an MD5 digest into a signed long. Key pairs are written as
 * Base64 text of their X.509 or PKCS#8 encodings and read back by the matching loader. Each
 * encriptar overload passes the ciphertext to ArquivoCompress.zip and then to Base64. Each
 * decriptar overload undoes those steps in reverse order, so the two sides must keep the same
 * chain.
 */
package br.com.zenmeren.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.zip.Deflater;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

public class Cripto {
    private static final String ERRO_INESPERADO = "Erro inesperado: ";
    public static final String HASH_ALGORITHM_MD5 = "MD5";
    public static final String HASH_ALGORITHM_SHA1 = "SHA1";

    /**
     * RSA factory built once per instance; only the overloads taking a modulus and exponent use
     * it, to turn those numbers into key objects.
     */
    private final KeyFactory keyf;

    /**
     * A missing RSA provider makes the constructor throw an Error instead of a checked exception.
     */
    public Cripto() {
        try {
            keyf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Gera um hash para ser usado com o Realm do Tomcat.
     *
     * @param username O nome de usuário.
     * @param password A senha.
     * @param realm O nome do Realm.
     * @return O hash MD5 em formato HEX.
     */
    public static String gerarHashTomcat(String username, String password, String realm) {
        return gerarHashTomcat(username, password, realm, HASH_ALGORITHM_MD5, null);
    }

    /**
     * Gera um hash para ser usado com o Realm do Tomcat.
     *
     * @param username O nome de usuário.
     * @param password A senha.
     * @param realm O nome do Realm.
     * @param algorithm O algoritmo a ser utilizado: "MD5" ou "SHA1". Nulo
     * defaulta para "MD5".
     * @param encoding Não utilizado.
     * @return O hash em formato HEX.
     */
    public static String gerarHashTomcat(String username, String password, String realm, String algorithm, String encoding) {
        // Null and empty values are rejected alike, so an empty username, password or realm never
        // reaches the digest.
        if ((username == null) || ("".equals(username))) {
            throw new RuntimeException("'username' cannot be empty.");
        }

        if ((password == null) || ("".equals(password))) {
            throw new RuntimeException("'password' cannot be empty.");
        }

        if ((realm == null) || ("".equals(realm))) {
            throw new RuntimeException("'realm' cannot be empty.");
        }

        // Matching is case-insensitive, and the value is passed to MessageDigest exactly as given;
        // null or empty falls back to MD5.
        if ((algorithm == null) || ("".equals(algorithm))) {
            algorithm = HASH_ALGORITHM_MD5;
        } else if (!(algorithm.equalsIgnoreCase(HASH_ALGORITHM_MD5) || algorithm.equalsIgnoreCase(HASH_ALGORITHM_SHA1))) {
            throw new RuntimeException("'algorithm' must be 'MD5' or 'SHA1'.");
        }

        // Order is username, realm, password, e.g. "bob:app:secret".
        final String toBeHashed = username + ":" + realm + ":" + password;
        byte[] bytes = gerarHash(toBeHashed, algorithm);
        // converter para hex
        return Hex.encodeHexString(bytes);

    }

    /**
     * Cria um hash MD5 ou SHA1 de uma frase.
     *
     * @param frase A frase a partir do qual o hash será gerado.
     * @param algoritmo O algoritmo. Válidos: "MD5" ou "SHA1".
     * @return O vetor de bytes correspondente ao hash gerado.
     */
    public static byte[] gerarHash(String frase, String algoritmo) {
        try {
            MessageDigest md5 = MessageDigest.getInstance(algoritmo);
            // getBytes() without arguments uses the platform default charset, so non-ASCII input
            // can hash differently on other machines.
            md5.update(frase.getBytes());
            return md5.digest();

        } catch (NoSuchAlgorithmException e) {
            // algoritmo desconhecido: retorna vetor vazio
        }
        // Reached only for an unknown algorithm; callers then get an empty array, which Hex
        // encodes as an empty string.
        return new byte[0];
    }

    public static long gerarHashLong(String msg) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM_MD5);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("erro inesperado", e);
        }
        md.update(msg.getBytes());
        byte[] bytes = md.digest();
        // An MD5 digest is 16 bytes, so stringHexa yields 32 hex digits; the substring below keeps
        // the last 16, i.e. the low 8 bytes.
        String hexa = stringHexa(bytes);
        // pegar apenas os 16 digitos finais
        hexa = hexa.substring(hexa.length() - 16, hexa.length());
        int first = Integer.parseInt("" + hexa.charAt(0), 16);
        // Sixteen hex digits starting at 8 or above exceed Long.MAX_VALUE and would make parseLong
        // throw. E.g. "a123456789abcdef": 10 & 7 = 2, giving "-2123456789abcdef", which parses to
        // a negative value.
        if (first > 7) {
            // impedir estouro de codigo numerico. ficara negativo, mas o importante é ser unico
            hexa = "-" + (first & 7) + hexa.substring(1);
        }
        return Long.parseLong(hexa, 16);
    }

    /**
     * Builds lowercase two-digit hex per byte; the nibble masks undo sign extension, so byte -1
     * becomes 0xF0 | 0xF = 255, "ff".
     */
    private static String stringHexa(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int parteAlta = ((bytes[i] >> 4) & 0xf) << 4;
            int parteBaixa = bytes[i] & 0xf;
            // A zero high nibble means toHexString returns one digit, e.g. 0x0a gives "a", so the
            // leading '0' keeps every byte at two characters.
            if (parteAlta == 0) {
                s.append('0');
            }
            s.append(Integer.toHexString(parteAlta | parteBaixa));
        }
        return s.toString();
    }

    /**
     * Key size is left to the provider default, since no initialize call is made.
     */
    public static KeyPair gerarParChaves() {
        try {
            final KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
            return keygen.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(ERRO_INESPERADO + e.getMessage(), e);
        }
    }

    public static void savePublicKeyAsFile(String path, String filename, PublicKey pub) throws IOException {
        // The Base64 text written here is what loadPublicKeyFromFile decodes back into an X.509
        // spec.
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(pub.getEncoded());
        Arquivo.salvarArquivo(new File(path + "/" + filename), Base64.encodeBytes(x509EncodedKeySpec.getEncoded()));
    }

    public static PublicKey loadPublicKeyFromFile(String path, String filename, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return loadPublicKeyFromFile(path + "/" + filename, algorithm);
    }

    public static PublicKey loadPublicKeyFromFile(String pathPublicKey, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Reads the whole file with the default charset and decodes it as Base64, so the file must
        // hold only the text savePublicKeyAsFile wrote.
        String encodedKey = FileUtils.readFileToString(new File(pathPublicKey), Charset.defaultCharset());
        byte[] encodedPublicKey = Base64.decodeString(encodedKey);

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedPublicKey);
        return keyFactory.generatePublic(publicKeySpec);
    }

    public static void savePrivateKeyAsFile(String path, String filename, PrivateKey prk) throws IOException {
        // PKCS#8 is the format loadPrivateKeyFromFile expects; saving with another encoding would
        // make generatePrivate fail.
        PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(prk.getEncoded());
        // converter para base64
        Arquivo.salvarArquivo(new File(path + "/" + filename), Base64.encodeBytes(pkcs8EncodedKeySpec.getEncoded()));
    }

    public static PrivateKey loadPrivateKeyFromFile(String path, String filename, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return loadPrivateKeyFromFile(path + "/" + filename, algorithm);
    }

    public static PrivateKey loadPrivateKeyFromFile(String pathPrivateKey, String algorithm) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        String encodedKey = FileUtils.readFileToString(new File(pathPrivateKey), Charset.defaultCharset());
        byte[] encodedPrivateKey = Base64.decodeString(encodedKey);

        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);
        return keyFactory.generatePrivate(privateKeySpec);
    }

    /**
     * The transformation is taken from the key's algorithm name, so a non-RSA key selects a
     * different cipher.
     */
    public String encriptar(String mensagem, PrivateKey prk) {
        try {
            byte[] data = mensagem.getBytes(StandardCharsets.UTF_8);
            // 245 is a 256-byte (2048-bit) RSA block minus the 11 bytes of PKCS#1 v1.5 padding;
            // longer UTF-8 input is refused before any cipher work.
            if (data.length > 245) {
                throw new IllegalArgumentException("Mensagem muito grande (numero de bytes em UTF-8 nao pode exceder 245 bytes: " + data.length + ")");
            }
            final Cipher cipher = Cipher.getInstance(prk.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, prk);
            final byte[] encrypted = cipher.doFinal(data);
            // ArquivoCompress.zip with entry name "a" wraps the ciphertext; decriptar calls
            // ArquivoCompress.unzip before deciphering, so both steps must stay in step.
            byte[] compressed = ArquivoCompress.zip(encrypted, Deflater.BEST_COMPRESSION, "a");
            return Base64.encodeBytes(compressed);
        } catch (Exception e) {
            throw new RuntimeException(ERRO_INESPERADO + e.getMessage(), e);
        }
    }

    /**
     * Modulus and exponent arrive as base-36 text, converted by makeBI.
     */
    public String encriptar(String mensagem, String modulo, String expoente) throws InvalidKeySpecException {
        return encriptar(mensagem, makeBI(modulo), makeBI(expoente));
    }

    public String encriptar(String mensagem, BigInteger modulo, BigInteger expoente) throws InvalidKeySpecException {
        RSAPrivateKeySpec kspr = new RSAPrivateKeySpec(modulo, expoente);
        // The private exponent goes into a private key; decriptar with the same modulus and the
        // public exponent reverses the result.
        PrivateKey prk = keyf.generatePrivate(kspr);
        return encriptar(mensagem, (RSAPrivateKey) prk);
    }

    private BigInteger makeBI(String bi) {
        // Parses radix 36 (digits 0-9 then a-z), e.g. "zz" is 35*36 + 35 = 1295; other characters
        // throw NumberFormatException.
        return new BigInteger(bi, 36);
    }

    public String encriptar(String mensagem, RSAPrivateKey prk) {
        try {
            byte[] data = mensagem.getBytes(StandardCharsets.UTF_8);
            if (data.length > 245) {
                throw new IllegalArgumentException("Mensagem muito grande (numero de bytes em UTF-8 nao pode exceder 245 bytes: " + data.length + ")");
            }
            // Uses "RSA" regardless of the key's own algorithm name, unlike the PrivateKey
            // overload.
            final Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, prk);
            byte[] encrypted = cipher.doFinal(data);
            return Base64.encodeBytes(ArquivoCompress.zip(encrypted, Deflater.BEST_COMPRESSION, "a"));
        } catch (Exception e) {
            throw new RuntimeException(ERRO_INESPERADO + e.getMessage(), e);
        }
    }

    public String decriptar(String mensagem, String modulo, String expoente) throws InvalidKeySpecException {
        return decriptar(mensagem, makeBI(modulo), makeBI(expoente));
    }

    /**
     * Builds a public key from the numbers; it must share the modulus with the private key that
     * encrypted the message.
     */
    public String decriptar(String mensagem, BigInteger modulo, BigInteger expoente) throws InvalidKeySpecException {
        RSAPublicKeySpec kspu = new RSAPublicKeySpec(modulo, expoente);
        PublicKey prk = keyf.generatePublic(kspu);
        return decriptar(mensagem, (RSAPublicKey) prk);
    }

    public String decriptar(String mensagem, RSAPublicKey puk) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, puk);
            // Steps run in reverse of encriptar: Base64 decode, unzip, then RSA; output bytes are
            // read as UTF-8 as on the encrypting side.
            byte[] decrypted = cipher.doFinal(ArquivoCompress.unzip(Base64.decodeString(mensagem)));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(ERRO_INESPERADO + e.getMessage(), e);
        }
    }

    public String decriptar(String mensagem, PublicKey puk) {
        try {
            // Like the PrivateKey encriptar, the cipher name comes from the key, so both sides
            // must hold keys of the same algorithm.
            final Cipher cipher = Cipher.getInstance(puk.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, puk);
            byte[] decrypted = cipher.doFinal(ArquivoCompress.unzip(Base64.decodeString(mensagem)));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(ERRO_INESPERADO + e.getMessage(), e);
        }
    }
}
