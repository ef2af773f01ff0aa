/*
 * Computes MD5 digests of UTF-8 text and renders them as lowercase hex. One MessageDigest, created
 * in the static block, is shared by all callers.
 */
package br.com.zenmeren.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Utilitario para gerar hash MD5 de textos.
 *
 */
public class HashUtil {

	private static final Logger LOGGER = LogManager.getLogger(HashUtil.class);

	private static final String ALGORITHM = "MD5";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private static MessageDigest md;

	static {
		try {
			md = MessageDigest.getInstance(ALGORITHM);
		} catch(NoSuchAlgorithmException ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}

	public static String gerarHashMD5(String conteudo) {
		byte[] array = gerarByteDataDeMd5(conteudo);
		return bytesToHex(array);
	}

	public static byte[] gerarByteDataDeMd5(String conteudo) {
		// Calls are serialized on the class because the shared digest keeps state between update
		// and digest; digest() resets it for the next call.
		synchronized (HashUtil.class) {
			md.update(conteudo.getBytes(UTF_8));
			return md.digest();
		}
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte aByte : bytes) {
			// Each byte becomes two hex digits, negatives included (-1 gives "ff"), so an MD5
			// digest yields 32 characters.
			sb.append(String.format("%02x", aByte));
		}
		return sb.toString();
	}
}
