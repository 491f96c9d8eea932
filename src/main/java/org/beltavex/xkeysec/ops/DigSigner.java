package org.beltavex.xkeysec.ops;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML signature of an XKeySec message over the element that the reference URI
 * names (exclusive C14N, enveloped-signature when asked), with an RSA, DSA or
 * HMAC-SHA1 key; handed on to the JDK's XML Signature API.
 */
public class DigSigner implements DigSigDefinitions {
    // a 2048-bit DSA key cannot sign with SHA1withDSA
    private static final String URI_ALGORITHM_DSA_SHA256 = "http://www.w3.org/2009/xmldsig11#dsa-sha256";

    private Document doc = null;
    private String strKeyName = null;
    private String strSigMethod = URI_ALGORITHM_RSA;
    private String strReferenceURI = null;
    private boolean blnEnveloped = false;
    private Element eltSignature = null;

    public DigSigner() {
    }

    public DigSigner(Document vdoc, String vkeyname) {
        doc = vdoc;
        strKeyName = vkeyname;
    }

    // "RSA", "DSA" or "HMAC-SHA1"
    public void setSigMethod(String vAlg) {
        if ("DSA".equalsIgnoreCase(vAlg))
            strSigMethod = URI_ALGORITHM_DSA_SHA256;
        else if ("HMAC-SHA1".equalsIgnoreCase(vAlg))
            strSigMethod = URI_ALGORITHM_HMAC;
        else
            strSigMethod = URI_ALGORITHM_RSA;
    }

    public void setReferenceURI(String vURI, boolean vEnveloped) {
        strReferenceURI = vURI;
        blnEnveloped = vEnveloped;
    }

    // the ds:Signature element; the caller puts it where the signature goes, then signs
    public Element getElement() {
        if (eltSignature == null)
            eltSignature = DOMOps.getInstance().createElementByExpandedName(doc, PREFIX_DIGSIG, XMLNS_DIGSIG, TAG_SIGNATURE);
        return eltSignature;
    }

    public void sign(Key key) throws Exception {
        // the placeholder is out of the tree while signing; the signature goes where it stood
        Element eltPlace = getElement();
        Node parent = eltPlace.getParentNode();
        Node next = eltPlace.getNextSibling();
        parent.removeChild(eltPlace);
        markIds(parent.getOwnerDocument().getDocumentElement());

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        List transforms = new ArrayList();
        if (blnEnveloped)
            transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
        transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
        Reference ref = fac.newReference(strReferenceURI, fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(strSigMethod, null), Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = (strKeyName == null) ? null : kif.newKeyInfo(Collections.singletonList(kif.newKeyName(strKeyName)));

        DOMSignContext ctx = (next == null) ? new DOMSignContext(key, parent) : new DOMSignContext(key, parent, next);
        ctx.setDefaultNamespacePrefix(PREFIX_DIGSIG);
        fac.newXMLSignature(si, ki).sign(ctx);
        eltSignature = (Element) ((next == null) ? parent.getLastChild() : next.getPreviousSibling());
    }

    // whether the signature holds for the key; one that can't be read or checked does not
    public boolean verify(Element eltSig, Key key) {
        try {
            markIds(eltSig.getOwnerDocument().getDocumentElement());
            DOMValidateContext ctx = new DOMValidateContext(key, eltSig);
            // the XKMS signatures use SHA-1, which secure validation refuses
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            return sig.validate(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // the documents are parsed anew between signing and verifying: register each Id attribute as an ID
    private static void markIds(Element elt) {
        if (elt.hasAttribute(ATTR_ID))
            elt.setIdAttribute(ATTR_ID, true);
        for (Node n = elt.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                markIds((Element) n);
        }
    }
}
