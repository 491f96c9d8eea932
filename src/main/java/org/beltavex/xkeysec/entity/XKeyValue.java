/*
 * Base type for one key-value child of a KeyInfo, such as the RSA, DSA and HMAC values that
 * XKeyInfo parses. A subclass renders itself as a DOM element, converts its key to Java keys,
 * signs and verifies bytes, and reports its algorithm and signature method URI.
 */
package org.beltavex.xkeysec.entity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.EncodingDefinitions;
import org.w3c.dom.Element;

/**
 * XKeyValue is an abstract class for Key subelements present in a
 * KeyInfo element.
 */
public abstract class XKeyValue implements EncodingDefinitions, DigSigDefinitions{	

	/**
	 * XKeyInfo appends this element without importNode, so under DOM rules it has to belong to the
	 * KeyInfo's own document.
	 */
	public abstract Element getElement();
	public abstract PublicKey getAsPublicKey() throws 
	     NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException ;
	public abstract PrivateKey getAsPrivateKey() throws 
        NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException ;
	public abstract String getSignatureMethodURI();
	public abstract byte[] signData(byte[] data)throws 
	     NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException ;

	public abstract boolean verifySignature(byte[] data, byte[] signature) 
	throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, InvalidKeySpecException;
	public abstract String getAlgorithm();
}
