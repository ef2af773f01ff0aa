package oobj.nfe.util;

import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

/**
 * Looks up certificate data by a client's CPF or CNPJ.
 */
public interface LocalizadorCertCliente {

	/**
	 * Localiza os dados do certificado para o cpf ou cnpj de um cliente.
	 * @throws CertificadoNaoLocalizadoException quando não localiza o certificado do cpf/cnpj informado
	 */
	DadosCertCliente localizarDadosCert(UCpfCnpj cpfCnpj)
			throws CertificadoNaoLocalizadoException;

}
