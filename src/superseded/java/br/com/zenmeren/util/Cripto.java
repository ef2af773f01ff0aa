package br.com.zenmeren.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.Deflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.catalina.realm.RealmBase;
import org.apache.commons.lang.StringUtils;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Classe utilitario para criptografia.
 * Esta implementacao trabalha com criptografia RSA assimetrica. 
 */
public class Cripto
{
	public static final String HASH_ALGORITHM_MD5 = "MD5";
	public static final String HASH_ALGORITHM_SHA1 = "SHA1";
	private final KeyFactory keyf;

	public Cripto()
	{
		try
		{
			// Every Java platform must provide an RSA KeyFactory, so this failure is not expected
			// in practice.
			keyf = KeyFactory.getInstance("RSA");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ExceptionInInitializerError(e);
		}

	}
	
	/**
	 * 
	 * @param mensagem deve ter NO MAXIMO 245 bytes (em UTF-8).
	 * @param prk a chave privada.
	 * @return a mensagem criptografada.
	 */
	public String encriptar(String mensagem, RSAPrivateKey prk)
	{
		try
		{
			byte[] data = mensagem.getBytes("UTF-8");
			// 245 = 256 - 11: a 2048-bit modulus is 256 bytes, and the PKCS#1 v1.5 padding used by
			// the default "RSA" cipher takes 11 of them.
			if (data.length > 245)
				throw new IllegalArgumentException("Mensagem muito grande " +
					"(numero de bytes em UTF-8 nao pode exceder 245 bytes: " +
					data.length + ")");
			
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, prk); 
			byte[] encrypted = cipher.doFinal(data);
			BASE64Encoder encoder = new BASE64Encoder();
			// decriptar undoes these steps in reverse order (Base64, unzip, decrypt), so both
			// methods must change together.
			return encoder.encode(
					// O conteudo criptografado eh compactado antes da
					// codificacao em Base64.
					Arquivo.zip(encrypted, Deflater.BEST_COMPRESSION, "a"));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (BadPaddingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		
	}
	
	
	/**
	 * Encriptar usando a chave privada.
	 * @param mensagem
	 * @param modulo o modulo da chave privada.
	 * @param expoente o expoente da chave privada.
	 * @return a mensagem criptografada.
	 */
	public String encriptar(String mensagem, BigInteger modulo,
				BigInteger expoente)
				throws InvalidKeySpecException
	{
		// The cast holds because an RSA KeyFactory builds RSA keys from an RSA spec.
		RSAPrivateKeySpec kspr = new RSAPrivateKeySpec(modulo, expoente);
		PrivateKey prk = keyf.generatePrivate(kspr);
		return encriptar(mensagem, (RSAPrivateKey) prk);
	}
	
	
	/**
	 * Encriptar usando a chave privada.
	 * @param mensagem
	 * @param modulo o modulo da chave privada no formato String no radix 36.
	 * @param expoente o expoente da chave privada no formato String no
	 * radix 36.
	 * @return a mensagem criptografada.
	 */
	public String encriptar(String mensagem, String modulo, String expoente)
				throws InvalidKeySpecException
	{
		return encriptar(mensagem, makeBI(modulo), makeBI(expoente));
	}
	
	/**
	 * Converte uma String no radix 36 em BigInteger.
	 */
	private BigInteger makeBI(String bi)
	{
		// Radix 36 uses the digits 0-9 and then the letters a-z, so "z" is 35 and "10" is 36. Any
		// other character raises NumberFormatException.
		return new BigInteger(bi, Character.MAX_RADIX);
	}
	
	/**
	 * Descriptografar usando a chave pubica no formato modulo e expoente.
	 */
	public String decriptar(String mensagem, BigInteger modulo,
				BigInteger expoente)
			throws InvalidKeySpecException
	{
		RSAPublicKeySpec kspu = new RSAPublicKeySpec(modulo, expoente);
		PublicKey prk = keyf.generatePublic(kspu);
		return decriptar(mensagem, (RSAPublicKey) prk);
	}
	
	/**
	 * Descriptografar usando a chave pubica no formato String.
	 */
	public String decriptar(String mensagem, String modulo, String expoente)
		throws InvalidKeySpecException
	{
		return decriptar(mensagem, makeBI(modulo), makeBI(expoente));		
	}
	
	/**
	 * Descriptografar usando a chave publica.
	 */
	public String decriptar(String mensagem, RSAPublicKey puk)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, puk); 
			BASE64Decoder decoder = new BASE64Decoder();
			byte[] decrypted = cipher.doFinal(
					// O conteudo foi compactado antes da codificacao em
					// Base64.
					Arquivo.unzip(decoder.decodeBuffer(mensagem)));
			// The bytes are read back as UTF-8, the encoding encriptar used.
			return new String(decrypted, "UTF-8");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (NoSuchPaddingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (IllegalBlockSizeException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (BadPaddingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		
	}
	

	/**
	 * Digests "username:realm:password", the form Tomcat's realm digest uses. A null or empty
	 * username, password or realm throws. A blank algorithm becomes MD5, and only MD5 or SHA1 (in
	 * any case) pass. A blank encoding becomes UTF-8.
	 */
	public static String gerarHashTomcat(String username, String password, 
			String realm, String algorithm, String encoding)
	{
		if (username == null || "".equals(username))
			throw new RuntimeException("'username' cannot be empty.");
		if (password == null || "".equals(password))
			throw new RuntimeException("'password' cannot be empty.");
		if (realm == null || "".equals(realm))
			throw new RuntimeException("'realm' cannot be empty.");
		if (algorithm == null || "".equals(algorithm))
 			algorithm = HASH_ALGORITHM_MD5;
		else if (!algorithm.equalsIgnoreCase(HASH_ALGORITHM_MD5) &&
				!algorithm.equalsIgnoreCase(HASH_ALGORITHM_SHA1))
			throw new RuntimeException("'algorithm' must be " +
					"'MD5' or 'SHA1'.");
		encoding = StringUtils.isNotBlank(encoding)? encoding: "UTF-8";
		return RealmBase.Digest(
				username + ":" + realm + ":" + password,
				algorithm, encoding);				
	}
	
	public static void main(String[] args)
	{
		String hash = gerarHashTomcat("admin", "admin", "exemplo-nfe");
		System.out.println(hash);
	}
	
	/**
	 * Shortcut that uses MD5 and UTF-8.
	 */
	public static String gerarHashTomcat(String username, String password, 
			String realm)
	{
		return gerarHashTomcat(username, password, realm,
				HASH_ALGORITHM_MD5, null);
	}
	
	public static KeyPair gerarParChaves()
	{
		try
		{
			// There is no initialize call, so the key size is the provider's default; encriptar's
			// 245-byte limit matches a 2048-bit modulus.
			KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
			return keygen.generateKeyPair();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}		
	}
}
