/*
 * Maps an RSA public key to and from the XML Signature KeyValue/RSAKeyValue form, with Modulus and
 * Exponent written as Base64 of unsigned big-endian bytes. Only one of two states is filled. With
 * a Java key, getElement builds the element lazily. With a wrapped element, the key accessors
 * rebuild a key through KeyFactory from its Modulus and Exponent. signData and verifySignature run
 * SHA1withRSA over the key those accessors give.
 */
package org.beltavex.xkeysec.entity;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps a <KeyValue><RSAKeyValue> element (Modulus, Exponent), the RSA twin
 * of XDSAKeyValue: built from an RSA Java key, or as a facade of an existing
 * KeyValue or RSAKeyValue element.
 */
public class XRSAKeyValue extends XKeyValue {
    private static DOMOps ops = DOMOps.getInstance();

    private Document doc = null;
    /**
     * Null when the object wraps an element; the key accessors then read Modulus and Exponent from
     * eltRSAKeyValue instead.
     */
    private RSAKey rsaKey = null;
    private Element eltTopKeyValue = null;
    private Element eltRSAKeyValue = null;

    public XRSAKeyValue(Document document, RSAKey rsakey) {
        doc = document;
        rsaKey = rsakey;
    }

    /** wraps an existing KeyValue or RSAKeyValue element */
    public XRSAKeyValue(Element element) {
        // Given a KeyValue, its first child element is taken as the RSAKeyValue; given any other
        // element, that element itself is, and its parent becomes the top element.
        if (ops.getLocalName(element).equals("KeyValue"))
            element = ops.firstChildElement(element);
        eltRSAKeyValue = element;
        eltTopKeyValue = (Element) element.getParentNode();
        doc = element.getOwnerDocument();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getSignatureMethodURI() {
        return URI_ALGORITHM_RSA;
    }

    public Element getElement() {
        // The element is built once, on the first call; when the key is neither an RSAPublicKey
        // nor an RSAPrivateCrtKey, makeElement builds nothing and null is returned.
        if (eltRSAKeyValue == null)
            makeElement();
        return eltTopKeyValue;
    }

    public synchronized PublicKey getAsPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A wrapped element has no Java key, so the key is rebuilt from its Modulus and Exponent;
        // a missing child makes getValue throw InvalidKeySpecException.
        if (rsaKey == null)
            return KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(getValue(TAG_MODULUS), getValue(TAG_EXPONENT)));
        return (PublicKey) rsaKey;
    }

    public synchronized PrivateKey getAsPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (rsaKey == null)
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new RSAPrivateKeySpec(getValue(TAG_MODULUS), getValue(TAG_EXPONENT)));
        return (PrivateKey) rsaKey;
    }

    public byte[] signData(byte[] abyte)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        // A public key is refused before any signing work; any other key goes through
        // getAsPrivateKey.
        if (rsaKey instanceof RSAPublicKey)
            throw new InvalidKeyException("Cannot sign data with your publickey..  Who would verify it?");
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(getAsPrivateKey());
        signature.update(abyte);
        return signature.sign();
    }

    public boolean verifySignature(byte[] abyteSource, byte[] abyteSig)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException {
        // The mirror of signData: a private key is refused, and any other is used through
        // getAsPublicKey.
        if (rsaKey instanceof RSAPrivateKey)
            throw new InvalidKeyException("Cannot verify a signature with your private key");
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(getAsPublicKey());
        signature.update(abyteSource);
        return signature.verify(abyteSig);
    }

    private synchronized void makeElement() {
        // a KeyValue holds the public key only: a private key gives its public exponent, if it has it
        if (!(rsaKey instanceof RSAPublicKey) && !(rsaKey instanceof RSAPrivateCrtKey))
            return;
        // A public key gives its own exponent; a CRT private key also carries the public exponent,
        // so the element always gets e and never the private exponent.
        BigInteger exponent = (rsaKey instanceof RSAPublicKey) ? ((RSAPublicKey) rsaKey).getPublicExponent()
                : ((RSAPrivateCrtKey) rsaKey).getPublicExponent();
        // Elements go in the XML Signature namespace with the ds prefix: KeyValue, RSAKeyValue
        // inside it, then Modulus and Exponent in that order.
        eltTopKeyValue = ops.createElementByExpandedName(doc, "ds", XMLNS_DIGSIG, TAG_KEYVALUE);
        eltRSAKeyValue = ops.appendElementByExpandedName(eltTopKeyValue, XMLNS_DIGSIG, "ds", TAG_RSAKEYVALUE);
        ops.appendElementByExpandedName(eltRSAKeyValue, XMLNS_DIGSIG, "ds", TAG_MODULUS)
                .appendChild(doc.createTextNode(encode(rsaKey.getModulus())));
        ops.appendElementByExpandedName(eltRSAKeyValue, XMLNS_DIGSIG, "ds", TAG_EXPONENT)
                .appendChild(doc.createTextNode(encode(exponent)));
    }

    // unsigned big-endian bytes, without the sign byte of Java
    private static String encode(BigInteger big) {
        byte[] abyte = big.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set: a 2048-bit modulus gives 257
        // bytes, cut here to 256, while zero itself, the one byte 0, is kept.
        if (abyte[0] == 0 && abyte.length > 1)
            abyte = Arrays.copyOfRange(abyte, 1, abyte.length);
        return EncodingHelper.encode(abyte, BASE64_ENCODING);
    }

    /**
     * Reads the Base64 text of the named RSAKeyValue child as a number; signum 1 makes it positive
     * whatever its top bit, undoing the sign-byte cut in encode.
     */
    private BigInteger getValue(String tag) throws InvalidKeySpecException {
        Element elt = ops.locateElement(eltRSAKeyValue, XMLNS_DIGSIG, tag);
        if (elt == null)
            throw new InvalidKeySpecException("RSAKeyValue without " + tag);
        return new BigInteger(1, EncodingHelper.decode(ops.stringValueOfNode(elt), BASE64_ENCODING));
    }
}
