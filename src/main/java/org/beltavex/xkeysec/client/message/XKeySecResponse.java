/*
 * Wraps a signed XKMS response document. The constructor reads the Result text and the optional
 * Status text, then calls verify, so an object is only returned once the XML signature has checked
 * out against the public key of an X.509 certificate loaded from a file path. That key is read
 * lazily and cached per instance. verify replaces docResponse with a reparsed copy, and later
 * calls such as verifyTID and getXML see that copy. The key name, public key and certificate
 * getters read from xKeyInfo and return null when it is null.
 */
package org.beltavex.xkeysec.client.message;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.entity.XKMSKeyInfoImpl;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecException;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecSigVerificationException;
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.DigSigner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecResponse implements DigSigDefinitions, XKMSDefinitions{
	Document docResponse = null;
	Element eltRoot;
	String strResult; // "Success" or "NoMatch"
	String keyStatus; // "Valid", "Invalid" or "Indeterminate"
	String strError; // return error, if any.
	XKeyInfo xKeyInfo = null; // Retrieved KeyInformation
	
	/**
	 * an array of X.509 certs that were returned in the XKMS <KeyInfo>
	 * (these are produced lazily from xKeyInfo -- see getChain())
	 */
	X509Certificate [] certChain;
	static final DOMOps ops = DOMOps.getInstance();
	/**
	 * Cached by getVerifyKey after the first successful load; it stays null while loading fails,
	 * so each verify call tries the file again.
	 */
	private PublicKey responseVerifyKey = null;
	/**
	 * Default certificate path, replaced in the constructor whenever a non-null path is given; it
	 * must be set before verify runs, because getVerifyKey reads it on first use.
	 */
	private String VERIFY_KEY_LOCATION="d:/XKeySec/CertTest.cer"; 
	
	public XKeySecResponse(Document doc,String cert) throws XKeySecMalformedResponseException,Exception {
		docResponse = doc;		
		strError = "Malformed response from server: ";
		Element eltResult;
		Element eltStatus;
		eltRoot = docResponse.getDocumentElement();
		// The path override happens before verify reads the certificate at the end of the
		// constructor.
		if(cert!=null)
			VERIFY_KEY_LOCATION=cert;
		eltResult = ops.locateElement(eltRoot,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","Result");
		// A missing Result aborts construction, while a missing Status only leaves keyStatus null.
		if(null == eltResult)
			throw new XKeySecMalformedResponseException(strError + "no Result tag",docResponse); 
		strResult = ops.stringValueOfNode(eltResult);

		eltStatus = ops.locateElement(eltRoot,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","Status");
		if(null != eltStatus) keyStatus = ops.stringValueOfNode(eltStatus);
		// Signature checking runs last. A response that parses but fails verification throws
		// XKeySecSigVerificationException, a missing key or Signature throws a malformed-response
		// exception, and in both cases no object is returned.
		verify();
	}
	
	public void verifyTID(String sourceTID) throws XKeySecMalformedResponseException {
     // the first <xkms:TransactionID> in the response must match the request's
		Element eltTID =ops.locateElement(docResponse, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "TransactionID");
     // Both a missing TransactionID and a case-sensitive mismatch throw; a null sourceTID never
     // equals the response value, so it throws too.
     if (eltTID !=null){ 
    	 String targetTID = ops.stringValueOfNode(eltTID);
    	 if(!targetTID.equals(sourceTID)) throw new XKeySecMalformedResponseException("TransactionID of request (" +sourceTID	+ ") does not match response (" + targetTID +')',docResponse);
     } 
     else throw new XKeySecMalformedResponseException("Response Message Hasn'tTransactionID",docResponse);
  }
	
	/**
	 * Reads the certificate at VERIFY_KEY_LOCATION once and caches its public key. Any failure,
	 * such as a missing file or content that is not an X.509 certificate, is printed and turned
	 * into a null return, which verify reports as a malformed response.
	 */
	private PublicKey getVerifyKey() {
		try {
			if (null == responseVerifyKey) {
				InputStream in =  new FileInputStream(this.VERIFY_KEY_LOCATION);
				if ( null == in) throw new XKeySecException("No Response Verify Cert Found");
				//open the found cert
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				X509Certificate inCert = (X509Certificate) certFactory.generateCertificate(in);
				in.close();
				responseVerifyKey = inCert.getPublicKey();
				return responseVerifyKey;
			}
			else return responseVerifyKey;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}		
  	}
	
	public void verify() throws XKeySecMalformedResponseException,
	XKeySecSigVerificationException {
      PublicKey publicKey = getVerifyKey();
      if(publicKey==null)throw new XKeySecMalformedResponseException("Can't find the verify key", docResponse);
      DigSigner digv = new DigSigner();
		// The response is serialized and reparsed before the Signature lookup, and docResponse now
		// points to the new copy, so getXML returns the reparsed document rather than the one
		// passed in.
		docResponse = DOMOps.StringToDocument(DOMOps.nodeToString(docResponse), true);

		// now do the verify: -- search a Signature element:
		Element eltSig = ops.locateElement(docResponse, "http://www.w3.org/2000/09/xmldsig#", "Signature");
		if (eltSig == null)
			throw new XKeySecMalformedResponseException("The Response hasn't been signed!", docResponse);
		// The first Signature element found is checked against the file certificate's key; a false
		// result becomes XKeySecSigVerificationException.
		boolean blnAuth = digv.verify(eltSig,publicKey);
        if(!blnAuth)
        	  throw new XKeySecSigVerificationException(docResponse);
  }
	
	public void verifyKeyNameKeyValue(String vKeyName, PublicKey vKeyValue) throws Exception{
	}
	
	public Document getXML()throws XmlMessageException {
		return docResponse;	}
	
	public String getResult() {
		return strResult;
	}
	
	public String getkeyStatus() {
		return keyStatus;
	}
	
	public String getKeyName() {
		if (xKeyInfo != null)
		    return xKeyInfo.getKeyName();

		return null;
	}
	
	public PublicKey getPublicKey() throws NoSuchAlgorithmException,InvalidKeyException, InvalidKeySpecException {
		if (xKeyInfo != null)
		    return xKeyInfo.getAsPublicKey();

		return null;
	}
	
	public X509Certificate getCert() {
		if(xKeyInfo != null) {
			// certChain is filled once from xKeyInfo and reused by getChain; an empty chain yields
			// null rather than an exception.
			if(certChain == null)
				certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(xKeyInfo);
			return  (certChain.length <= 0) ? null : certChain[0];
		} else return null;
	}
	
	public X509Certificate[] getChain() {
		if(certChain == null) certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(xKeyInfo);
		return certChain;
	}
	
	public XKeyInfo getKeyInfo() {
		return xKeyInfo;
	}

}
