package br.com.zenmeren.util.ca;

import br.com.zenmeren.entidade.fcd.ECertificado;
import br.com.zenmeren.entidade.fcd.EDadosCertificado;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.constantes.ConstantesFCD;

import gov.sefaz.persistencia.Transacao;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import sun.security.x509.CertificatePoliciesExtension;
import sun.security.x509.PolicyInformation;
import sun.security.x509.X509CertImpl;

/**
 * Operacoes uteis para verificacao de certificados
 * Representa um certificado digital, em formato X.509, com operacoes uteis para determinacao da
 *            cadeia de confianca usando a JVM
 */
public class Certificado {

  protected static final Logger LOG = Logger.getLogger(Certificado.class);

  /**
   * Hard code for JVM provider
   */
  private static final String PROVIDER = "SUN";

  /**
   * Certificado associado a este objeto
   */
  private X509Certificate x509certificate;

  /**
   * Cache da fabrica de certificados
   */
  private static CertificateFactory certFactory;

  /**
   * Cache dos certificados principais
   */
  private static KeyStore keystore;

  /**
   * Construtor de Builder do Cadeia de Certificados
   */
  private static CertPathBuilder builder;

  private String alias;

  // Inicializacao
  static {
    // If either lookup fails, the error is only logged. The field stays null, and every later
    // decode or path build throws NullPointerException.
    try {

      // Inicializar estrutura de certificados
      certFactory = CertificateFactory.getInstance("X.509", PROVIDER);
      builder = CertPathBuilder.getInstance("PKIX", "SUN");
    } catch (Exception ex) {
      LOG.warn("Erro na inicializacao da estrutura de CertificadoSUN");
    }
    // Keystore das ACs (trust anchors) nomeado em ConstantesFCD
    try {
      keystore = carregarKeystore(new File(ConstantesFCD.DIRETORIO_KEY_SIGN,
          ConstantesFCD.CAMINHO_ARQUIVO_KEYSTORE_CAS), ConstantesFCD.SENHA_ARQUIVO_KEYSTORE_CAS);
    } catch (Exception ex) {
      LOG.warn("Erro ao carregar o keystore das ACs: " + ex.getMessage());
    }
  }

  /**
   * Cria o certificado correspondente ao URL de conexao
   * 
   * @param url
   * @throws CertificateException
   *           exception lancada por erro de decodificacao do certificado
   * @throws IOException
   */
  public Certificado (URL url) throws CertificateException, IOException {
    this(getCertificado(url));
  }

  /**
   * @param x509certificate
   */
  public Certificado (X509Certificate x509certificate) {
    // Every constructor ends here, so an instance never holds a null certificate.
    if (x509certificate == null) {
      throw new IllegalArgumentException("O certificado fornecido eh nulo");
    }
    this.x509certificate = x509certificate;
  }

  /**
   * Extrai o certificado de uma conexao para determinado URL
   * 
   * @param url
   * @return
   * @throws IOException
   * @throws CertificateException
   */
  public static X509Certificate getCertificado (URL url)
      throws IOException, CertificateException {
    // Reads the bytes the URL returns and decodes them as a certificate. It does not read the
    // certificate of a TLS peer.
    InputStream input = new BufferedInputStream(url.openStream());

    try {
      return getCertificado(input);
    } finally {
      input.close();
    }
  }

  /**
   * Decodifica o certificado X.509 a partir do InputStream especificado
   * 
   * @param is
   *          InputStream do certificado (em formato X.509 compativel com o PROVIDER default
   * @return Certificado encontrado
   * @throws CertificateException
   */
  public static X509Certificate getCertificado (InputStream is)
      throws CertificateException {
    // Reads one certificate, DER or PEM, and leaves the stream open; the caller closes it.
    return (X509Certificate) certFactory.generateCertificate(is);
  }

  /**
   * @param keystoreAlias
   *          alias do certificado registrado no keystore default
   * @throws KeyStoreException
   */
  public Certificado (String keystoreAlias) throws KeyStoreException {
    this(getCertificado(keystoreAlias));
  }

  /**
   * Obtem o certificado apontado pelo alias do keystore default
   * 
   * @param alias
   * @return
   * @throws KeyStoreException
   */
  public static synchronized X509Certificate getCertificado (String alias)
      throws KeyStoreException {
    // Synchronized on the class because the keystore is a shared static field. An unknown alias
    // returns null, and the Certificado(String) constructor then throws IllegalArgumentException.
    return (X509Certificate) keystore.getCertificate(alias);
  }

  /**
   * Cria um objeto representando um certificado a partir do arquivo informado
   * 
   * @param certFile
   *          arquivo com definicao do certificado no formato X.509
   * 
   */
  public Certificado (File certFile) throws CertificateException, IOException {
    this(getCertificado(certFile));
  }

  /**
   * Obtem a estrutura de objeto representativa de um certificado X509 em formato de arquivo.
   * 
   * @param certFile
   * @return
   * @throws IOException
   * @throws CertificateException
   */
  public static X509Certificate getCertificado (File certFile)
      throws IOException, CertificateException {
    InputStream is = new FileInputStream(certFile);
    try {
      return getCertificado(is);
    } finally {
      is.close();
    }
  }

  /**
   * Obtem o objeto representativo do certificado
   * 
   * @param is
   *          InputStream contendo o certificado em formato binario na forma de um arquivo X.509
   * @throws CertificateException
   */
  public Certificado (InputStream is) throws CertificateException {
    this(getCertificado(is));
  }

  /**
   * Obtem o Mapa dos certificados contidos em um arquivo jks
   * 
   * @param jksFile
   * @return
   * @throws IOException
   * @throws FileNotFoundException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   */
  public static Map<String, Certificate> getCertificados (File jksFile, String password) 
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {

    KeyStore jks = carregarKeystore(jksFile, password);
    return getCertificados(jks);
  }

  public static KeyStore carregarKeystore(File jksFile, String password) throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
    KeyStore jks = KeyStore.getInstance("JKS");
    LOG.debug("Keystore carregado do provedor: " + jks.getProvider().getInfo());
    FileInputStream fis = new FileInputStream(jksFile);
    // The file must be JKS and the password non-null, or toCharArray throws NullPointerException.
    try {
      jks.load(fis, password.toCharArray());
    } finally {
      fis.close();
    }
    return jks;
  }

  public static Map<String, Certificate> getCertificados (KeyStore jks)
      throws KeyStoreException {

    Enumeration<String> en = jks.aliases();
    Map<String, Certificate> set = new HashMap<String, Certificate>();

    while (en.hasMoreElements()) {
      String alias = en.nextElement();
      // For a key entry this is the first certificate of its chain. Aliases are unique, so nothing
      // is overwritten.
      set.put(alias, jks.getCertificate(alias));
    }
    return set;
  }

  public static Map<String, X509Certificate> getCertificados (
      Collection<ECertificado> listaECertificado) {
    Map<String, X509Certificate> map = new HashMap<String, X509Certificate>();
    Iterator<ECertificado> it = listaECertificado.iterator();
    while (it.hasNext()) {
      ECertificado ecert = it.next();
      // A repeated alias keeps the last certificate seen.
      map.put(ecert.getAlias(), ecert.getCertificado());
    }

    return map;
  }

  public static Collection<ECertificado> getECertificados (Map<String, X509Certificate> certificados) {
    Iterator<Map.Entry<String, X509Certificate>> it = certificados.entrySet().iterator();
    Set<ECertificado> set = new HashSet<ECertificado>(certificados.size());
    while (it.hasNext()) {
      Map.Entry<String, X509Certificate> entry = it.next();
      ECertificado ecert = new ECertificado();
      ecert.setAlias(entry.getKey());
      ecert.setCertificado(entry.getValue());
      set.add(ecert);
    }
    return set;
  }

  public static KeyStore getKeyStore () {
    return keystore;
  }

  public static X509Certificate lerPKCS12CertificadoUnico (
                                                          InputStream is,
                                                          String senha) throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {
    KeyStore pk12 = KeyStore.getInstance("PKCS12");

    pk12.load(is, senha.toCharArray());

    return lerPKCS12CertificadoUnico(pk12);
  }

  public static X509Certificate lerPKCS12CertificadoUnico (KeyStore pk12)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    // Only the first enumerated alias is read. With several entries, which one comes first depends
    // on the keystore. An empty keystore throws NoSuchElementException.
    return (X509Certificate) pk12.getCertificate(pk12.aliases().nextElement());
  }

  public static KeyStore getKeystore (InputStream is, String senha)
      throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException {
    KeyStore pk12 = KeyStore.getInstance("PKCS12");
    pk12.load(is, senha.toCharArray());
    return pk12;
  }

  public static Map<String, Certificate> getCertificadosKeystorePadrao ()
      throws KeyStoreException {
    return getCertificados(keystore);
  }

  /**
   * Gera um arquivo .jks valido contendo os certificados passados
   * 
   * @param ecertificados
   * @param dest
   * @param password
   * @throws KeyStoreException
   * @throws CertificateException
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  public static KeyStore gerarKeystoreJKS (Collection<ECertificado> ecertificados,
                                           File dest,
                                           String password) throws KeyStoreException,
      NoSuchAlgorithmException, CertificateException, IOException {
    Iterator<ECertificado> it = ecertificados.iterator();

    final KeyStore jks = KeyStore.getInstance("JKS");
    // A KeyStore must be loaded before entries can be set; null stream and password create an
    // empty one. Without this, setCertificateEntry throws KeyStoreException.
    jks.load(null, null);

    // Gravando certificados no keystore
    while (it.hasNext()) {
      // A repeated alias replaces the earlier entry, so only the last certificate with that alias
      // is kept.
      ECertificado ecert = it.next();
      jks.setCertificateEntry(ecert.getAlias(), ecert.getCertificado());
    }

    // Fazer o backup
    if (dest.isFile()) {
      // Entries are built before the file is touched, so a bad certificate fails without moving
      // the existing file. The old file is renamed, never deleted. If the rename fails, nothing is
      // written.
      if (!moverBackup(dest)) {
        throw new IOException("Nao foi possivel apagar o arquivo pre-existente para "
            + "gerar o novo keystore");
      }
    } else if (dest.isDirectory()) {
      throw new IOException("Existe um diretorio no caminho especificado para gravar o keystore: "
          + dest.getAbsolutePath());
    }
    Arquivo.garantirExistencia(dest);

    // Salvando no sistema de arquivos
    FileOutputStream fos = new FileOutputStream(dest);
    try {
      jks.store(fos, password.toCharArray());
    } finally {
      fos.close();
    }
    return jks;
  }

  /**
   * Cria um nome de backup para o arquivo passado (do tipo nome.backup-DATA) e tenta mover o arquivo para
   * o backup
   * 
   * @param file
   *          arquivo a ser movido para o backup
   * 
   * @return true se for movido com sucesso
   */
  private static boolean moverBackup (File file) {
    // Criando arquivo de backup do arquivo atual

    String name = file.getName() + ".backup-";

    // Acrescentar data no nome do arquivo
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    name += format.format(new Date());

    // Encontrar nome disponivel no sistema de arquivos
    String sufixo = "";
    File dir = file.getParentFile();
    int i = 1;
    File dest;
    // Tries "name.backup-DATE", then "name.backup-DATE.1", ".2", and so on until a free name is
    // found. Earlier backups from the same day are kept.
    while ((dest = new File(dir, name + sufixo)).exists()) {
      sufixo = "." + i;
      i++;
    }
    return file.renameTo(dest);

  }

  /**
   * Salva o keystore de modo persistente
   * 
   * @param dest
   * @throws IOException
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws KeyStoreException
   */
  public static void salvarKeyStore (KeyStore jks, File dest, String password)
      throws IOException, KeyStoreException, NoSuchAlgorithmException,
      CertificateException {
    Arquivo.garantirExistencia(dest);
    FileOutputStream fos = new FileOutputStream(dest);
    try {
      jks.store(fos, password.toCharArray());
    } finally {
      fos.close();
    }
  }

  public static CertificateFactory getCertFactory () {
    return certFactory;
  }

  /*
   * ================================ METODOS =================================
   */

  /**
   * Verifica se o certificado eh de assinatura e possui declaracao de praticas de certificacao
   * 
   * @param cert
   * @throws IOException 
   */
  public static boolean validarEstruturaCertificadoAssinatura (X509Certificate cert)
      throws IOException {
    Certificado icpCert = new Certificado(cert);
    if (!icpCert.isCertificadoAssinatura()) {
      return false;
    }

    // Counts any policy qualifier, not only CPS URLs. An IOException from parsing the extension
    // propagates.
    Set<String> dcps = icpCert.getUrlsDeclaracoesPraticasCertificacao();
    if (dcps.size() == 0) {
      LOG.warn("Certificado sem DCP: " + cert.toString());
      return false;
    }

    return true;
  }

  /**
   * Checa se o certificado nao for inapropriadamente utilizado para cifragem e eh valido para assinatura
   * 
   * @return
   */
  public boolean isCertificadoAssinatura () {
    // null means the certificate has no Key Usage extension, which is treated as not fit for
    // signing.
    boolean[] keyUsage = x509certificate.getKeyUsage();
    if (keyUsage == null) {
      LOG.warn("Certificado sem extensao 'Key Usage'");
      return false;

    } else {
      // A missing digitalSignature or nonRepudiation bit is only logged; the method can still
      // return true.
      if (!keyUsage[0] || !keyUsage[1]) {
        LOG.warn("Certificado com keyUsage nao habilitado para assinatura ou "
            + "nao-repudio: \n" + x509certificate.toString());
      }

      // Key usage bits follow X.509 order: 0 digitalSignature, 1 nonRepudiation, 2
      // keyEncipherment, 3 dataEncipherment and up. Bit 2 is tolerated. Any bit from 3 onward
      // makes the certificate unfit for signing.
      for (int i = 3; i < keyUsage.length; i++) {
        if (keyUsage[i]) {
          LOG.warn("Certificado com keyUsage nao aceito: " + i + "\n"
              + x509certificate.toString());
          return false;
        }
      }
    }
    return true;
  }

  public Set<String> getUrlsDeclaracoesPraticasCertificacao () throws IOException {
    Iterator<PolicyInformation> it = getPolicyInformationIterator();
    Set<String> set = new HashSet<String>();
    if (it == null) {
      return set;
    }

    PolicyInformation pinfo;
    PolicyQualifierInfo qinfo;
    while (it.hasNext()) {
      pinfo = it.next();
      @SuppressWarnings("unchecked")
      Iterator<PolicyQualifierInfo> it2 = pinfo.getPolicyQualifiers().iterator();
      while (it2.hasNext()) {
        qinfo = it2.next();
        // The two bytes dropped are the DER tag and the single length byte of the encoded
        // qualifier, leaving only its text. This is right only when the value is under 128 bytes,
        // since longer values use a longer length header. Every qualifier of every policy is
        // collected, not only those that hold a URL.
        set.add(new String(qinfo.getPolicyQualifier()).substring(2));
      }
    }
    return set;
  }

  public Iterator<PolicyInformation> getPolicyInformationIterator () throws IOException {
    // The cast works only for certificates built by the SUN provider, such as those from
    // certFactory. Any other X509Certificate implementation throws ClassCastException.
    final X509CertImpl certImpl = (X509CertImpl) x509certificate;
    final CertificatePoliciesExtension policies = certImpl.getCertificatePoliciesExtension();
    if (policies == null) {
      LOG.warn("Certificado sem Certificate Policies Extension: "
          + certImpl.toString());
      // Callers must handle null; getUrlsDeclaracoesPraticasCertificacao turns it into an empty
      // set.
      return null;
    }

    // Obtem lista de policies
    Collection<PolicyInformation> policyCollection = policies.get("policies");
    return policyCollection.iterator();
  }

  /**
   * Verifica se certChain eh cadeia de certificacao valida do certificado identificado pelo target, de
   * acordo com o certificado raiz fornecido.
   * 
   * @param root
   * @param chain
   * @param target
   * @return
   */
  public static boolean verify (
      X509Certificate root,
      Collection<X509Certificate> chain,
      String target) {
    // Order rule: chain[0] must be signed by root, each next certificate must be issued by the one
    // before it, and the last one is the target. An empty chain fails at certs[0] with
    // ArrayIndexOutOfBoundsException.
    int size = chain.size();
    X509Certificate[] certs = new X509Certificate[size];
    chain.toArray(certs);
    Principal previousSubject = null;

    for (int i = 0; i < size; i++) {
      X509Certificate cert = certs[i];
      Principal issuer = cert.getIssuerDN();
      Principal subject = cert.getSubjectDN();
      if (previousSubject != null) {
        if (!issuer.equals(previousSubject)) {
          System.out.println("subject/issuer verification failed");
          return false;
        }
        try {
          PublicKey publicKey = certs[i - 1].getPublicKey();
          certs[i].verify(publicKey);
        } catch (GeneralSecurityException e) {
          System.out.println("signature verification failed");
          return false;
        }
      }
      previousSubject = subject;
    }

    // Runs after the link checks, so a broken link is reported before a wrong root.
    try {
      PublicKey publicKey = root.getPublicKey();
      certs[0].verify(publicKey);
    } catch (GeneralSecurityException e) {
      System.out.println("signature verification failed");
      return false;
    }

    // The target must match the subject name string exactly as returned by getName().
    Principal subject = certs[size - 1].getSubjectDN();
    if (!target.equals(subject.getName())) {
      System.out.println("target verification failed");
      return false;
    }
    // Every chain certificate must be valid at this moment; the root's own dates are not checked.
    // Failures only print a line and return false, they never throw.
    Date date = new Date();
    for (int i = 0; i < size; i++) {
      try {
        certs[i].checkValidity(date);
      } catch (GeneralSecurityException e) {
        System.out.println("invalid date");
        return false;
      }
    }
    return true;
  }

  /**
   * Valida a cadeia de certificacao do certificado usando o keystore default como trust anchor
   * 
   * @param cert
   */
  public static void validarCadeiaCertificado (X509Certificate cert)
      throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {
    ArrayList<CertStore> stores = getCertStores(cert, keystore);

    CertPathBuilderResult result = buildCertPath(cert, stores, keystore);

    // Validar
    validateCertPath(result.getCertPath(), stores, keystore);
  }

  public static Set<TrustAnchor> getTrustAnchors (KeyStore ks)
      throws KeyStoreException {
    Set<TrustAnchor> set = new HashSet<TrustAnchor>();
    Map<String, Certificate> certificados = getCertificados(ks);
    Iterator<Certificate> it = certificados.values().iterator();

    while (it.hasNext()) {
      X509Certificate cert = (X509Certificate) it.next();
      // Each certificate becomes an anchor with no name constraints. Every entry must hold an
      // X509Certificate, or the cast fails.
      set.add(new TrustAnchor(cert, null));
    }
    return set;
  }

  /**
   * Valida a cadeia de Certificados para detectar eventuais problemas de construcao
   * 
   * 
   */
  private static void testeValidarCertPath () {
    try {
      Certificado c;

      X509Certificate target;

      c = new Certificado(new File("C:/usuario-exemplo/certificado-exemplo.cer"));

      target = c.getX509certificate();
      System.out.println("Target: " + target.getSubjectDN());
      System.out.println("Target issuer: " + target.getIssuerDN());
      System.out.println("Target alias: " + c.getAlias());

      CertPath cadeia = getCertPath(target);
      List<?> certs = cadeia.getCertificates();

      System.out.println("Numero de certificados no CertPath: " + certs.size());

      // Iteracao nos objetos
      Iterator<?> iter = certs.iterator();
      while (iter.hasNext()) {
        X509Certificate cert = (X509Certificate) iter.next();
        System.out.println("Cadeia: " + cert.getSubjectDN());
      }

      c.validarCadeiaCertificado();
    } catch (Exception ex) {
      System.out.println("Erro: " + ex.getMessage());
      ex.printStackTrace();
    }
  }

  /**
   * Verifica mediante o keyStore se a cadeia de certificacao origem do certificado eh valida
   * 
   * @throws KeyStoreException
   * @throws CertificateException
   */
  public void verificaValidadeCadeiaCA () throws KeyStoreException,
      CertificateException {

    X509Certificate cert = x509certificate;
    String emissor = null;
    String subject = null;
    X500Name xname;

    // Walks up the chain through the shared keystore, checking validity at each step.
    // checkValidity throws CertificateExpiredException or CertificateNotYetValidException, both
    // CertificateException.
    while (cert != null) {

      // Verifica o certificado atual
      cert.checkValidity();

      // Pega o emissor do certificado
      xname = new X500Name(cert.getIssuerDN().getName());
      emissor = xname.getCN();
      Principal dnEmissor = cert.getIssuerDN();

      // Pega o subject
      xname = new X500Name(cert.getSubjectDN().getName());
      subject = xname.getCN();

      // Procurar no PKS o certificado cujo subject eh o emissor
      X509Certificate atual = cert;
      cert = null;
      for (Certificate ca : getCertificadosKeystorePadrao().values()) {
        if (((X509Certificate) ca).getSubjectDN().equals(dnEmissor)
            && assinadoPor(atual, (X509Certificate) ca)) {
          cert = (X509Certificate) ca;
        }
      }

      // Certificado autoassinado: fim da cadeia
      if (subject.equals(emissor)) {
        // The end of the chain is found by comparing CNs only, not full DNs. The lookup runs
        // before this check, so even a self-signed certificate must be found in the keystore or
        // the method throws below.
        break;
      }

    }

    // Se o certificado for nulo, entao nao pertence a cadeia de confianca
    if (cert == null) {
      // Reached when no certificate in the keystore has the issuer as its subject.
      throw new CertificateException("Certificado nao deriva da cadeia de confianca");
    }
  }

  private static boolean assinadoPor (X509Certificate cert, X509Certificate ca) {
    try {
      cert.verify(ca.getPublicKey());
      return true;
    } catch (GeneralSecurityException e) {
      return false;
    }
  }

  /**
   * Gera o alias a partir de alguma regra do certificado. A regra atual eh commonname_numeroserie
   * 
   * @param cert
   * @return
   */
  public static String canonicalizarAlias (X509Certificate cert) {
    String commonName = new X500Name(cert.getSubjectDN().getName()).getCN();
    // The serial's BigInteger hash is used, not the serial itself. For CN "AC Raiz v2" and serial
    // 12345 (hash 12345) this gives "AC Raiz v2_12345", then "acraizv2_12345".
    String alias = commonName + "_" + cert.getSerialNumber().hashCode();
    // Spaces, accents, punctuation and a minus sign are removed. So a negative and a positive hash
    // with the same digits give the same alias, and CNs differing only in those characters
    // collide.
    alias = alias.replaceAll("[^a-zA-Z0-9_]", "").toLowerCase();
    LOG.debug("Alias gerado: " + alias);
    return alias;
  }

  /**
   * Alias canonico do certificado, calculado na primeira chamada
   * 
   * @return
   */
  public String getAlias () {
    // Computed once on first use and cached. The certificate never changes after construction, so
    // the cached value stays correct.
    if (alias == null) {
      alias = canonicalizarAlias(x509certificate);
    }
    return alias;
  }

  /**
   * Lista de URLS para consulta [e download de binario] de LCR configuradas para este certificado
   * 
   * @return
   * @throws IOException 
   */
  public URL[] obterUrlsLCR () throws IOException {
    return LCR.obterUrlsLCR(x509certificate);
  }

  /**
   * Retorna o CN da AC que emitiu o certificado
   * 
   * @return
   */
  public String getCommonNameAC () {
    return getCommonNameAC(x509certificate);
  }
  
  /**
   * Retorna o CN da AC que emitiu o certificado
   * 
   * @return
   */
  public static String getCommonNameAC(X509Certificate cert){
    return new X500Name(cert.getIssuerDN().getName()).getCN();
  }

  /**
   * Retorna o CN do subject do certificado
   * 
   * @return
   */
  public String getCommonName () {
    return getCommonName(x509certificate);
  }
  
  /**
   * Retorna o CN do subject do certificado
   * 
   * @return
   */
  public static String getCommonName(X509Certificate cert){
    return new X500Name(cert.getSubjectDN().getName()).getCN();
  }

  /**
   * Numero de serie do certificado
   * 
   * @return
   */
  public String getNumeroSerie () {
    return getNumeroSerie(x509certificate);
  }

  /**
   * Pega o numero de serie de um certificado qualquer
   * 
   * @param x509certificate
   * @return
   */
  public static String getNumeroSerie (X509Certificate x509certificate) {
    return x509certificate.getSerialNumber().toString();
  }
  
  public String getSubjectCommonName(){
    X500Name xname = new X500Name(x509certificate.getSubjectDN().getName());
    return xname.getCN();
  }
  
  /**
   * Le informacoes do certificado para o objeto correspondente
   * 
   * @return
   * @throws Exception 
   */
  public EDadosCertificado getEDadosCertificado() throws Exception{
    Extrator extrator = new Extrator(x509certificate);
    return extrator.getEDadosCertificado();
  }

  /**
   * Validates a certification path using the default KeyStore as trust anchor
   * 
   * @throws NoSuchAlgorithmException
   * @throws InvalidAlgorithmParameterException
   * @throws KeyStoreException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public void validarCadeiaCertificado ()
      throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {

    validarCadeiaCertificado(x509certificate);
  }

  /**
   * Validates a certification path using the given KeyStore as trust anchor
   * 
   * @param ks
   * @throws NoSuchAlgorithmException
   * @throws InvalidAlgorithmParameterException
   * @throws KeyStoreException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public void validarCadeiaCertificado (KeyStore ks)
      throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {

    validarCadeiaCertificado(x509certificate, ks);
  }

  public static void validarCadeiaCertificado (
      X509Certificate cert,
      KeyStore ks) throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {

    ArrayList<CertStore> stores = getCertStores(cert, ks);

    CertPathBuilderResult result = buildCertPath(cert, stores, ks);
    // Validar
    validateCertPath(result.getCertPath(), stores, ks);
  }

  /**
   * Obtem as Collection Cert Stores com os certificados do KeyStore de trust anchors.
   * 
   * @param cert
   * @param ks
   * @return A stores ArrayList<CertStores>
   * @throws KeyStoreException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  private static ArrayList<CertStore> getCertStores (
      X509Certificate cert,
      KeyStore ks) throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException {
    Set<Certificate> certs = new HashSet<Certificate>();
    Enumeration<String> aliases = ks.aliases();

    while (aliases.hasMoreElements()) {
      // Every entry is collected, trusted or key entry, so the builder can use any of them as an
      // intermediate. The set drops duplicate certificates.
      String alias = aliases.nextElement();
      certs.add(ks.getCertificate(alias));
    }

    return makeCertStores(certs);
  }

  /**
   * Builds a certification path using the provided trust anchor and certs certStores
   * 
   * @param targetCert
   * @param certStores
   * @return CertPathBuilderResult
   * @throws InvalidAlgorithmParameterException
   * @throws CertPathBuilderException
   * @throws KeyStoreException
   * 
   */
  private static CertPathBuilderResult buildCertPath (
      X509Certificate targetCert,
      List<CertStore> certStores,
      Object trustAnchors)
      throws InvalidAlgorithmParameterException, CertPathBuilderException,
      KeyStoreException {
    // Select the target certificate.
    X509CertSelector selector = new X509CertSelector();
    selector.setCertificate(targetCert);

    // Configure the PKIX builder parameters.
    PKIXBuilderParameters params = null;

    // A Set is taken as trust anchors; anything else is cast to KeyStore and throws
    // ClassCastException otherwise. The KeyStore form throws InvalidAlgorithmParameterException
    // when it has no trusted certificate entries.
    if (trustAnchors instanceof Set) {
      params = new PKIXBuilderParameters((Set<TrustAnchor>) trustAnchors, selector);
    } else {
      params = new PKIXBuilderParameters((KeyStore) trustAnchors, selector);

    }

    // -1 removes any limit on the number of intermediate certificates in the built path.
    params.setMaxPathLength(-1);
    params.setCertStores(certStores);
    // No CRL or OCSP check is made while building. The same holds in validateCertPath, so a
    // revoked certificate still passes.
    params.setRevocationEnabled(false);

    Transacao tx = new Transacao("NFE");
    CertPathBuilderResult build = builder.build(params);

    return build;
  }

  /**
   * Validates a certification path using the provided trust anchors
   * 
   * @param cpath
   * @param certStores
   * @param trustAnchors
   * @throws NoSuchAlgorithmException
   * @throws InvalidAlgorithmParameterException
   * @throws KeyStoreException
   * @throws CertPathValidatorException
   */
  private static CertPathValidatorResult validateCertPath (
      CertPath cpath,
      ArrayList<CertStore> certStores,
      Object trustAnchors) throws CertPathValidatorException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      KeyStoreException {
    // Validate the certification path
    PKIXParameters ps = null;

    // Same dispatch as buildCertPath. An empty anchor set throws
    // InvalidAlgorithmParameterException.
    if (trustAnchors instanceof Set) {
      ps = new PKIXParameters((Set<TrustAnchor>) trustAnchors);

    } else {
      ps = new PKIXParameters((KeyStore) trustAnchors);
    }

    ps.setRevocationEnabled(false);

    CertPathValidator validator = CertPathValidator.getInstance("PKIX");

    return validator.validate(cpath, ps);
  }

  private static ArrayList<CertStore> makeCertStores (Collection<?> certs)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // Configuring the CertStore
    CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certs);
    CertStore certStore = CertStore.getInstance("Collection", storeParams);

    // Creating the stores ArrayList
    ArrayList<CertStore> stores = new ArrayList<CertStore>();
    stores.add(certStore);

    return stores;
  }

  /**
   * Valida o certificado associado a este objeto
   * 
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @throws CertPathValidatorException
   * @throws CertPathBuilderException
   */
  public void validarCadeiaCertificado (Set<TrustAnchor> trustAnchors)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      CertPathBuilderException, CertPathValidatorException {
    validarCadeiaCertificado(x509certificate, trustAnchors);
  }

  /**
   * Verifica se o certificado pode ser montado uma cadeia de certificacao aderente aos trustAnchors
   * 
   * @param cert
   * @param trustAnchors
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public static void validarCadeiaCertificado (
      X509Certificate cert,
      Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {
    ArrayList<CertStore> stores = getCertStores(cert, trustAnchors);

    try {
      // Montando cadeia de certificacao
      CertPathBuilderResult result = buildCertPath(cert, stores, trustAnchors);
      // Validando cadeia de certificacao
      validateCertPath(result.getCertPath(), stores, trustAnchors);
    } catch (KeyStoreException ex) {
      // The Set branch in buildCertPath and validateCertPath never opens a keystore. So this is
      // only logged, and the method returns normally.
      LOG.error("Nunca deveria ocorrer pois nao existe acesso a keystore", ex);
    }
  }

  /**
   * Obtem certStores a partir de uma coleção de trustAnchors
   * 
   * @param cert
   * @param trustAnchors
   * @return
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   */
  private static ArrayList<CertStore> getCertStores (
      X509Certificate cert,
      Collection<? extends TrustAnchor> trustAnchors)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // The set holds the TrustAnchor objects themselves too. A Collection CertStore only returns
    // the Certificate objects it contains.
    Set<Object> certs = new HashSet<Object>(trustAnchors);
    // The target is added so the builder can find it through the selector. Anchors with only a
    // name and key, and no certificate, add nothing.
    certs.add(cert);
    for (TrustAnchor anchor : trustAnchors) {
      X509Certificate tcert = anchor.getTrustedCert();
      if (tcert != null) {
        certs.add(tcert);
      }
    }
    return makeCertStores(certs);
  }

  public CertPath getCertPath () throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {
    return getCertPath(getX509certificate());
  }

  /**
   * Obtem cadeia de confianca para o certificado passado a partir do keystore default
   * 
   * @param cert
   * @return
   * @throws KeyStoreException
   * @throws InvalidAlgorithmParameterException
   * @throws NoSuchAlgorithmException
   * @throws CertPathBuilderException
   * @throws CertPathValidatorException
   */
  public static CertPath getCertPath (X509Certificate cert)
      throws KeyStoreException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, CertPathBuilderException,
      CertPathValidatorException {

    ArrayList<CertStore> stores = getCertStores(cert, keystore);
    CertPathBuilderResult result = buildCertPath(cert, stores, keystore);
    return result.getCertPath();
  }

  /**
   * Obtem o certificado associado a este objeto
   * 
   * @return the x509certificate
   */
  public X509Certificate getX509certificate () {
    return x509certificate;
  }
}
