/*
 * Signs and verifies XML digital signatures (XML-DSig) on a DOM document, using a private key and
 * X.509 certificate loaded from a PKCS#11 token, a PKCS#12 or JKS keystore, or a Dinamo HSM. The
 * constructors that take key material fill privateKey and cert and mark the instance as a signer;
 * the Document-only constructor is for verification. Signing either adds an enveloped signature
 * inside each target element (assinar), or runs in two steps for an external signer:
 * getSignedInfoOctet produces the canonical SignedInfo bytes, and assinarSignedInfo or encriptar
 * sign bytes with the loaded key. Verification finds Signature elements by local name and checks
 * each one against the public key of the certificate in its own KeyInfo. nodeList and
 * xmlSignatureList cache the located signatures, and setDocument resets them.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.hsm.FornecedorHsm;
import br.com.zenmeren.hsm.dinamo.DinamoHsmKeystoreType;
import br.com.zenmeren.util.ca.CNPJPKCS11Manager;
import br.com.zenmeren.util.ca.Extrator;
import br.com.zenmeren.util.ca.SimplePKCS11Manager;
import br.com.zenmeren.util.xml.DOMUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.DigesterOutputStream;
import org.apache.xml.security.utils.SignerOutputStream;
import org.apache.xml.security.utils.UnsyncBufferedOutputStream;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AssinaturaXML {

    private static final Logger LOG = Logger.getLogger(AssinaturaXML.class);

    /**
     * URI base usada na criacao das XMLSignature.
     */
    private static final String BASE_URI = "http://xml-security";

    static {
        // Registers the Santuario algorithms and resolvers once, when the class loads, before any
        // XMLSignature or Transforms object is built.
        Init.init();
        try {
            // An empty prefix makes Santuario write Signature elements in the default namespace,
            // with no "ds:" prefix; if this fails, the exception aborts class initialization.
            Constants.setSignatureSpecNSprefix("");
        } catch (XMLSecurityException e) {
            throw new RuntimeException("Erro inesperado", e);
        }
    }

    /**
     * True only after a constructor that loads key material; getSignedInfoOctet refuses to run
     * when it is false.
     */
    private boolean assinador = false;
    private Document doc;
    /**
     * Filled by each call to getSignatureList; getXMLSignature reads it to build xmlSignatureList.
     */
    private NodeList nodeList;
    /**
     * Built once, lazily, by getXMLSignature and kept until setDocument clears it, so later
     * getSignatureList calls do not rebuild it.
     */
    private List<XMLSignature> xmlSignatureList;

    /**
     * Both stay null on a verification-only instance, and also when no branch of the key loading
     * matches.
     */
    private PrivateKey privateKey;
    private X509Certificate cert;

    /**
     * Verification-only instance: it has no key or certificate, so it can verify signatures and
     * read them but cannot sign.
     */
    public AssinaturaXML(Document doc) {
        Args.notNull(doc, "doc");
        this.doc = doc;
        this.assinador = false;
    }

    /**
     * The meaning of keyStore depends on keyStoreType, compared case-insensitively: for PKCS11 it
     * is a CNPJ that selects the token, and for PKCS12 or JKS it is a file path. With any other
     * type, no key is loaded even though assinador becomes true.
     */
    public AssinaturaXML(Document doc, String keyStore, String keyStoreType,
					     String keyAlias, String keyStorePass)

		throws GeneralSecurityException, IOException {

        Args.notNull(keyStore, "keyStore");

        this.doc = doc;
        this.assinador = true;

        if ("PKCS11".equalsIgnoreCase(keyStoreType)) {
            // keyStore recebe o CNPJ que seleciona o token PKCS#11
            UCpfCnpj cnpj = new UCpfCnpj(keyStore);
            KeyStore ks = CNPJPKCS11Manager.getInstance()
                                           .getKeyStore(cnpj);
            initCert(ks);
        } else if ("PKCS12".equalsIgnoreCase(keyStoreType) || "JKS".equalsIgnoreCase(keyStoreType)) {
            initCert(keyStore, keyStoreType, keyAlias, keyStorePass);
        }
    }

    /**
     * Takes the first alias the token enumerates and reads its key with a null password, so the
     * token must already be logged in; an empty store makes nextElement throw
     * NoSuchElementException.
     */
    private void initCert(KeyStore pkcs11KeyStore)
        throws GeneralSecurityException {

        // Get the first alias from the store
        String alias = pkcs11KeyStore.aliases().nextElement();

        // Get the private key (without a password)
        this.privateKey = (PrivateKey) pkcs11KeyStore.getKey(alias, null);

        // Get the corresponding certificate
        this.cert = (X509Certificate) pkcs11KeyStore.getCertificate(alias);
    }

    private void initCert(String keyStore, String keyStoreType,
						  String keyAlias, String keyStorePass)
        throws GeneralSecurityException, IOException {

        // try-with-resources closes the file once the keystore has been loaded from it.
        try (InputStream fis = new FileInputStream(keyStore)) {
            initCert(fis, keyStoreType, keyAlias, keyStorePass);
        }
    }

    /**
     * keyStorePass must be non-null, because it is converted with toCharArray; it is used both to
     * unlock the store and as the key password.
     */
    private void initCert(InputStream keyStore, String keyStoreType,
						  String keyAlias, String keyStorePass)
        throws GeneralSecurityException, IOException {

        KeyStore ks = KeyStore.getInstance(keyStoreType);
        ks.load(keyStore, keyStorePass.toCharArray());

        String alias; // nome da chave do certificado dentro do keystore

        // O alias p/ JKS é informado como parâmetro
        if ("jks".equalsIgnoreCase(keyStoreType)) {
            privateKey = (PrivateKey) ks.getKey(keyAlias,
												keyStorePass.toCharArray());
            alias = keyAlias;

        } else { // Para pkcs12 e outros, usa-se a primeira chave
            // For PKCS#12 the entry chosen is the first alias in the keystore's enumeration order,
            // so a file with several entries yields whichever one comes first.
            alias = ks.aliases().nextElement();
            privateKey = (PrivateKey) ks.getKey(alias,
												keyStorePass.toCharArray());
        }

        // The certificate is read under the same alias as the key, which keeps the pair
        // consistent.
        this.cert = (X509Certificate) ks.getCertificate(alias);
    }

    /**
     * Metodo utilizado para inicializar um AssinaturaXML para assinar
     *
     * @param doc             o documento XML a ser assinado
     * @param dc              {@link DadosCertCliente} com os dados do keystore.
     */
    public AssinaturaXML(Document doc, DadosCertCliente dc)
        throws GeneralSecurityException, IOException {

        String keyStoreType = dc.getKeystoreType();
        // Only the type is checked here; whether the other DadosCertCliente fields are needed
        // depends on the branch that initKeyStore picks.
        Args.notNull(keyStoreType, "KeyStoreType");

        this.doc = doc;
        this.assinador = true;

        initKeyStore(dc, keyStoreType);
    }

    /**
     * Routes by keystore type: PKCS11 goes to a token, PKCS12 to in-memory bytes, and every other
     * value, JKS included, is treated as an HSM.
     */
    private void initKeyStore(DadosCertCliente dc, String keyStoreType)
        throws GeneralSecurityException, IOException {

        if ("PKCS11".equalsIgnoreCase(keyStoreType)) {

            KeyStore ks;

            // The custom PKCS#11 path is used only when a slot is set and the password is
            // non-empty; otherwise keystorePath is read as the CNPJ that selects the token.
            if (dc.getKeySlot() != null && StringUtils.isNotEmpty(dc.getKeystorePass())) {
                // PKCS#11 customizado
                ks = SimplePKCS11Manager.getInstance()
                                        .getPKCS11KeyStore(dc.getKeySlot(),
                            dc.getKeystorePass(), dc.getKeystoreDll());
            } else {
                // PKCS#11 selecionado pelo CNPJ
                UCpfCnpj cnpj = new UCpfCnpj(dc.getKeystorePath());
                ks = CNPJPKCS11Manager.getInstance().getKeyStore(cnpj);
            }

            initCert(ks, dc);

        } else if ("PKCS12".equalsIgnoreCase(keyStoreType)) {
            initCert(dc.getKeystoreByteArray(), keyStoreType,
                     dc.getKeyAlias(), dc.getKeystorePass());

        } else { // tipo HSM
            initCertHsm(dc);
        }
    }

    /**
     * Unlike the single-argument variant, this scans the aliases and uses the first key entry,
     * which skips certificate-only entries. If the store has no key entry, privateKey and cert
     * keep their previous values.
     */
    private void initCert(KeyStore pkcs11KeyStore, DadosCertCliente dc)
        throws GeneralSecurityException {

        KeyStore.PrivateKeyEntry pkEntry = null;
        Enumeration<String> aliasesEnum = pkcs11KeyStore.aliases();

        while (aliasesEnum.hasMoreElements()) {
            String alias = aliasesEnum.nextElement();

            if (pkcs11KeyStore.isKeyEntry(alias)) {

                // A null keystorePass passes a null protection parameter, as a token that is
                // already logged in expects; otherwise the same password protects the entry.
                pkEntry = (KeyStore.PrivateKeyEntry)
                    pkcs11KeyStore.getEntry(alias, dc.getKeystorePass() == null ? null
                        : new KeyStore.PasswordProtection(
                            dc.getKeystorePass().toCharArray()));

                this.privateKey = pkEntry.getPrivateKey();
                this.cert = (X509Certificate) pkcs11KeyStore.getCertificate(alias);

                break;
            }
        }
    }

    private void initCert(byte[] keyStoreByteArray, String keyStoreType,
						  String keyAlias, String keyStorePass)
        throws GeneralSecurityException, IOException {

        // An in-memory stream needs no closing; it lets PKCS#12 bytes from DadosCertCliente reuse
        // the same loader as files.
        InputStream bais = new ByteArrayInputStream(keyStoreByteArray);
        initCert(bais, keyStoreType, keyAlias, keyStorePass);
    }

    private void initCertHsm(DadosCertCliente dc)
        throws GeneralSecurityException, IOException {

        // Devido as diferencas e peculiaridades entre os diversos modelos de
        // HSM de cada um dos fornecedores, a inicializacao do certificado em
        // cada caso eh diferente e por isso precisamos tratar para cada um
        // deles.
        if (FornecedorHsm.DINAMO.getId().equalsIgnoreCase(dc.getKeystoreHsmFornecedor())) {
            initCertHsmDinamoNetworks(dc);
        } else {
            throw new IOException("Fornecedor do HSM nao reconhecido: " + dc
                                                                              .getKeystoreHsmFornecedor());
        }
    }

    private void initCertHsmDinamoNetworks(DadosCertCliente dc)
        throws GeneralSecurityException, IOException {

        // from maps the client's keystore type to a Dinamo variant; null means the type is not
        // recognized and leads to the IOException below.
        final DinamoHsmKeystoreType dinamoHsmKeyStoreType =
            DinamoHsmKeystoreType.from(dc.getKeystoreType());

        LOG.info("Dinamo HSM Keystore Type: " + dinamoHsmKeyStoreType);

        if (dinamoHsmKeyStoreType != null) {
            // eh preciso informar o provider ND, mesmo para o tipo Taccon de HSMs
            final KeyStore keyStore =
                KeyStore.getInstance(dinamoHsmKeyStoreType.getKeystoreType(),
                    "ND");

            if (dinamoHsmKeyStoreType == DinamoHsmKeystoreType.TACCON) {
                // For TACCON, the load password is an auth string of the form user:password@host;
                // user "u", password "p" and host "h" give "u:p@h". The log line records only the
                // user and host.
                final String authKey = String
                    .format("%s:%s@%s", dc.getKeystoreHsmUsuario(),
                        dc.getKeystoreHsmSenha(), dc.getKeystoreHsmHost());
                LOG.info("Carregando Keystore com Auth Key (usuario: "
                    + dc.getKeystoreHsmUsuario() + ", host: "
                    + dc.getKeystoreHsmHost() + ")");
                keyStore.load(null, authKey.toCharArray());
            } else {
                LOG.info("Carregando Keystore (sem AuthKey)");
                keyStore.load(null, null);
            }

            // On the HSM, the private key and the certificate are looked up under separate object
            // names from DadosCertCliente, and the key is read with a null password.
            this.privateKey = (PrivateKey) keyStore
                .getKey(dc.getKeystoreHsmObjetoPrivateKey(), null);
            this.cert = (X509Certificate) keyStore
                .getCertificate(dc.getKeystoreHsmObjetoCertificate());

        } else {
            throw new IOException(
                "KeystoreType nao reconhecido: " + dc.getKeystoreType());
        }
    }

    /**
     * Uses the first alias of the store, not the first key entry, so the token's first entry must
     * hold the signing key.
     */
    public AssinaturaXML(Document doc, KeyStore pkcs11KeyStore)
        throws GeneralSecurityException {
        this.doc = doc;
        this.assinador = true;
        initCert(pkcs11KeyStore);
    }

    /**
     * Recupera o X509Certificate de um DadosCertClient.
     *
     * @param dc {@link DadosCertCliente}
     * @return X509Certificate
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public static X509Certificate getX509Certificate(DadosCertCliente dc)
        throws GeneralSecurityException, IOException {

        // Returns only the certificate, choosing it the same way as the constructors but without
        // reading the private key. Every non-PKCS11 type is loaded from getKeystoreByteArray, so
        // JKS works here from bytes, using getKeyAlias.
        String keyStoreType = dc.getKeystoreType();

        Args.notNull(keyStoreType, "KeyStoreType");

        if ("PKCS11".equalsIgnoreCase(keyStoreType)) {

            KeyStore ks;
            if (dc.getKeySlot() != null && StringUtils.isNotEmpty(dc.getKeystorePass())) {
                // PKCS#11 customizado
                ks = SimplePKCS11Manager.getInstance()
                                        .getPKCS11KeyStore(dc.getKeySlot(),
                            dc.getKeystorePass(), dc.getKeystoreDll());
            } else {
                // PKCS#11 selecionado pelo CNPJ
                UCpfCnpj cnpj = new UCpfCnpj(dc.getKeystorePath());
                ks = CNPJPKCS11Manager.getInstance().getKeyStore(cnpj);
            }

            // Get the first alias from the store
            String alias = ks.aliases().nextElement();

            // First alias, not a scan for key entries as in initCert(KeyStore, DadosCertCliente);
            // the two can select different entries on a token with several.
            return (X509Certificate) ks.getCertificate(alias);

        } else {

            KeyStore ks = KeyStore.getInstance(keyStoreType);
            InputStream bais = new ByteArrayInputStream(dc.getKeystoreByteArray());
            ks.load(bais, dc.getKeystorePass().toCharArray());

            String alias; // nome da chave do certificado dentro do keystore

            // O alias p/ JKS é informado como parâmetro
            if ("jks".equalsIgnoreCase(keyStoreType)) {
                alias = dc.getKeyAlias();

            } else { // Para pkcs12 e outros, usa-se a primeira chave
                alias = ks.aliases().nextElement();
            }

            return (X509Certificate) ks.getCertificate(alias);
        }
    }

    /**
     * Matching on local-name finds Signature elements with any prefix or namespace, including ones
     * outside the XML-DSig namespace; results come in document order. The namespace context is
     * passed in, but the expression uses no prefix.
     */
    public static NodeList getSignatureList(Document doc)
        throws TransformerException {

        Element nscontext = XMLUtils.createDSctx(doc, "ds",
                                                 Constants.SignatureSpecNS);

        return XPathAPI.selectNodeList(doc, "//*[local-name()='Signature']",
                                       nscontext);
    }

    public static boolean isAssinaturaValida(File arquivoXML)
        throws SAXException {

        // Null, a directory or a missing path fails fast, before any parsing.
        if (arquivoXML == null || !arquivoXML.isFile()) {
            throw new IllegalArgumentException(
                "parametro arquivoXML invalido: " + arquivoXML);
        }

        final Document doc =
            DOMUtil.parse(Arquivo.getConteudos(arquivoXML, "UTF-8"));

        // A parse error escapes as SAXException, but any exception during verification, such as a
        // missing certificate, is logged at trace level and reported as false.
        try {
            return new AssinaturaXML(doc).verificar();
        } catch (Exception ex) {
            LOG.trace("Assinatura invalida: ", ex);
            return false;
        }
    }

    /**
     * Returns false when there is no signature, and true only if every signature is valid.
     * Exceptions from a single signature propagate instead of counting as invalid.
     */
    public boolean verificar()
        throws TransformerException, XMLSecurityException {

        final NodeList signatureElems = getSignatureList();

        if (signatureElems.getLength() == 0) {
            LOG.warn("XML sem assinatura para verificar.");
            return false;
        }

        boolean verify = true; // se existir uma assinatura, verifica
        for (int i = 0; i < signatureElems.getLength(); i++) {
            final Element sigElement = (Element) signatureElems.item(i);
            // &= evaluates verificarElemento for every signature even after one fails, so all of
            // them are processed.
            verify &= verificarElemento(sigElement);
        }

        return verify;
    }

    public static boolean verificarElemento(Element sigElement)
        throws XMLSecurityException {

        Args.notNull(sigElement, "SigElement");

        // BASE_URI is only a base for resolving relative references; same-document "#id"
        // references do not depend on it.
        final XMLSignature signature = new XMLSignature(sigElement, BASE_URI);

        return verificarSignature(signature);
    }

    /**
     * Verifica uma string representando o XML.
     *
     * @param xmlArquivo XML String.
     * @return true se a assinatura for válida.
     */
    public static boolean isAssinaturaValida(String xmlArquivo)
        throws SAXException {
        // Same contract as the File overload: a parse failure throws, and a verification failure
        // returns false.
        final Document doc = DOMUtil.parse(xmlArquivo);

        try {
            return new AssinaturaXML(doc).verificar();
        } catch (Exception ex) {
            LOG.trace("Assinatura invalida: ", ex);
            return false;
        }
    }

	/**
	 * @deprecated Utilizar {@link DigestValueUtil#calcularDigest(Document, String)}
	 * @see br.com.zenmeren.util.DigestValueUtil
	 */
    @Deprecated
    public static byte[] calcularDigest(Document document, String subTag) {
        return DigestValueUtil.calcularDigest(document, subTag);
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * Clears both caches so that the signature index refers to the new document; the loaded key
     * and certificate are kept.
     */
    public void setDocument(Document doc) {
        this.doc = doc;
        this.nodeList = null;
        this.xmlSignatureList = null;
    }

    /**
     * Reads the certificate embedded in the indexed signature's KeyInfo without checking that
     * signature.
     */
    public X509Certificate getSignatureCertificate(int indice)
        throws KeyResolverException, TransformerException,
               XMLSecurityException {
        return getXMLSignature(indice).getKeyInfo().getX509Certificate();
    }

    public XMLSignature getXMLSignature(int indice)
        throws TransformerException, XMLSecurityException {

        // The node list is fetched only when absent; after that, the cached XMLSignature list
        // reflects the signatures found on the first call until setDocument is called. An index
        // out of range throws IndexOutOfBoundsException.
        if (nodeList == null) {
            getSignatureList();
        }

        if (xmlSignatureList == null) {
            final int length = nodeList.getLength();
            xmlSignatureList = new ArrayList<XMLSignature>(length);
            for (int i = 0; i < length; i++) {
                xmlSignatureList.add(
                    new XMLSignature((Element) nodeList.item(i), BASE_URI));
            }
        }

        return xmlSignatureList.get(indice);
    }

    public NodeList getSignatureList() throws TransformerException {

        checarSeDocumentFoiSetadoCorretamente();

        final Element nscontext =
            XMLUtils.createDSctx(doc, "ds", Constants.SignatureSpecNS);

        // Reassigns the shared nodeList on every call, which is how getXMLSignature fills it.
        nodeList = XPathAPI
            .selectNodeList(doc, "//*[local-name()='Signature']", nscontext);

        return nodeList;
    }

    private void checarSeDocumentFoiSetadoCorretamente() {
        if (doc == null) {
            throw new IllegalStateException("Nao foi setado o document");
        }
    }

	/**
	 * Assina cada elemento com o nome informado, referenciando o Id da subtag.
	 *
	 * @param tag         nome dos elementos a serem assinados
	 * @param subTag      subtag cujo atributo Id eh referenciado
	 * @param attributeID nao utilizado
	 * @return o documento assinado
	 * @throws XMLSecurityException
	 *           encapsulando erros de marshal ou de assinatura
	 */
	public Document assinar(String tag, String subTag, boolean attributeID)
		throws XMLSecurityException {

		// attributeID is ignored, and assinar does not check assinador, so an instance with no key
		// reaches sign with a null key.
		checarSeDocumentFoiSetadoCorretamente();

		//Find tag to be signed;
		NodeList tagNodeList = doc.getElementsByTagName(tag);

		// Each element with the given tag name is signed in turn; if one fails, the elements
		// before it keep their signatures and the exception is wrapped.
		for (int i = 0; i < tagNodeList.getLength(); i++) {
			try {
				assinarApiCrypto((Element) tagNodeList.item(i), subTag);
			} catch (MarshalException | XMLSignatureException e) {
				throw new XMLSecurityException(e);
			}
		}

		return doc;
	}

	private void assinarApiCrypto(Element element, String subTag)
		throws MarshalException, XMLSignatureException {

		LOG.info("Assinando pelo novo metodo (Java Crypto API)");

		final XMLSignatureFactory fac =
			XMLSignatureFactory.getInstance("DOM");

		final List<Transform> transformList = criarTransformList(fac);
		final KeyInfoFactory kif = fac.getKeyInfoFactory();

		final List<Serializable> x509Content = new ArrayList<Serializable>();
		// The KeyInfo carries only the signing certificate, which verificarSignature later reads
		// back to get the public key.
		x509Content.add(this.cert);

		final X509Data xd = kif.newX509Data(x509Content);
		final KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		// The first descendant with the subTag name supplies the Id; if there is none, item(0) is
		// null and the next line throws NullPointerException.
		Element el = (Element) element.getElementsByTagName(subTag).item(0);
		String id = el.getAttribute("Id");
		// Without a DTD the DOM does not know that Id is an ID attribute; registering it lets the
		// "#" + id reference resolve when signing, otherwise sign fails to find the target.
		el.setIdAttribute("Id", true);

		SignedInfo si;

		try {
			// The reference uses a SHA-1 digest over the element whose Id is given, after the two
			// transforms; the SignedInfo is canonicalized with inclusive C14N and signed with
			// RSA-SHA1.
			final Reference ref = fac.newReference("#" + id,
				fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
				transformList, null, null);

			// Create the SignedInfo
			si = fac.newSignedInfo(fac.newCanonicalizationMethod(
					"http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
					(C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1",
					null), Collections.singletonList(ref));

		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			// These are fixed standard algorithm URIs with no parameters, so a failure here means
			// the platform's XML-DSig provider lacks them.
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		// Create a new XML Signature
		final javax.xml.crypto.dsig.XMLSignature signature =
			fac.newXMLSignature(si, ki);

		// Create a DOMSignContext and specify the key later signing and
		// the parent node where the Signature will be attached
		DOMSignContext dsc = new DOMSignContext(this.privateKey, element);

		// Marshal, generate, and sign the enveloped signature
		signature.sign(dsc);
	}

	/**
	 * Order matters: the enveloped-signature transform removes the Signature element from the
	 * referenced content first, and the C14N transform then canonicalizes what is left, so the
	 * digest never covers the signature being created.
	 */
	private static List<Transform> criarTransformList(
		XMLSignatureFactory fac) {

		final List<Transform> transformList = new ArrayList<Transform>();
		// Neither transform takes parameters, so a null spec is passed to both.
		final TransformParameterSpec tps = null;

		try {
			final Transform envelopedTransform =
				fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", tps);
			final Transform c14NTransform =
				fac.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", tps);

			transformList.add(envelopedTransform);
			transformList.add(c14NTransform);

			return transformList;
		} catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

    /**
     * Obtem uma lista dos bytes para assinar.
     *
     * @param tag          tag para ser assinada.
     * @param subTag       subtag para ser assinada.
     * @param attributeID  se o id eh lido do atributo Id da subtag.
     * @return Lista de Bytes que representam as Etiquetas para assinar.
     */
    public List<byte[]> getSignedInfoOctedList(String tag, String subTag,
											   boolean attributeID)
	throws XMLSecurityException, IOException {

        // Every element with the tag gets a Signature appended, so the document is changed even
        // though only byte arrays are returned; the list keeps the order of the elements in the
        // document.
        checarSeDocumentFoiSetadoCorretamente();

        //Find tag to be signed;
        NodeList tagNodeList = doc.getElementsByTagName(tag);

        List<byte[]> octets = new ArrayList<byte[]>(tagNodeList.getLength());
        for (int i = 0; i < tagNodeList.getLength(); i++) {
            octets.add(getSignedInfoOctet((Element) tagNodeList.item(i),
										  subTag, attributeID));
        }

        return octets;
    }

    /**
     * Gera os octetos do SignedInfo do elemento para assinatura externa.
     */
    public byte[] getSignedInfoOctet(Element element, String subTag,
									 boolean attributeID)
	throws XMLSecurityException, IOException {

        // The external-signing step: it appends an RSA-SHA1 Signature to element, adds a SHA-1
        // reference with the same transforms as assinarApiCrypto, computes the digests, and
        // returns the canonical SignedInfo bytes. No SignatureValue is computed here.
        if (!assinador) {
            throw new IllegalStateException("Essa instancia nao pode assinar");
        }

        checarSeDocumentFoiSetadoCorretamente();

        XMLSignature signer = new XMLSignature(doc, BASE_URI,
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

        // The Signature is attached before the digests are generated, so it sits in the document
        // that the reference is resolved against.
        element.appendChild(signer.getElement());

        //Transformações
        Transforms transforms = new Transforms(doc);
        transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

        String id = "";
        // When attributeID is true, the reference target is the subTag's Id attribute (a missing
        // Id throws NullPointerException); otherwise the subTag's text content is used as the id.
        if (attributeID) {
            id = ((Element) element.getElementsByTagName(subTag).item(0))
                .getAttributeNode("Id").getNodeValue();
        } else {
            id = ((Element) element.getElementsByTagName(subTag).item(0))
                .getTextContent();
        }

        signer.addDocument("#" + id, transforms,
            "http://www.w3.org/2000/09/xmldsig#sha1");

        signer.addKeyInfo(this.cert);

        org.apache.xml.security.signature.SignedInfo si =
            signer.getSignedInfo();
        // Fills DigestValue, which has to happen before the SignedInfo is serialized, because the
        // digest is part of the bytes to be signed.
        si.generateDigestValues();

        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        UnsyncBufferedOutputStream ubos = new UnsyncBufferedOutputStream(baos);
        ubos.close();

        // Writes the canonicalized SignedInfo into baos; these are the exact bytes an external
        // signer must sign, for example with assinarSignedInfo.
        si.signInOctectStream(ubos);

        return baos.toByteArray();
    }

    /**
     * Runs the XPath again each time, which also refreshes nodeList.
     */
    public int size() throws TransformerException {
        return getSignatureList().getLength();
    }

    /**
     * Calcula, em Base64, o digest dos bytes do SignedInfo informado.
     */
    public String getSignedInfoHash(Element elSig, byte[] signedInfo)
        throws Exception {

        // The digest algorithm comes from the first Reference of elSig, not from its signature
        // method; for signatures made here that is SHA-1, a 20-byte value that encodes to 28
        // Base64 characters.
        XMLSignature sig = new XMLSignature(elSig, BASE_URI);
        MessageDigestAlgorithm mda =
            sig.getSignedInfo().item(0).getMessageDigestAlgorithm();
        // reset clears any state left in the algorithm object before the new bytes are hashed.
        mda.reset();

        DigesterOutputStream diOs = new DigesterOutputStream(mda);

        try {
            diOs.write(signedInfo);
            return Base64.encode(diOs.getDigestValue());
        } finally {
            diOs.close();
        }
    }

    /**
     * Assina os bytes do SignedInfo com a chave privada carregada.
     */
    public byte[] assinarSignedInfo(byte[] signedInfoBytes) throws Exception {

        // The bytes are parsed only to read the SignatureMethod URI; the same raw bytes are then
        // signed without re-canonicalization, so they must already be canonical, as
        // getSignedInfoOctet produces them.
        Document document =
            DOMUtil.parse(new ByteArrayInputStream(signedInfoBytes));
        org.apache.xml.security.signature.SignedInfo si =
            new org.apache.xml.security.signature.SignedInfo(
                document.getDocumentElement(), BASE_URI);

        SignatureAlgorithm sa = new SignatureAlgorithm(
            si.getSignatureMethodElement(), BASE_URI);
        sa.initSign(this.privateKey);

        SignerOutputStream sos = new SignerOutputStream(sa);
        sos.write(signedInfoBytes);
        sos.close();

        // Returns the raw signature value, not Base64, to be placed in SignatureValue.
        return sa.sign();
    }

    /**
     * Replaces the whole content of the indexed signature's KeyInfo with a single X509Data holding
     * cert. The signatures built here do not reference KeyInfo, so the SignatureValue is
     * unaffected.
     */
    public void setCertificadoAssinatura(X509Certificate cert, int indice)
        throws TransformerException,
               org.apache.xml.security.signature.XMLSignatureException,
               XMLSecurityException {

        checarSeDocumentFoiSetadoCorretamente();

        final Element elSig = (Element) getSignatureList().item(indice);

        final XMLSignature sig = new XMLSignature(elSig, BASE_URI);
        final Element keyInfo = sig.getKeyInfo().getElement();
        while (keyInfo.hasChildNodes()) {
            keyInfo.removeChild(keyInfo.getFirstChild());
        }

        org.apache.xml.security.keys.content.X509Data x509data =
            new org.apache.xml.security.keys.content.X509Data(doc);
        x509data.addCertificate(cert);
        keyInfo.appendChild(x509data.getElement());

        // Adds a line break inside KeyInfo, for formatting only.
        XMLUtils.addReturnToElement(keyInfo);
    }

    /**
     * alg is passed to Cipher.getInstance as given, for example "RSA/ECB/PKCS1Padding"; encrypting
     * with the private key gives output that the certificate's public key can decrypt.
     */
    public byte[] encriptar(byte[] bytes, String alg) throws Exception {
        Cipher rsa;
        rsa = Cipher.getInstance(alg);
        rsa.init(Cipher.ENCRYPT_MODE, this.privateKey);
        return rsa.doFinal(bytes);
    }

    public boolean verificar(int indiceAssinatura)
        throws TransformerException, XMLSecurityException {
        // Uses the cached XMLSignature list, so the index follows the order from the first lookup.
        return verificarSignature(getXMLSignature(indiceAssinatura));
    }

    /**
     * Checks the signature value and the reference digests against the key of the certificate
     * embedded in the signature itself. It does not check who issued that certificate or whether
     * it is valid, and a KeyInfo with no certificate leads to a NullPointerException.
     */
    public static boolean verificarSignature(XMLSignature signature)
        throws org.apache.xml.security.signature.XMLSignatureException,
               KeyResolverException {

        Args.notNull(signature, "Signature");

        final X509Certificate certificate =
            signature.getKeyInfo().getX509Certificate();

        return signature.checkSignatureValue(certificate.getPublicKey());
    }

    public boolean verificarCNPJ(String cnpj)
        throws TransformerException,
               org.apache.xml.security.signature.XMLSignatureException,
               XMLSecurityException, IOException {

        final NodeList signatureElems = getSignatureList();
        boolean verify = true; // se existir uma assinatura, verifica

        // No signature means false; otherwise every signature must verify and its certificate's
        // CNPJ must equal cnpj exactly, with String.equals, so formatting must match. The first
        // mismatch returns false.
        if (signatureElems.getLength() == 0) {
            return false;
        }

        for (int i = 0; i < signatureElems.getLength(); i++) {

            final Element sigElement = (Element) signatureElems.item(i);
            final XMLSignature signature =
                new XMLSignature(sigElement, BASE_URI);

            final Extrator extrator =
                new Extrator(signature.getKeyInfo().getX509Certificate());

            if (!verificarSignature(signature)
                || !cnpj.equals(extrator.getEDadosCertificado().getCnpj())) {
                return false;
            }
        }
        return verify;
    }

    /**
     * Returns the CNPJ from the certificate of the indexed signature without verifying the
     * signature.
     */
    public String getCNPJ(int indiceAssinatura)
        throws TransformerException,
               org.apache.xml.security.signature.XMLSignatureException,
               XMLSecurityException, IOException {

        final NodeList signatureElems = getSignatureList();
        final Element sigElement = (Element) signatureElems.item(indiceAssinatura);

        final XMLSignature signature = new XMLSignature(sigElement, BASE_URI);
        final Extrator extrator =
            new Extrator(signature.getKeyInfo().getX509Certificate());

        return extrator.getEDadosCertificado().getCnpj();
    }

    public String getDigestValue(int indice) throws TransformerException {
        String digestValueStr = null;
        NodeList nodeListSignature = getSignatureList();
        nodeListSignature.getLength();

        // This lookup is namespace-aware and needs the XML-DSig namespace, unlike the local-name
        // XPath that located the Signature; it takes the first SignedInfo and its Reference
        // elements.
        NodeList nodeListSignedInfo =
            ((Element) nodeListSignature.item(indice))
                .getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    "SignedInfo");

        NodeList nodeListReference =
            ((Element) nodeListSignedInfo.item(0))
                .getElementsByTagNameNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    "Reference");

        digestValueStr = DOMUtil.getValueElementsByTagNameNS(
            nodeListReference,
            "http://www.w3.org/2000/09/xmldsig#",
            "DigestValue");

        return digestValueStr;

    }

    /**
     * Null on a verification-only instance, or when no key was loaded.
     */
    public X509Certificate getCertificado() {
        return this.cert;
    }
}
