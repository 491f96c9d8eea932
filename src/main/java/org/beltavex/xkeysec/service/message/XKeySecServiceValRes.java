package org.beltavex.xkeysec.service.message;

import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.beltavex.xkeysec.entity.X509Data;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the signed ValidateResult response for a validate request.
 */
public class XKeySecServiceValRes extends XKeySecServiceResponse {

	private XKeySecServiceValidate xValidate = null;
	private Document docResponse = null;
	private String strResultCode = null;
	private XKeyInfo xKeyInfo;	
	private X509Certificate x509Cert = null;
	static DOMOps ops = DOMOps.getInstance();

    /**
     * The response is built and signed in the constructor. A signing failure is thrown from it.
     */
    public XKeySecServiceValRes(XKeySecServiceValidate xVal, KeyResource kr) throws Exception {
	xValidate = xVal;
	keyresource = kr;
	internalValRes();
    }
    
    public Document getXML() {

    	return docResponse;

    }
 
    private void internalValRes() {
	
	System.out.println("Trust Service is generating Validate Response Message...");
	docResponse = DOMOps.createDocument();
	docResponse.createProcessingInstruction ("xml", "version=\"1.0\" encoding=\"UTF-8\"");
	// create main element.
	Element eltValResult = XKeySecOps.addXKMSElement(docResponse, "ValidateResult");

	eltValResult.setAttribute("Id", "ref_Signed");
	
     // step 3 : set result code
	Element eltResult = XKeySecOps.addXKMSElement(eltValResult, "Result");
	// step4 : set keybinding and its content
	Element eltAnswer = XKeySecOps.addXKMSElement(eltValResult, "Answer");
	Element eltKeyBinding = XKeySecOps.addXKMSElement(eltAnswer, "KeyBinding");
    // An unknown name gives NoMatch. Any other exception, such as a missing status or certificate,
    // gives Failure, and the response is still signed.
    try {
     // step X : returne transaction ID element.
    Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding, "TransactionID");

	eltTID.appendChild(docResponse.createTextNode(xValidate.getTID())); 
	
	// step 0 : check key existence, by key name or else by X509 DN
	if (keyresource.getItemValue("KeyName","KeyName",xValidate.getXKeyName().getKeyName())== null) {
		if (keyresource.getItemValue("KeyName","X509DN",xValidate.getXKeyName().getKeyName())==null) {
			throw new XKeySecKeyResouceNotFoundException("No such key !");
		} else {
			 String strX509Name = keyresource.getItemValue("KeyName","X509DN",xValidate.getXKeyName().getKeyName());
			 xValidate.xKeyName = new XKMSKeyName(strX509Name);
		}
	}
		
     // step Y : get key status
       Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding, "Status");	
		
        // step 5: return keyinfo in KeyBinding based on submitted request
        // NOTE : ds:KeyInfo
	// step 5.1 : get public key ds:KeyInfo
	XKeyInfo xKeyInfo = new XKeySecOps().makeKeyInfo(xValidate, docResponse, keyresource);
	
	// A key with no stored status makes trim throw, which turns the result into Failure.
	String strStatus = keyresource.getItemValue("Status","KeyName",xKeyInfo.getKeyName()); 	// status from table
       eltStatus.appendChild(docResponse.createTextNode(strStatus.trim()));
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
	String[] respond = xValidate.getResponds();

	Element eltValInterval = null;
	Element eltKeyUsage = null;	

	// A ValidityInterval entry needs x509Cert to be set, and only the last repeated entry is kept.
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
	ops.setTextValue(eltResult,"Success",docResponse);
	ops.dealNS(eltValResult); 
	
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
		// The response is signed whatever the result code is. An unsigned response is never
		// returned.
		new XKeySecOps().signResponse(docResponse,keyresource);
	} catch (Exception e) {
		e.printStackTrace();
		throw new IllegalStateException("Validate response could not be signed", e);
	}
	
	return;

    }

}
