package org.beltavex.xkeysec.service.message;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.beltavex.xkeysec.entity.X509Data;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the signed RegisterResult response for a revoke request and marks the key as Invalid.
 */
public class XKeySecServiceRevokeRes extends XKeySecServiceResponse {

	private XKeySecServiceRevoke xRevGen = null;
	private XKeyInfo xKeyInfo;	
	private X509Certificate x509Cert;

    /**
     * The whole response, including its signature, is built here, so a finished object always
     * holds a complete document. A signing failure is thrown from the constructor.
     */
    public XKeySecServiceRevokeRes(XKeySecServiceRevoke vRevGen, KeyResource kr) throws Exception {
	xRevGen = vRevGen;
	keyresource = kr;
	
	internalRegGen();
    }
    
    public Document getXML() {

    	return docResponse;
    }
 
    private void internalRegGen() {
	
	System.out.println("Trust Service is generating Revoke Response...");
	docResponse = DOMOps.createDocument();
	docResponse.createProcessingInstruction ("xml", "version=\"1.0\" encoding=\"UTF-8\"");
	// create main element.
	Element eltRegisterResult = XKeySecOps.addXKMSElement(docResponse, "RegisterResult");

	eltRegisterResult.setAttribute("Id", "ref_Signed");
	
     // step 3 : set result code
	Element eltResult = XKeySecOps.addXKMSElement(eltRegisterResult, "Result");
	// step4 : set keybinding and its content
	Element eltKeyBinding = XKeySecOps.addXKMSElement(eltRegisterResult, "KeyBinding");
    // Every check below throws instead of returning. An unknown key ends as NoMatch and any other
    // exception as Failure. The response is still signed either way.
    try {
     // step X : returne transaction ID element.
    Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding, "TransactionID");
	ops.setTextValue(eltTID,xRevGen.getTID(),docResponse);
	
	// a key name or a public key is required
	String strKeyName = xRevGen.getXKeyName().getKeyName();
	PublicKey requestPublicKey = xRevGen.getXKeyInfo().getAsPublicKey();
	// The request must carry either a non-empty key name or a public key. A null name is treated
	// the same as an empty one.
	if ((strKeyName == null || "".equals(strKeyName)) && requestPublicKey == null) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}
	
	// step 0 : check key existence (by public key in step 1 when no key name is given)
	if (strKeyName != null && !("".equals(strKeyName)) && keyresource.getItemValue("KeyName","KeyName",strKeyName)== null) {
		throw new XKeySecKeyResouceNotFoundException("No such key !");
	}

	// step 1 : check the signature on the request.
	if (xRevGen.eltAuthUser_Pop_Sig == null) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}
	PublicKey verifyPublicKey;
	// With a key name, the signature is checked against the stored key. Without one, the submitted
	// key is used, but only after its Base64 form is found in the store.
	if (strKeyName != null && !("".equals(strKeyName))) {
		verifyPublicKey = keyresource.getPublicKey(strKeyName);	// from keyresource
	} else {
		// the submitted public key must be one that is registered
		String registeredKeyBase64 = org.beltavex.xkeysec.service.KeyResource.Key2Base64(requestPublicKey);
		if (keyresource.getItemValue("KeyName", "KeyBase64", registeredKeyBase64) == null) {
			throw new XKeySecKeyResouceNotFoundException("No such key !");
		}
		verifyPublicKey = requestPublicKey;
	}
	if (verifyPublicKey == null) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}
	
	// The request must be signed by the key being revoked before the passphrase is even compared.
	if (XKeySecOps.verifyRequest(xRevGen.getXML(), xRevGen.eltAuthUser_Pop_Sig, verifyPublicKey) == false) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}
	
	// step 2 : check passphrase.
	String strRegisterPassPhrase = null;
		
	if (xRevGen.getPassPhrase() == null) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}	
	
	// get cretified passphrase by public key user submitted.
	if (strKeyName != null && !("".equals(strKeyName))) {
		strRegisterPassPhrase = keyresource.getItemValue("PassPhrase", "KeyName", strKeyName);
	} else if (requestPublicKey != null) {
			String publickeyBase64 = org.beltavex.xkeysec.service.KeyResource.Key2Base64(requestPublicKey);
			strRegisterPassPhrase = keyresource.getItemValue("PassPhrase", "KeyBase64", publickeyBase64);		
	}
	
	// The submitted passphrase is trimmed and run through make2PassPhrase, and the result is
	// compared with the stored value as it is.
	String str2PassPhrase = XKeySecOps.make2PassPhrase(xRevGen.getPassPhrase().trim());
	if (!str2PassPhrase.equals(strRegisterPassPhrase)) {
		throw new XKeySecServiceFailureException(xRevGen.getXML());
	}
	
	xKeyInfo = new XKeySecOps().makeKeyInfo(xRevGen, docResponse, keyresource);

     // step Y : set revoke status
       Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding, "Status");	
	
       // Status says Invalid in the response. The store itself is changed only further down, after
       // every check has passed.
       eltStatus.appendChild(docResponse.createTextNode("Invalid"));

	// step 5: return keyinfo in KeyBinding based on submitted request
	// NOTE : ds:KeyInfo
	if (xKeyInfo == null)
		xKeyInfo = new XKeySecOps().makeKeyInfo(xRevGen, docResponse, keyresource);
	Element eltKeyInfo = xKeyInfo.getElement();
	eltKeyBinding.appendChild(eltKeyInfo);
       // step 6 : get x509 cert
       if (ops.locateElement(eltKeyInfo, "http://www.w3.org/2000/09/xmldsig#", "X509Data") == null) {

             x509Cert = keyresource.getX509Cert(xKeyInfo.getKeyName());
        } else {    // if there is x509data.
             Enumeration enumX509 = xKeyInfo.enumX509Datas();
             if (enumX509.hasMoreElements()) {
                  x509Cert = ((X509Data)enumX509.nextElement()).getCertificate();
             }			
        }	

	
	// step 7 : if validity interval requested
     // step 7.0 : get the request responds
	String[] respond = xRevGen.getResponds();

	Element eltValInterval = null;
	Element eltKeyUsage = null;	

	// If x509Cert is still null, a ValidityInterval entry throws here and the result becomes
	// Failure. Repeated entries replace the earlier element, so only the last one is added.
	for (int i=0;i<respond.length;i++) {
		if ("ValidityInterval".equals(respond[i])) {
			// step 7.1 : create ValidityInterval child element, first for namespace issue.
	              eltValInterval = ops.createElementByExpandedName(docResponse,"xkms", "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "ValidityInterval");
			Element eltNotBefore = XKeySecOps.addXKMSElement(eltValInterval,"NotBefore");	
		     // step 7.3 : get content of NotBefore
			String strNotBefore = ops.formatISODate(x509Cert.getNotBefore());
			eltNotBefore.appendChild(docResponse.createTextNode(strNotBefore));
			// step 7.5 : appand NotAfter to ValidityInterval and set them.
			Element eltNotAfter = XKeySecOps.addXKMSElement(eltValInterval,"NotAfter");	
			// step 7.7 : get content of NotAfter
			String strNotAfter = ops.formatISODate(x509Cert.getNotAfter());
			eltNotAfter.appendChild(docResponse.createTextNode(strNotAfter));
		} else if ("KeyUsage".equals(respond[i])) {
		     eltKeyUsage = ops.createElementByExpandedName(docResponse,"xkms", "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "KeyUsage");	
		     // step 7.3 : get its content
			String strKeyUsage = keyresource.getItemValue("KeyUsage","KeyName",xKeyInfo.getKeyName());
  			eltKeyUsage.appendChild(docResponse.createTextNode(strKeyUsage));
		}
	}
	
      // step 8 : set result code : successful
	if (eltValInterval != null) eltKeyBinding.appendChild(eltValInterval);
	if (eltKeyUsage != null) eltKeyBinding.appendChild(eltKeyUsage);
	// The stored status is set by key name. Without a name, the name is first looked up from the
	// public key.
	keyresource.setItemValue("Status", "Invalid", "KeyName", (strKeyName != null && !("".equals(strKeyName))) ? strKeyName : keyresource.getKeyName(requestPublicKey));	// here make invalid 
	keyresource.closecon();
	// The connection is closed and reopened after the write.
	keyresource.initialize();	// reinitialize
	// Success is set only after the store update. An exception before this point leaves the result
	// as Failure.
	ops.setTextValue(eltResult,"Success",docResponse);
	ops.dealNS(eltRegisterResult); 
	
	} catch (XKeySecKeyResouceNotFoundException e) {
     // step 8.1 : set result code : NoMatch: no matching key pair found
		ops.setTextValue(eltResult,"NoMatch",docResponse);		
	} catch (Exception e) {
     // step 8.2 : set result code : Failure
	e.printStackTrace();
	ops.setTextValue(eltResult,"Failure",docResponse);
	}
	
     // step 9 : sign the response
	try {
		// Signing also runs for NoMatch and Failure responses.
		new XKeySecOps().signResponse(docResponse,keyresource);
	} catch (Exception e) {
		e.printStackTrace();
		// An unsigned response is never returned.
		throw new IllegalStateException("Revoke response could not be signed", e);
	}
	
	return;
    }
}
