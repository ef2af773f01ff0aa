/*
 * Combines several trust managers into one X509TrustManager that accepts a certificate chain when
 * any X509 member accepts it. Both checks try members in list order and stop at the first success.
 * If none succeeds, the last rejecting member's exception is thrown. Accepted issuers are all
 * members' issuers merged, duplicates kept.
 */
package br.com.zenmeren.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CompositeX509TrustManager implements X509TrustManager {

	private final List<TrustManager> trustManagers;

	public CompositeX509TrustManager(List<TrustManager> trustManagers) {
		// The copy keeps later changes to the caller's list from affecting this manager.
		this.trustManagers = ImmutableList.copyOf(trustManagers);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Thrown only when the list is empty or holds no X509TrustManager.
		CertificateException falha = new CertificateException("Nenhum TrustManager confia no certificado");
		
		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager) {
				try {
					((X509TrustManager) trustManager).checkClientTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					// Each rejection overwrites the previous one, so if A then B both reject, B's
					// exception is thrown.
					falha = e;
				}
			}
		}
		
		throw falha;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		CertificateException falha = new CertificateException("Nenhum TrustManager confia no certificado");
		
		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager) {
				try {
					((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
					return;
				} catch (CertificateException e) {
					falha = e;
				}
			}
		}
		
		throw falha;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		ImmutableList.Builder<X509Certificate> issuers = ImmutableList.<X509Certificate>builder();
		
		for (TrustManager trustManager : trustManagers) {
			if (trustManager instanceof X509TrustManager) {
				// Issuers are appended in member order.
				issuers.add(((X509TrustManager) trustManager).getAcceptedIssuers());
			}
		}
		
		return Iterables.toArray(issuers.build(), X509Certificate.class);
	}

}
