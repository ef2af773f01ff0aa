/*
 * Computes a digest of one element of a DOM document. The first element with the given tag name is
 * serialized to bytes, canonicalized with inclusive XML canonicalization, and hashed with SHA-1 or
 * SHA-256; some variants then encode the result in Base64. The String overloads parse the XML with
 * DOMUtil.parseSingleLine first. Errors are rethrown as DigestValueRuntimeException.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.exception.DigestValueRuntimeException;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class DigestValueUtil {


	public static byte[] calcularDigestSha256(final Document document, final String subTag) {
		return calcularDigest(document, subTag, ALGORITHM.SHA256);

	}

	public static byte[] calcularDigest(final Document document, final String subTag, final ALGORITHM algorithm) {
		// Canonicalizer.getInstance needs the XML security library's algorithm registry, so
		// initialization runs here if it has not happened yet.
		if (!Init.isInitialized()) {
			Init.init();
		}
		try {
			final Canonicalizer canonicalizer = Canonicalizer
					.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
			// Merges adjacent text nodes, which modifies the caller's document as a side effect.
			document.normalize();		
			// Only the first match is digested; any later elements with the same name are ignored.
			Element el = ((Element) document.getElementsByTagName(subTag).item(0));
			final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			final Source xmlSource = new DOMSource(el);
			final Result outputTarget = new StreamResult(outputStream);
			// A Transformer with no stylesheet copies the element unchanged into bytes, and the
			// canonicalizer then parses those bytes again.
			TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);
			return algorithm.calcule(canonicalizer.canonicalize(outputStream.toByteArray()));
		} catch (Exception e) {
			throw new DigestValueRuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	/**
	 * Encodes the SHA-1 digest, not SHA-256, and returns the Base64 text as bytes.
	 */
	public static byte[] calcularDigestCodificadoEmBase64(final Document document, final String subTag) {
		return Base64.encodeBase64(calcularDigest(document, subTag));
	}

	public static byte[] calcularDigest(final Document document, final String subTag) {
		return calcularDigest(document, subTag, ALGORITHM.SHA1);

	}
	
    public static String calcularDigestBase64String(final String xml, final String subTag) {
        try {
            final Document document = DOMUtil.parseSingleLine(xml);
            return Base64.encodeBase64String(calcularDigest(document, subTag));
        } catch (Exception e) {
            throw new DigestValueRuntimeException("Erro inesperado: " + e.getMessage(), e);
        }
    }
    
    public static String calcularDigestSHA256Base64String(final String xml, final String subTag) {
        try {
            final Document document = DOMUtil.parseSingleLine(xml);
            return Base64.encodeBase64String(calcularDigest(document, subTag, ALGORITHM.SHA256));
        } catch (SAXException e) {
			throw new DigestValueRuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
    }

	enum ALGORITHM {
		SHA1, SHA256;

		/**
		 * Any constant other than SHA1 is hashed with SHA-256.
		 */
		byte[] calcule(final byte[] data) {
			if (this == SHA1) {
				return DigestUtils.sha1(data);
			}
			return DigestUtils.sha256(data);
		}
	}

	static {
		Init.init();
	}
	private DigestValueUtil() {

	}

}
