/*
 * Holds a key pair or a public key, an optional key name and optional raw bytes passed as
 * abyteSpki, and turns them into a key-info structure for a given DOM document. Each constructor
 * sets only some fields and leaves the rest null; the key-pair constructors take the public key
 * from the pair when the pair is non-null. getKeyInfo builds the structure through getXKMSKeyInfo,
 * which adds an RSA or DSA key value and then the key name, wraps the result in XKMSKeyInfoImpl
 * and unwraps it again.
 */
package org.beltavex.xkeysec.entity;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.w3c.dom.Document;

public class XKMSKeyData {
	byte[] spkidata=null;
	XKMSKeyName xkmsKeyName=null;
	KeyPair kp=null;
	PublicKey publicKey=null;
	public XKMSKeyData(KeyPair keypair, XKMSKeyName xkmskeyname) {
		kp=keypair;
		xkmsKeyName=xkmskeyname;
		if(keypair != null)
			publicKey=keypair.getPublic();
	}
	
	public XKMSKeyData(PublicKey vpublickey) {
		publicKey=vpublickey;
	}


	public XKMSKeyData(XKMSKeyName vxkmskeyname) {
		xkmsKeyName=vxkmskeyname;
	}
	
	public XKMSKeyData (KeyPair keypair, XKMSKeyName xkmskeyname, byte[] abyteSpki) {
		kp=keypair;
		xkmsKeyName=xkmskeyname;
		spkidata = abyteSpki;
		if(keypair != null)
			publicKey=keypair.getPublic();
	}
	public String getKeyName() {
		return (xkmsKeyName==null)? null : xkmsKeyName.getKeyName();
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}
	public KeyPair getKeyPair() {
		return kp;
	}
	
	public XKeyInfo getKeyInfo(Document doc) throws XKeySecIllegalArgException {
		XKMSKeyInfoImpl xkmskeyinfoimpl = getXKMSKeyInfo(doc);
		return xkmskeyinfoimpl.getAsXKeyInfo();
	}
	
	private XKMSKeyInfoImpl getXKMSKeyInfo(Document doc) throws XKeySecIllegalArgException {
		XKeyInfo xkeyinfo = new XKeyInfo(doc);
		if(publicKey != null) {
			XKeyValue xkeyvalue;
			// Algorithm names are compared ignoring case, so "rsa" and "RSA" both take the RSA
			// branch; any other algorithm throws before a key name is added.
			if (publicKey.getAlgorithm().equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_RSA)) 
				xkeyvalue = new XRSAKeyValue(doc, (RSAKey)publicKey);
			else if (publicKey.getAlgorithm().equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_DSA)) 
				xkeyvalue = new XDSAKeyValue(doc, (DSAKey)publicKey);
			else
				throw new XKeySecIllegalArgException("Cannot handle keys of '" +   publicKey.getAlgorithm() + "' algorithm");
			xkeyinfo.setKeyValue(xkeyvalue);
		}
		if(xkmsKeyName != null)
			xkeyinfo.setKeyName(xkmsKeyName.getKeyName());
		XKMSKeyInfoImpl xkmskeyinfoimpl = new XKMSKeyInfoImpl(xkeyinfo);
		return xkmskeyinfoimpl;
	}
	public boolean returningPrivateKey() {
		return kp==null;
	}
	public byte[] getSpkiData() {
		return spkidata;
	}
}
