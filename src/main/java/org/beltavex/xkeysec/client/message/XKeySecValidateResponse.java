/*
 * Holds the values XKeySecValidate extracts from a Validate reply, which fills them through the
 * setters as it walks each KeyBinding. The key name, public key and certificate getters are all
 * derived from the stored key info. The certificate chain is computed once and then cached.
 * getValidateStatus instead reads the reply document directly and compares its first certificate
 * with the one given to the request.
 */
package org.beltavex.xkeysec.client.message;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.beltavex.xkeysec.entity.X509Data;
import org.beltavex.xkeysec.entity.XKMSKeyInfoImpl;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Response to a Validate request.
 *
 */
public class XKeySecValidateResponse extends XKeySecResponse {

	public XKeySecValidateResponse(
			XKeySecRequest xRequest,
			boolean success,
			Document doc)
	throws XKeySecMalformedResponseException, XKeySecServiceFailureException, Exception {
		// A response object is only ever constructed for a successful reply. When success is
		// false, the constructor throws after the superclass has already been built.
		super(doc, xRequest.CertFile);
		System.out.println("The Client is composing Validate Response...");
		blnSuccess = success;
		request = xRequest;
		
		if (!success)
			throw new XKeySecServiceFailureException(doc);
		
	}
	public Document getXML() {
		return docResponse;
	}

	public java.lang.String getAssertionStatus() {
		return strAssertionStatus;
	}

	public boolean getValidateStatus(){
	    //get validate status
	    Element keyinfo = (Element) getXML().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#","KeyInfo").item(0);
	    XKeyInfo xkeyinfo = new XKeyInfo(keyinfo);
	    X509Certificate x509 = null;
	    if (xkeyinfo.vtX509Datas!=null)
	    x509 = ((X509Data) xkeyinfo.vtX509Datas.elementAt(0)).getCertificate();
            // The request must be an XKeySecValidate. Its certificate is compared with the
            // returned one using X509Certificate.equals.
            if ( (( (XKeySecValidate) request).x509).equals(x509))
              return true;
            else
              return false;
	}
	public java.util.Date getNotBefore() {
		return notBefore;
	}

	public java.util.Date getNotAfter() {
		return notAfter;
	}

	public org.beltavex.xkeysec.entity.XKeyInfo getKeyInfo() {
		return xkeyinfo;
	}

	public Vector getKeyUsage() {
		return keyUsage;
	}

	public void setKeyInfo(XKMSKeyInfoImpl xkmskeyinfoimpl) {
		// The converted XKeyInfo form is stored, not the wrapper passed in.
		xkeyinfo = xkmskeyinfoimpl.getAsXKeyInfo();
	}

	public void setNotBefore(Date date) {
		notBefore = date;
	}

	public void setNotAfter(Date date) {
		notAfter = date;
	}

	public void setAssertionStatus(String s) {
		strAssertionStatus = s;
	}

	public void addKeyUsage(java.lang.String s) {
		// The vector is created on first use, so getKeyUsage returns null until a usage is added.
		if (keyUsage == null)
			keyUsage = new Vector();
			keyUsage.add(s);
			
			}
			
	public void setKeyUsage(java.util.Vector vector) {
		keyUsage = vector;
	}

	public String getKeyName() {
		return xkeyinfo == null ? null : xkeyinfo.getKeyName();
	}

	public PublicKey getPublicKey() {
		try {
			// Any failure while building the key yields null. The key value check in
			// XKeySecValidate then treats this as a mismatch.
			return xkeyinfo == null ? null : xkeyinfo.getAsPublicKey();
		}
		catch (Exception e) {
			return null;
		}
	}

	public X509Certificate getCert() {
		// The chain is derived once from the key info present at the first call. A later
		// setKeyInfo does not refresh the cached chain.
		if (certChain == null) {
			if (getKeyInfo() == null)
				return null;
			certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
		}

		// An empty chain yields null rather than an out-of-range access.
		return certChain.length <= 0 ? null : certChain[0];
	}

	public X509Certificate[] getChain() {
		if (certChain == null) {
			if (getKeyInfo() == null)
				return null;
			certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(getKeyInfo());
		}

		return certChain;
	}

	/**
	 * XKeySecValidate reads this field directly when checking the reported status.
	 */
	boolean blnSuccess;
	XKeySecRequest request;
	String strAssertionStatus;
	XKeyInfo xkeyinfo;
	Date notBefore;
	Date notAfter;
	X509Certificate certChain[];
	Vector keyUsage;
}
