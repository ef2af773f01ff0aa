/*
 * Signs chosen elements of a DOM document with enveloped XML digital signatures, and validates or
 * strips the Signature elements it finds. Signing goes from the public sign overloads to an
 * element lookup by tag name. For each element it then builds a SignedInfo with one Reference, a
 * KeyInfo holding the entry's certificate, and a DOM sign context that decides where the Signature
 * is inserted. Algorithms come from protected getters that subclasses can override. Validation
 * registers Id attributes so same-document references resolve, then checks each Signature's value,
 * references and core validity in turn. Signing and validation create a fresh factory and context
 * for each element and keep no state between calls.
 */
package br.com.zenmeren.xml.sign.internal;

import br.com.zenmeren.xml.sign.ISignature;
import br.com.zenmeren.xml.sign.support.SignException;
import br.com.zenmeren.xml.sign.support.SignatureInvalidException;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignatureImpl implements ISignature {
    private static final Logger LOG = LoggerFactory.getLogger(SignatureImpl.class);

    /**
     * Tag name matched by removeSignature; getElementsByTagName compares qualified names, so a
     * prefixed element such as ds:Signature is not matched.
     */
    private static final String SIGNATURE_TAGNAME = "Signature";

    @Override
    public Document sign(PrivateKeyEntry privateKeyEntry, Document document, String signedId) throws SignException {
        // Defaults to a Signature placed in the parent of the signed element and to a '#'-prefixed
        // reference, so each matched element needs an Id attribute.
        return sign(privateKeyEntry, document, signedId, true, false);
    }
    

	@Override
    public Document sign(PrivateKeyEntry privateKeyEntry, Document document, String signedId,
    		Boolean assinaturaExterna, Boolean assinaturaUnica) throws SignException {
        // Any failure, checked or runtime, is rethrown as SignException with the original message
        // and cause; this includes the DOMException setIdAttribute raises when the element has no
        // Id attribute.
        try {
            return sign(privateKeyEntry, document.getDocumentElement(), signedId, assinaturaExterna,
            		assinaturaUnica);
        } catch (Exception e) {
            throw new SignException(e.getMessage(), e);
        }
    }

    private Document sign(PrivateKeyEntry privateKeyEntry, Element element, String signedId,
    		Boolean assinaturaExterna, Boolean assinaturaUnica) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, MarshalException, XMLSignatureException {
        // Matches descendants only, never the element itself, in document order; with two matching
        // descendants both are signed and the root check below is skipped.
        NodeList nodelist = element.getElementsByTagName(signedId);
        for (int i = 0; i < nodelist.getLength(); i++) {
        	signElement(privateKeyEntry, (Element) nodelist.item(i), assinaturaExterna,
        			assinaturaUnica);
        }
        // The root is signed only when no descendant matched and its own tag equals signedId, so a
        // document whose root is the target still gets signed.
        if (nodelist.getLength() == 0 && signedId.equals(element.getTagName())) {
        	signElement(privateKeyEntry, element, assinaturaExterna,assinaturaUnica);
        }
        // Signing changes the DOM in place; the returned Document is the one the public overload
        // received.
        return element.getOwnerDocument();
    }

    protected void signElement(PrivateKeyEntry privateKeyEntry, Element elementToSign,
    		Boolean assinaturaExterna, Boolean assinaturaUnica) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, MarshalException, XMLSignatureException {
    	// Registering Id as an ID attribute lets the '#'+Id reference built in newSignedInfo
    	// resolve during signing; setIdAttribute requires that the attribute already exists.
    	if (!assinaturaUnica)
        elementToSign.setIdAttribute("Id", true);
        // Only the entry's end-entity certificate goes into KeyInfo, not the rest of its chain.
        XMLSignature xmlSignature = newXMLSignature(elementToSign, privateKeyEntry.getCertificate(),
        		assinaturaUnica);
        // Signing computes the reference digest and the signature value, then inserts the
        // Signature element at the position the context selects.
        xmlSignature.sign(newXMLSignContext(privateKeyEntry, elementToSign, assinaturaExterna));
    }

    protected XMLSignature newXMLSignature(Element elementSign, Certificate certificate,
    		Boolean assinaturaUnica)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        XMLSignatureFactory xmlSignatureFactory = newXMLSignatureFactory();
        return xmlSignatureFactory.newXMLSignature(
                newSignedInfo(xmlSignatureFactory, elementSign.getAttribute("Id"),assinaturaUnica),
                newKeyInfo(xmlSignatureFactory, certificate));
    }

    protected XMLSignContext newXMLSignContext(PrivateKeyEntry privateKeyEntry,
    		Element elementSign, Boolean assinaturaExterna) {
        // When external, the Signature is appended as the last child of the parent, outside the
        // signed element; otherwise it becomes the signed element's own last child.
        return new DOMSignContext(privateKeyEntry.getPrivateKey(), assinaturaExterna?
        		elementSign.getParentNode() : elementSign);
    }

    protected XMLSignatureFactory newXMLSignatureFactory() {
        // A new DOM factory is requested on every call; nothing is cached.
        return XMLSignatureFactory.getInstance("DOM");
    }

    protected SignedInfo newSignedInfo(XMLSignatureFactory xmlSignatureFactory, String refId,
    		Boolean assinaturaUnica)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    	Reference ref;
    	
    	// Single-signature mode uses the Id value unchanged as the URI; otherwise it is prefixed,
    	// so Id "A1" gives "#A1", a same-document reference.
    	if(assinaturaUnica) {
    		ref = xmlSignatureFactory.newReference(refId, newDigestMethod(xmlSignatureFactory),
    				newTransforms(xmlSignatureFactory),null,null);
    	}else {
    		ref = xmlSignatureFactory.newReference('#'+refId, newDigestMethod(xmlSignatureFactory),
    				newTransforms(xmlSignatureFactory),null,null);
    	}
    // SignedInfo holds exactly one Reference, so each Signature covers a single element.
    return xmlSignatureFactory.newSignedInfo(
                newCanonicalizationMethod(xmlSignatureFactory),
                newSignatureMethod(xmlSignatureFactory),
                Collections.singletonList(ref));
    }

    /**
     * Builds a KeyInfo with one X509Data child that lists a single certificate, from which a
     * verifier can read the public key.
     */
    protected KeyInfo newKeyInfo(XMLSignatureFactory fac, Certificate certificate) {
        List<Certificate> x509Content = new ArrayList<>();
        x509Content.add(certificate);
        KeyInfoFactory keyInfoFactory = fac.getKeyInfoFactory();
        return keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(x509Content)));
    }

    protected DigestMethod newDigestMethod(XMLSignatureFactory xmlSignatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newDigestMethod(getDigestMethod(), getDigestMethodParameterSpec());
    }

    protected List<Transform> newTransforms(XMLSignatureFactory fac) throws NoSuchAlgorithmException,
            InvalidAlgorithmParameterException {
        List<Transform> transforms = new ArrayList<>();
        // Neither transform here takes parameters, so a null spec is passed to both.
        TransformParameterSpec tps = null;


        // Enveloped-signature drops the Signature element from the digest input, which keeps the
        // digest stable when the Signature ends up inside the signed element.
        transforms.add(fac.newTransform(
                "http://www.w3.org/2000/09/xmldsig#enveloped-signature", tps));

        // Uses the same algorithm getCanonicalizationMethod gives SignedInfo, so overriding that
        // getter changes both places.
        transforms.add(fac.newTransform(getCanonicalizationMethod(), tps));

        return transforms;
    }

    protected CanonicalizationMethod newCanonicalizationMethod(XMLSignatureFactory xmlSignatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newCanonicalizationMethod(getCanonicalizationMethod(),
                getC14NMethodParameterSpec());
    }

    protected SignatureMethod newSignatureMethod(XMLSignatureFactory xmlSignatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return xmlSignatureFactory.newSignatureMethod(getSignatureMethod(), getSignatureMethodParameterSpec());
    }

    /**
     * The getters below are override points; the defaults give SHA-1 digests, RSA-SHA1 signatures,
     * inclusive canonicalization without comments, and no parameters.
     */
    protected String getDigestMethod() {
        return DigestMethod.SHA1;
    }

    /**
     * Null means the method takes no parameters; the other parameter-spec getters follow the same
     * rule.
     */
    protected DigestMethodParameterSpec getDigestMethodParameterSpec() {
        return null;
    }

    protected String getCanonicalizationMethod() {
        return CanonicalizationMethod.INCLUSIVE;
    }

    protected C14NMethodParameterSpec getC14NMethodParameterSpec() {
        return null;
    }

    protected String getSignatureMethod() {
        return SignatureMethod.RSA_SHA1;
    }

    protected SignatureMethodParameterSpec getSignatureMethodParameterSpec() {
        return null;
    }

    @Override
    public void signatureIsValid(Document doc, String signedId) throws SignatureInvalidException {
        // Only elements named signedId get their Id registered, and each must carry an Id
        // attribute; validation then covers every Signature in the document, not only those tied
        // to signedId.
        NodeList signedsId = doc.getElementsByTagName(signedId);
        for (int i = 0; i < signedsId.getLength(); i++) {
            Node signedNode = signedsId.item(i);
            ((Element) signedNode).setIdAttribute("Id", true);
        }
        signatureIsValid(doc, true);
    }

	@Override
    public void signatureIsValid(Document doc) throws SignatureInvalidException {
        // registra os atributos Id para que as referencias "#Id" sejam resolvidas e validadas
        NodeList elements = doc.getElementsByTagName("*");
        // Scans every element; unlike the signedId overload, it skips elements without an Id
        // instead of failing on them.
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.hasAttribute("Id")) {
                element.setIdAttribute("Id", true);
            }
        }
        signatureIsValid(doc, true);
    }

    private void signatureIsValid(Document doc, boolean validateReference) throws SignatureInvalidException {
        try {
            NodeList nodeList = doc.getElementsByTagName("Signature");
            // A document with no Signature fails rather than passing with nothing checked.
            if (nodeList.getLength() == 0){
                throw new SignatureInvalidException("Cannot find Signature element");
            }
            // Signatures are validated in document order, and the first failure ends the loop.
            for (int i = 0; i < nodeList.getLength(); i++) {
                signatureIsValid((Element) nodeList.item(i), validateReference);
            }
        } catch (MarshalException | XMLSignatureException e) {
            // Only marshal and signature exceptions are wrapped; runtime exceptions from the DOM
            // or from casts propagate unchanged.
            throw new SignatureInvalidException("SignatureInvalid: " + e.getMessage(), e);
        }
    }

    private void signatureIsValid(Element signature, boolean validateReference) throws MarshalException,
            XMLSignatureException {
        XMLSignatureFactory xmlSignatureFactory = newXMLSignatureFactory();
        // Each Signature gets its own context anchored at its element, with KeyValueKeySelector as
        // the key selector that yields the validating key.
        XMLValidateContext validateContext = newXMLValidateContext(signature);
        validateContext.setProperty("org.apache.xml.security.ignoreLineBreaks", true);
        // a validacao segura do Java 17 recusa rsa-sha1, o algoritmo destas assinaturas
        validateContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // Unmarshalling parses the Signature subtree; a malformed element raises MarshalException,
        // which the caller wraps.
        XMLSignature xmlsignature = getXMLSignature(xmlSignatureFactory, validateContext);

        //* Check the validation status of the signature value
        
        checkSignatureValue(validateContext, xmlsignature);

        //* Check the validation status of each Reference object
        if(validateReference) {
        // References are checked next, then core validation, which under JSR 105 re-checks the
        // signature value and all references; the earlier steps give a more specific error
        // message.
        checkSignatureReference(validateContext, xmlsignature);

        //* Check the validation status of the whole xmlsignature object
        checkSignatureCore(validateContext, xmlsignature);
        }
    }

    /**
     * Overridable so subclasses can supply another key selector or context type.
     */
    protected XMLValidateContext newXMLValidateContext(Element signature) {
        return new DOMValidateContext(new KeyValueKeySelector(), signature);
    }

    protected XMLSignature getXMLSignature(XMLSignatureFactory xmlSignatureFactory,
    		XMLValidateContext validateContext) throws MarshalException {
        XMLSignature xmlsignature = xmlSignatureFactory.unmarshalXMLSignature(validateContext);
        LOG.debug("signature algorithm: {}", xmlsignature.getSignedInfo().getSignatureMethod().getAlgorithm());
        LOG.debug("canonicalization algorithm: {}",
                xmlsignature.getSignedInfo().getCanonicalizationMethod().getAlgorithm());
        return xmlsignature;
    }

    protected void checkSignatureValue(XMLValidateContext validateContext, XMLSignature xmlsignature)
    		throws XMLSignatureException {
        XMLSignature.SignatureValue signatureValue = xmlsignature.getSignatureValue();
        // Verifies SignatureValue over the canonicalized SignedInfo with the selected key; a
        // mismatch is reported by a false result, not an exception.
        boolean signaturaValidity = signatureValue.validate(validateContext);
        LOG.debug("signature-value validation status: {}", signaturaValidity);
        if (!signaturaValidity) {
            throw new XMLSignatureException("Signature value validation failed");
        }
    }

    protected void checkSignatureReference(XMLValidateContext validateContext, XMLSignature xmlsignature)
    		throws XMLSignatureException {
        for (Reference reference : xmlsignature.getSignedInfo().getReferences()) {
            // Recomputes the digest of the referenced content; a '#Id' URI resolves only if that
            // Id attribute was registered beforehand.
            boolean refValid = reference.validate(validateContext);
            LOG.debug("reference URI[{}] validity status: {}", reference.getURI(), refValid);
            if (!refValid) {
                throw new XMLSignatureException("Reference URI[" + reference.getURI() + "] validation failed");
            }
        }
    }

    protected void checkSignatureCore(XMLValidateContext validateContext, XMLSignature xmlsignature)
    		throws XMLSignatureException {
        boolean coreValidity = xmlsignature.validate(validateContext);
        LOG.debug("xmlsignature validation status: {}", coreValidity);
        if (!coreValidity) {
            throw new XMLSignatureException("Signature core validation failed");
        }
    }

    @Override
    public void removeSignature(Document doc) {
        NodeList nodeList = doc.getElementsByTagName(SIGNATURE_TAGNAME);
        // the list is live, so remove from the end to keep the remaining indexes valid
        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
            Element sig = (Element) nodeList.item(i);
            // Each Signature is detached from its own parent, so signatures at any depth are
            // removed while the elements they signed stay in place.
            sig.getParentNode().removeChild(sig);
        }
    }
}
