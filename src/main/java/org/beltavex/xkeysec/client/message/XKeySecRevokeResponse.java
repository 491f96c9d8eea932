/*
 * Revoke-specific response. The superclass constructor reads Result and Status and checks the
 * signature against the certificate file named by the request. A false isSuccess then throws
 * XKeySecServiceFailureException, so every instance returned was built with isSuccess true.
 */
package org.beltavex.xkeysec.client.message;

import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;

public class XKeySecRevokeResponse extends XKeySecResponse {
	boolean blnSuccess = false;
	XKeySecRequest request = null;
	
	public XKeySecRevokeResponse(XKeySecRequest xRequest,boolean isSuccess,Document doc) throws XKeySecMalformedResponseException,XKeySecServiceFailureException,Exception {
		super(doc,xRequest.CertFile);
		System.out.println("The Client is composing Revoke Response...");
		blnSuccess = isSuccess;		
		request = xRequest;
  		if(!isSuccess) throw new XKeySecServiceFailureException(doc);
	}
}
