/*
 * Builds and interprets XKMS Validate exchanges. One of three constructors turns a key name, a
 * public key or a key info into a DOM request through internalValidate. That call also records the
 * request's UUID, key name, key value and Respond strings in fields. processValidateResult later
 * reads those fields to check the reply document. It checks in order: the transaction ID, the
 * Result and Answer elements, the child elements of each KeyBinding, whether the returned key
 * matches the requested one, and finally the reported status and validity interval.
 */
package org.beltavex.xkeysec.client.message;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.beltavex.xkeysec.client.transport.XKeySecTransport;
import org.beltavex.xkeysec.entity.XDSAKeyValue;
import org.beltavex.xkeysec.entity.XKMSKeyInfoImpl;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.entity.XKeyValue;
import org.beltavex.xkeysec.entity.XRSAKeyValue;
import org.beltavex.xkeysec.exception.XKeySecException;
import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.exception.XKeySecSigVerificationException;
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XKeySecValidate extends XKeySecRequest {

	/**
	 * Constructs a request to validate by KeyName.
	 */
	public XKeySecValidate(String vkeyname, X509Certificate vX509, String[] vrespond)
		throws XKeySecIllegalArgException, XKeySecException {
		super();
		x509 = vX509;
		// The certificate is stored before internalValidate runs.
		// XKeySecValidateResponse.getValidateStatus later compares it with the certificate
		// returned by the service.
		docRequest = internalValidate(vkeyname, null, vrespond);
	}

	/**
	 * Constructs a request to validate by key value.
	 */
	public XKeySecValidate(PublicKey vpublickey, String[] vrespond)
		throws XKeySecIllegalArgException, XKeySecException {
		super();
		docRequest = internalValidate(null, vpublickey, vrespond);
	}

	/**
	 * Constructs a request to validate by KeyInfo.
	 */
	public XKeySecValidate(XKeyInfo xkeyinfo, String[] vrespond)
		throws XKeySecIllegalArgException, XKeySecException {
		super();
		PublicKey publickey;
		try {
			// Any failure while extracting the key, including a missing key value, is rethrown as
			// an illegal-argument exception.
			publickey = xkeyinfo.getKeyValue().getAsPublicKey();
		} catch (Exception exception) {
			throw new XKeySecIllegalArgException(exception);
		}
		docRequest = internalValidate(null, publickey, vrespond);
	}

	/**
	 * Either the key name or the public key may be null, and both constructors pass exactly one of
	 * them. It throws only for key algorithms other than RSA or DSA.
	 */
	private Document internalValidate(
		String vstrKeyName,
		PublicKey vpublickey,
		String[] vrespond
		)
		throws XKeySecIllegalArgException {
			
		
		System.out.println("The Client is generating Validate Request...");
		Document doc = DOMOps.createDocument();
		doc.createProcessingInstruction("xml",  "version=\"1.0\" encoding=\"UTF-8\"");
		//remember Respond[], KeyName and key value for checking the response.
		astrRespond = vrespond;
		// These fields are read by processValidateResult, so a response can only be checked by the
		// same object that built the request.
		strRequestKeyName = vstrKeyName;
		requestKeyValue = vpublickey;
		// The request nests as Validate > Query > {TransactionID, Status, KeyInfo}, with the
		// Respond strings added under Validate.
		Element eltValidate =XKeySecRegister.addXKMSElement(doc, "Validate");
		Element eltQuery =XKeySecRegister.addXKMSElement(eltValidate, "Query");
		Element eltTID =XKeySecRegister.addXKMSElement(eltQuery, "TransactionID");
		Element eltStatus =XKeySecRegister.addXKMSElement(eltQuery, "Status");
		
		
		// The Query status is always sent as Indeterminate, whatever the caller supplies.
		eltStatus.appendChild(doc.createTextNode("Indeterminate"));
		
		// This fresh ID is what verifyTransactionID later requires the reply to echo.
		strRequestUUID = UUID.generate().toString();
		eltTID.appendChild(doc.createTextNode(strRequestUUID));
		
		XKeyInfo xkeyinfo = new XKeyInfo(doc);
		if (vpublickey != null) {
			String strAlg = vpublickey.getAlgorithm();
			// Any other algorithm is rejected before any key value element is built, so the casts
			// below only ever see RSA or DSA keys.
			if ((!strAlg.equals("RSA")) && (!strAlg.equals("DSA")))
				throw new XKeySecIllegalArgException(
					"Cannot handle keys of '" + vpublickey.getAlgorithm() + "' algorithm");

			XKeyValue xkeyvalue = null;
			if (strAlg.equals("RSA")) {
                                xkeyvalue =
                                    new XRSAKeyValue(doc, (RSAKey) vpublickey);
                        } else {
                                xkeyvalue = new XDSAKeyValue(doc, (DSAKey) vpublickey);
                        }
			
			xkeyinfo.setKeyValue(xkeyvalue);
		}
		
		if (vstrKeyName != null) {
			xkeyinfo.setKeyName(vstrKeyName);
		}
		// The KeyInfo is appended even when it carries neither a key value nor a name.
		eltQuery.appendChild(xkeyinfo.getElement());
                
        XKeySecRegister.addRespondStrings(eltValidate, vrespond);
		return doc;
	}

	/**
	 * Validate requests carry no secret material, so this request reports that a plain transport
	 * is acceptable.
	 */
	public boolean isSecureTransportRequired() {
		return false;
	}

	public Document getXML() {
		return docRequest;
	}
	
	public XKeySecValidateResponse sendRequest(XKeySecTransport xtransport) 
    throws IOException, XKeySecMalformedResponseException, XKeySecSigVerificationException, XKeySecServiceFailureException, XKeySecIllegalArgException, XKeySecException, XmlMessageException, Exception{
		// The cast assumes the transport returns the response for this request. Any other response
		// type fails with ClassCastException.
		return (XKeySecValidateResponse)xtransport.sendRequest(this);
	}
	
	public XKeySecResponse makeResponse(Document doc)throws XKeySecMalformedResponseException, XKeySecSigVerificationException,XKeySecServiceFailureException, XKeySecException, Exception{
		return processValidateResult(this, doc);
	}

	private XKeySecResponse processValidateResult(
		XKeySecRequest xRequest,
		Document doc)
    throws XKeySecMalformedResponseException, XKeySecSigVerificationException,
	  XKeySecServiceFailureException,Exception {
	  
	  // A missing reply document counts as a service failure rather than a malformed reply.
	  if (doc==null){
            throw new XKeySecServiceFailureException(doc);
		}
		
		// This runs before any other parsing, so a reply for a different transaction is rejected
		// before its content is examined.
		XKeySecRegister.verifyTransactionID(doc, strRequestUUID);
		  
		
		int intRespondNum=astrRespond.length;
		String strErrorRes="Ill-formed response from the validation server";
		String strErrorVal="Ill-formed validity interval in response from validation server";
		
		Element eltValidateResult = doc.getDocumentElement();
		
                
		// The document root itself must be named ValidateResult; a match deeper in the tree is not
		// enough.
		if (!"ValidateResult".equals(ops.getLocalName(eltValidateResult)))
                      throw new XKeySecMalformedResponseException(strErrorRes + ": no ValidateResult", doc);
                      
        //Force XKMS SPEC version
        Element eltResult = ops.locateElement(doc, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Result");
        
		// Result and Answer are looked up only in the 2001-10-31 XKMS namespace, so elements in
		// other XKMS namespaces are not found.
		if(eltResult==null)
			throw new XKeySecMalformedResponseException(strErrorRes+": no Result tag", doc);
		
		String strResult=ops.stringValueOfNode(eltResult);
		if(strResult==null)
			throw new XKeySecMalformedResponseException(strErrorRes+": no Result tag", doc);
		// Any Result text other than exactly "Success" is treated as a service failure, including
		// surrounding whitespace.
		if(!("Success".equals(strResult)))
			throw new XKeySecServiceFailureException(doc);
                
        //Answer starts from here.
        Element eltAnswer = ops.locateElement(doc, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Answer");
        
		if(eltAnswer==null)
			throw new XKeySecMalformedResponseException(strErrorRes+": no Answer tag", doc);
		
		XKeySecValidateResponse xValRes = new XKeySecValidateResponse(xRequest, true, doc);
		
		/**************************process the respond************************************/
		NodeList nlist = eltValidateResult.getElementsByTagNameNS(
			"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyBinding");
		if(nlist==null){
			throw new XKeySecMalformedResponseException(strErrorRes+": no KeyBinding tags", doc);
		}
		// Each KeyBinding writes into the same response object. A later binding overwrites the
		// status, key info and dates set by an earlier one, while key usages accumulate.
		for(int j=0;j<nlist.getLength();j++){
		  Element eltKeyBinding = (Element) nlist.item(j);
		  for(Element eltKBChild=ops.firstChildElement(eltKeyBinding);
		  		eltKBChild!=null; eltKBChild=ops.nextSiblingElement(eltKBChild)){
		  	String strElementName=ops.getLocalName(eltKBChild);
		  	// Each child is dispatched by local name. An empty Status, KeyID or KeyUsage fails,
		  	// and any unlisted name fails with an "Unknown response" error.
		  	if(strElementName.equals("Status")){
		  		String strElementValue=ops.stringValueOfNode(eltKBChild);
		  		if(strElementValue==null||strElementValue.length()==0){
		  			throw new XKeySecMalformedResponseException(strErrorRes+": no key status", doc);
		  		}
		  		xValRes.setAssertionStatus(strElementValue);
				
		  	}
		  	else if(strElementName.equals("KeyID")){
		  		String strElementValue=ops.stringValueOfNode(eltKBChild);
                if(strElementValue==null||strElementValue.length()==0)
                    throw new XKeySecMalformedResponseException(strErrorRes, doc);
			}
		  	else if(strElementName.equals("KeyInfo")){
		  		// A nested KeyInfo replaces any set earlier, which changes what getKeyName and
		  		// getPublicKey return.
		  		org.beltavex.xkeysec.entity.XKeyInfo xkeyinfo = new org.beltavex.xkeysec.entity.XKeyInfo(eltKBChild);
		  		xValRes.setKeyInfo(new XKMSKeyInfoImpl(xkeyinfo));
				
		  	}
			
			else if(strElementName.equals("ValidityInterval")){
				// Epoch zero marks a bound as not supplied. Only bounds parsed to a non-zero time
				// reach the response, so a date that parses to exactly the epoch is dropped too.
				Date dateNB=new Date(0L), dateNA=new Date(0L);
				Element eltVIChild=ops.firstChildElement(eltKBChild);
				// NotBefore is optional but must be the first child. NotAfter is then read from
				// the following sibling, or from the first child when NotBefore is absent.
				if("NotBefore".equals(ops.getLocalName(eltVIChild))){
					String strNB=ops.stringValueOfNode(eltVIChild);
			  		if(strNB==null||strNB.length()==0){
			  			throw new XKeySecMalformedResponseException(strErrorVal+": no NotBefore date", doc);
					}
					try{
						dateNB=parseIsoDate(strNB);
					}
					catch(java.text.ParseException parseexception){
						throw new XKeySecMalformedResponseException(parseexception, doc);
					}
					
					eltVIChild = ops.nextSiblingElement(eltVIChild);
                }
                
                if("NotAfter".equals(ops.getLocalName(eltVIChild))){
					String strNA=ops.stringValueOfNode(eltVIChild);
			  		if(strNA==null||strNA.length()==0){
			  			throw new XKeySecMalformedResponseException(strErrorVal+": no NoAfter date", doc);
					}
					try{
						dateNA=parseIsoDate(strNA);
					}
					catch(java.text.ParseException parseexception){
						throw new XKeySecMalformedResponseException(parseexception, doc);
					}
                }
				
				if (dateNB.getTime() != 0)
					xValRes.setNotBefore(dateNB);
				if (dateNA.getTime() != 0)
					xValRes.setNotAfter(dateNA);
		  	}
		  	else if(strElementName.equals("KeyUsage")){
                
                String strElementValue=ops.stringValueOfNode(eltKBChild);
                if(strElementValue==null||strElementValue.length()==0)
                    throw new XKeySecMalformedResponseException(strErrorRes, doc);
					
                xValRes.addKeyUsage(strElementValue);
		  	}
			
		  	else if (strElementName.equals("TransactionID")) {
                        } 
                else {
                          // The message names the enclosing KeyBinding, not the unknown child
                          // element that caused the failure.
                          throw new XKeySecMalformedResponseException("Unknown response "
                                                          + eltKeyBinding.getNodeName()
                                                          + " returned.", doc);
                        } 
              }
        }


          // TODO: Verify signatures in the KeyBinding(s)

          if ((strRequestKeyName != null) &&
	(!XKeySecRegister.compareKeyNames(strRequestKeyName, xValRes.getKeyName(), false)) &&
	(xValRes.getCert() == null ||
	 !strRequestKeyName.equalsIgnoreCase(xValRes.getCert().getSubjectDN().toString())))
			throw new XKeySecMalformedResponseException(
				"request key name (" + strRequestKeyName 
				+ ") response key name (" + xValRes.getKeyName() + ')',
				doc);
               	// The key values are compared by their encoded bytes. A response without a
               	// parsable public key fails this check whenever a key value was sent.
               	if(requestKeyValue!=null && 
	(xValRes.getPublicKey() == null ||
	 !java.util.Arrays.equals(requestKeyValue.getEncoded(), xValRes.getPublicKey().getEncoded())))
			throw new XKeySecMalformedResponseException(
			  "request key value (" + requestKeyValue
			  + ") response key value (" + xValRes.getPublicKey() + ')',
	doc);

               // An Invalid status is raised as an exception even though Result was Success, so
               // callers never receive an Invalid response object.
               if (xValRes.blnSuccess && "Invalid".equals(xValRes.getAssertionStatus()))
            throw new XKeySecMalformedResponseException(
	"Key was reported as Invalid by the service" ,
	doc);

               // For a Valid status, the current time must lie within any supplied bounds. For
               // example, a NotAfter earlier than now throws, and a missing bound is not checked.
               if (xValRes.blnSuccess && "Valid".equals(xValRes.getAssertionStatus())) {
            Date dateNow = new Date();
            Date dateNB  = xValRes.getNotBefore();
            Date dateNA  = xValRes.getNotAfter();
            if ( (dateNB != null && dateNow.before(dateNB)) ||
         		    (dateNA != null && dateNow.after(dateNA)) )
              throw new XKeySecMalformedResponseException(
        "Key was reported as valid by the service but the validity " +
        "interval does not contain the current time " +
        "(now=" + dateNow + " NotBefore=" + dateNB + " NotAfter=" + dateNA +
        ") - possible replay attack",
        doc);
    }
                 
		return xValRes;
	}

	/**
	 * The public key sent in the request; null when validating by key name.
	 */
	private PublicKey requestKeyValue;
	private String strRequestUUID;
	/**
	 * The Respond strings sent with the request.
	 */
	public String[] astrRespond;
	private String strRequestKeyName;
	public X509Certificate x509=null;
	/**
	 * A shared template, created lazily on first parse. parseIsoDate clones it for each call, so
	 * the time zone set on a copy never leaks back to it.
	 */
	public static DateFormat isoDateFormat;
	private DOMOps ops = DOMOps.getInstance();
	/**
	 * The <code>XKMS</code> XML Message.
	 */
	public Document docRequest;
	/**
	 * The value is parsed as yyyy-MM-dd'T'HH:mm:ss. A trailing Z is stripped and the time is read
	 * as UTC; without it the time is read at GMT+08:00. A string that is just "Z" is not stripped
	 * (i is 0), and fractional seconds or numeric offsets are left unparsed or cause a
	 * ParseException.
	 */
	private static Date parseIsoDate(String s) throws java.text.ParseException {
		if (isoDateFormat == null) {
			isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		}
		// The clone gives this call its own formatter, so changing its time zone and parsing do
		// not touch the shared instance.
		DateFormat format = (DateFormat) isoDateFormat.clone();

		int i = s.length() - 1;
		if ((i > 0) && (s.charAt(i) == 'Z')) {
			s = s.substring(0, i);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return format.parse(s);
	}
}
