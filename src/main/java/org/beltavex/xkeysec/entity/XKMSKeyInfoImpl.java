/*
 * Adapts an XKeyInfo to the XKMSKeyInfo interface, either wrapping one given by the caller or
 * building one in a new DOM document from an RSA or DSA public key. Key-name and public-key calls
 * pass straight to the wrapped XKeyInfo, and any key-conversion failure is rethrown as
 * XKeySecIllegalArgException. getCert and getCertChain share the certChain cache: whichever runs
 * first fills it from the X509Data entries, and later changes to those entries are not seen.
 */
package org.beltavex.xkeysec.entity;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Enumeration;
import java.util.LinkedList;

import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;

public class XKMSKeyInfoImpl implements XKMSKeyInfo {

	XKeyInfo xKeyInfo=null;
	X509Certificate[] certChain=null;
	
	public XKMSKeyInfoImpl(XKeyInfo vxkeyinfo) {
		xKeyInfo=vxkeyinfo;
	}
	public XKMSKeyInfoImpl(PublicKey publickey)throws IllegalArgumentException {
		RSAKey rsakey=null;
		DSAKey dsakey=null;
		// A null publickey fails here with NullPointerException, before any algorithm check.
		String strAlgorithm=publickey.getAlgorithm();
		if(strAlgorithm.equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_RSA)) {
			rsakey = (RSAKey)publickey;
		} else if(strAlgorithm.equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_DSA)) {
			dsakey=(DSAKey) publickey;
		} else {
			throw new IllegalArgumentException("Only RSA or DSA keys are supported");
		}
		Document docImpl=DOMOps.createDocument();
		xKeyInfo=new XKeyInfo(docImpl);
		if(strAlgorithm.equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_RSA)) {
			if(rsakey==null)
				throw new IllegalArgumentException("Only RSA keys isn't initialized successfully.");
			XRSAKeyValue xrsakeyvalue = new XRSAKeyValue(docImpl,rsakey);
			xKeyInfo.setKeyValue(xrsakeyvalue);
		} else if(strAlgorithm.equalsIgnoreCase(XKeySecConst.CryptoAlgorithm_DSA)) {
			if(dsakey==null)
				throw new IllegalArgumentException("Only DSA keys isn't initialized successfully.");
			XDSAKeyValue xdsakeyvalue = new XDSAKeyValue(docImpl,dsakey);
			xKeyInfo.setKeyValue(xdsakeyvalue);
		}
	}	
	public PublicKey getPublicKey() throws XKeySecIllegalArgException{
		try {
			return xKeyInfo.getAsPublicKey();
		} catch(Exception e) {
			throw new XKeySecIllegalArgException(e);
		}
	}
	public String getKeyName() {
		return xKeyInfo.getKeyName();
	}
	public XKeyInfo getAsXKeyInfo() {
		return xKeyInfo;
	}
	public X509Certificate getCert() {
		if(certChain==null) {
			certChain=getCertChainFromKeyInfo(xKeyInfo);			
		}
		// An empty chain gives null instead of failing on index 0.
		return (certChain.length<=0)?null:certChain[0];
	}
	public X509Certificate[] getCertChain() {
		if(certChain==null) {
			certChain=getCertChainFromKeyInfo(xKeyInfo);			
		}
		return certChain;
	}
	
	/**
	 * Goes through the X509Data entries in order, copying each one's chain when it is non-null and
	 * otherwise adding its single certificate. Two entries holding chains of 2 and 1 give an array
	 * of 3, and no entries give an empty array.
	 */
	public static X509Certificate[] getCertChainFromKeyInfo(XKeyInfo vkeyinfo) {
		Enumeration enumX509 = vkeyinfo.enumX509Datas();
		LinkedList llistX509Cert = new LinkedList();
		while(enumX509.hasMoreElements()) {
			X509Data x509 = (X509Data)enumX509.nextElement();
			X509Certificate x509cert = x509.getCertificate();
			X509Certificate[] ax509CertChain=x509.getCertChain();
			if(ax509CertChain!= null) {
				for(int i=0; i< ax509CertChain.length; i++) {
					llistX509Cert.add(ax509CertChain[i]);
				}
			} else {
				llistX509Cert.add(x509cert);
			}
		}
		X509Certificate[] returnaX509Cert = new X509Certificate[llistX509Cert.size()] ;
		 for(int i=0;i<returnaX509Cert.length;i++) {
		 	returnaX509Cert[i] = (X509Certificate)llistX509Cert.get(i);
		 }
		 return returnaX509Cert;
	}



}
