package oobj.nfe.util;

import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.DadosCertCliente;
import br.com.zenmeren.util.UCpfCnpj;

import oobj.nfe.util.exception.CertificadoNaoLocalizadoException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Devolve um dadosCertCliente para o cnpj ou cpf especificado, 
 * baseado no arquivo dadosCert.xml que possui o cnpj/cpf, o tipo e a senha do certificado.
 * 
 */
public class XmlConfigLocalizadorCertCliente implements
		LocalizadorCertCliente {

	private static final Logger LOG = Logger
			.getLogger(XmlConfigLocalizadorCertCliente.class);

	private static final String DADOS_CERT_CONFIG = "dadosCert.xml";

	/**
	 * Keyed by the "name" tag. A later keystore entry with the same name replaces an earlier one,
	 * and an entry without a name is stored under a null key.
	 */
	private static final Map<String, Map<String, String>> MAPA_CERTS = new HashMap<String, Map<String, String>>();
	static {
		// Loaded once, when the class initializes. If dadosCert.xml is missing or unreadable, the
		// RuntimeException fails class initialization and the class cannot be used.
		XMLConfiguration xmlconfig = new XMLConfiguration();
		URL url = Arquivo.getURLRelativaClasspath(DADOS_CERT_CONFIG);
		// a comma in a value, such as a password, is kept and does not split it
		xmlconfig.setDelimiterParsingDisabled(true);
		try {
			xmlconfig.setURL(url);
			xmlconfig.load();
		} catch (Exception e) {
			throw new RuntimeException(
					"Erro ao carregar configuracoes dos dados de certificados!", e);
		}
		Iterator<ConfigurationNode> iter = xmlconfig.getRootNode()
				.getChildren("keystore").iterator();

		while (iter.hasNext()) {
			ConfigurationNode keystore = iter.next();
			String name = getTagValue(keystore, "name");
			Map<String, String> map = new HashMap<String, String>();

			map.put("type", getTagValue(keystore, "type"));
			map.put("password", getTagValue(keystore, "password"));

			MAPA_CERTS.put(name, map);
		}
	}

	/** caminho base onde se encontram os certificados A1 (PKCS12) */
	private String pastaCertificados;

	/**
	 * Construtor para um objeto como localizador de certificados de um cliente.
	 * 
	 * @param file
	 *            caminho base onde se encontram os certificados A1 (PKCS12)
	 */
	public XmlConfigLocalizadorCertCliente(File file) {
		// A null folder falls back to the root "/".
		this(file == null ? "/" : Arquivo.garantirBarraFim(file.getAbsolutePath()));
	}

	/**
	 * Construtor para um objeto como localizador de certificados de um cliente.
	 * 
	 * @param pastaCertificados
	 *            caminho base onde se encontram os certificados A1 (PKCS12)
	 */
	public XmlConfigLocalizadorCertCliente(String pastaCertificados) {
		// Used as a plain prefix to the file name, so it must already end with a separator.
		this.pastaCertificados = pastaCertificados;

		LOG.debug("Pasta de certificados: " + pastaCertificados);
	}

	/**
	 * Returns the value of the first child with the given tag, or null when there is none.
	 */
	private static String getTagValue(ConfigurationNode keystore, String tagName) {
		@SuppressWarnings("unchecked")
		List<ConfigurationNode> children = keystore.getChildren(tagName);
		if (children.size() == 0)
			return null;

		return (String) children.get(0).getValue();
	}

	/**
	 * Localiza os dados do certificado para o cpf ou cnpj de um cliente.
	 * Procura pelo cnpj completo e, se nao encontrar, pelo cnpj base.
	 * 
	 * @param cnpj cnpj do cliente
	 * @return dados do certificado a ser utilizado para o cnpj
	 * @throws CertificadoNaoLocalizadoException quando o cnpj nao esta configurado
	 * @throws IllegalArgumentException quando o certificado nao pode ser lido
	 */
	@Override
	public DadosCertCliente localizarDadosCert(UCpfCnpj cnpj) {
		DadosCertCliente dados = new DadosCertCliente();

		// The full digits are tried first, and the CNPJ base only if they have no entry. So a
		// per-branch entry takes precedence over one for the whole company.
		String name = cnpj.getNoMask();
		Map<String, String> map = MAPA_CERTS.get(name);
		if (map == null) {
			name = cnpj.getCnpjBase().getNoMask();
			map = MAPA_CERTS.get(name);
		}

		if (map == null) {
			throw new CertificadoNaoLocalizadoException(String.format(
					"Dados do certificado do cnpj %s nao estao configurados",
					cnpj.getNoMask()));
		}

		String type = map.get("type");

		// For PKCS11 the configured name itself becomes the keystore path, and no password is set.
		if ("PKCS11".equals(type)) {
			dados.setKeystorePath(name);
			dados.setKeystoreType(type);
		} else if ("PKCS12".equals(type)) {
			// Example: folder "/certs/" and name "12345678" give "/certs/12345678.p12".
			String path = pastaCertificados + name + ".p12";
			try {
				dados.setKeystoreByteArray(FileUtils
						.readFileToByteArray(new File(path)));
			} catch (IOException e) {
				throw new IllegalArgumentException(
						"Falha ao ler o conteudo do certificado em " + path, e);
			}
			dados.setKeystorePath(path);
			dados.setKeystoreType(type);
			dados.setKeystorePass(map.get("password"));
			dados.setKeyAlias("");
		} else {
			throw new IllegalArgumentException(String.format(
					"Tipo de certificado invalido para %s: %s", name, type));
		}

		return dados;
	}

}
