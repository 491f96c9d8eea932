package org.beltavex.xkeysec.client.message;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.beltavex.xkeysec.entity.XKMSKeyInfoImpl;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;

/**
 * This is the class of ReturnedMessage of
 * RegisterRequestMessage or
 * RecoverRequestMessage
 */
public final class XKeySecRegisterResponse extends XKeySecResponse {
	/** The state of Registration/Recovery request */
	boolean blnSuccess = false;
	/** The request message to the response */
	XKeySecRequest request = null;
	/*
	* 注册中被恢复用户的私钥信息
	*/
	PrivateKey privateKey = null;
	X509Certificate[] certChain = null;
	/**
	 * 注册证书公钥信息
	 */
	XKeyInfo xkeyinfo = null;
	/**
	 * Constructor
	 * 
	 * @param xRequest
	 *            the request message to the response
	 * @param isSuccess
	 *            the state of the request
	 * @param doc
	 *            the DOM of the temporary document
	 * @param vPrivateKey
	 *            the returned private key
	 * @param vxkeyinfo
	 *            the key info of the registered key
	 * @exception XKeySecServiceFailureException
	 *                if the request did not succeed
	 */
	public XKeySecRegisterResponse(
		XKeySecRequest xRequest,
		boolean isSuccess,
		Document doc,
		PrivateKey vPrivateKey,
		XKeyInfo vxkeyinfo)
		throws XKeySecMalformedResponseException, XKeySecServiceFailureException, Exception {
		// The base constructor runs before the success check, with the request's CertFile.
		super(doc,xRequest.CertFile);
		
		System.out.println("The Client is composing Register Response...");
		
		request = xRequest;
		blnSuccess = isSuccess;
		// A false isSuccess always throws, so any constructed instance represents a successful
		// request.
		if (isSuccess == false) {
			throw new XKeySecServiceFailureException(doc);
		}
		privateKey=vPrivateKey;
		// Stored in both the inherited xKeyInfo and this class's xkeyinfo; getPublicKey and the
		// certificate getters read the latter.
		xKeyInfo=xkeyinfo=vxkeyinfo;
	}
	/**
	 * Get the Public Key
	 *
	 * return the Public Key
	 */
	public PublicKey getPublicKey() {
		try{
			// Null when there is no key info or when conversion throws for any reason.
			return (xkeyinfo==null)?null:xkeyinfo.getAsPublicKey();
		}catch(Exception e){return null;}
	}
	/**
	 * get the  client side certificate   
	 */ 
	public X509Certificate getCert()
		{
			// The chain is extracted on first use and cached; an empty chain makes getCert return
			// null.
			if(certChain==null)
			certChain=XKMSKeyInfoImpl.getCertChainFromKeyInfo(xkeyinfo);
			return (certChain.length<=0)?null:certChain[0];
		}
	public X509Certificate[] getChain()
		{
			if(certChain==null)
			certChain=XKMSKeyInfoImpl.getCertChainFromKeyInfo(xkeyinfo);
			return certChain;
		}

	/**
	 * Get the recovered Private Key
	 *
	 * return the recovered Private Key
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
