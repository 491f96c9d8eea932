package org.beltavex.xkeysec.client.message;

import java.security.PrivateKey;

import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;

/**
 * The class of returned message of request message RecoverRequestMessage.
 */
public final class XKeySecRecoverResponse extends XKeySecResponse {
	/** The state of Registration/Recovery request */
	boolean blnSuccess = false;
	/** The request message to the response */
	XKeySecRequest request = null;
	/*
	* 注册中被恢复用户的私钥信息
	*/
	PrivateKey privateKey;
	String strKeyName;
	/**
	 * Constructor
	 * 
	 * @param xRequest
	 *            the request message to the response
	 * @param isSuccess
	 *            the state of the request
	 * @param doc
	 *            the DOM of the temporary document
	 * @param vprivatekey
	 *            the recovered private key
	 * @param vkeyinfo
	 *            the key info of the recovered key
	 * @exception XKeySecServiceFailureException
	 *                if the request did not succeed
	 */
	public XKeySecRecoverResponse(XKeySecRequest xRequest, boolean isSuccess, Document doc, PrivateKey vprivatekey,XKeyInfo vkeyinfo)
		throws XKeySecMalformedResponseException, XKeySecServiceFailureException, Exception {
		// The base constructor runs before the success check, so even a failed response is built
		// from the document and the request's CertFile.
		super(doc,xRequest.CertFile);
		
		System.out.println("The Client is composing Recover Response...");
		
		request = xRequest;
		blnSuccess = isSuccess;
		// A false isSuccess always throws, so any constructed instance has blnSuccess true and
		// carries the given key and key info.
		if (isSuccess == false) {
			throw new XKeySecServiceFailureException(doc);
		}
		privateKey=vprivatekey;
		// Sets the field inherited from XKeySecResponse, which getKeyName reads.
		xKeyInfo=vkeyinfo;
	}

    /**
     * Get the recovered Key Name
     * 
     * return the recovered Key Name 
     */
    public String getKeyName()
	{
		// Null when no key info was passed in.
		return (xKeyInfo==null)?null:xKeyInfo.getKeyName();
	}
	
    /**
     * Get the recovered Private Key
     * 
     * return the recovered Private Key 
     */
    public PrivateKey getPrivateKey()
	{
		return privateKey;
	}
}
