/*
 * Loads a client's X.509 certificate once, in the constructor. It finds the certificate data for
 * the event's CPF/CNPJ through LocalizadorCertCliente and reads the certificate with
 * AssinaturaXML. It then reports the certificate's validity dates and the days remaining. Every
 * later method reads that same certificate, so a certificate that changes afterwards is not
 * reloaded.
 */
package br.com.zenmeren.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import oobj.nfe.util.LocalizadorCertCliente;

import org.apache.log4j.Logger;

public class VencimentoCertificadoUtil {
	private static final String DIAS_RESTANTES = "diasRestantes";
	private static final String DATA_INICIO = "dataInicio";
	private static final String DATA_VENCIMENTO = "dataVencimento";
	private static final Logger LOGGER = Logger.getLogger(VencimentoCertificadoUtil.class);
	private X509Certificate certificado;

	public VencimentoCertificadoUtil(final EmpresaEvent event, final LocalizadorCertCliente locCert)
			throws GeneralSecurityException, IOException {
		final DadosCertCliente dadosCertificado = locCert.localizarDadosCert(event.getSource());
		this.certificado = AssinaturaXML.getX509Certificate(dadosCertificado);

	}

	public Map<String, Object> montarParametrosVencimentoCertificado(final EmpresaEvent event) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		final Map<String, Object> params = new HashMap<String, Object>();
		// Remaining days are computed at call time from the current date, and both dates are
		// formatted as dd/MM/yyyy.
		params.put(DIAS_RESTANTES, validadeCertificado());
		params.put(DATA_INICIO, dateFormat.format(this.certificado.getNotBefore()));
		params.put(DATA_VENCIMENTO, dateFormat.format(this.certificado.getNotAfter()));
		// Event parameters are copied last, so a key such as "diasRestantes" in the event replaces
		// the computed value.
		if ((event.getParams() != null) && !event.getParams().isEmpty()) {
			params.putAll(event.getParams());
		}
		return params;
	}

	public int validadeCertificado() {
		LOGGER.debug("Verificando Certificado");
		return Data.calculaDiasDiferencaEntreDatas(new Date(), this.certificado.getNotAfter());
	}

	public Date getDataVencimentoCertificado() {
		return this.certificado.getNotAfter();
	}

	public String getDataVencimentoCertificadoString() {
		return Data.formatar(this.certificado.getNotAfter(), "dd/MM/yyyy");
	}

}
