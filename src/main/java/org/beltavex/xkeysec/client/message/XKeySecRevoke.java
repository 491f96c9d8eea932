/*
 * Builds an XKMS Revoke request and checks the server's reply. The constructor fills Revoke with a
 * KeyBinding (a fresh UUID TransactionID, Status Invalid, KeyInfo and pass-phrase data), an
 * AuthInfo block and one Respond element per requested string. It also keeps the key name and
 * public key for later comparison. makeResponse hands the reply to parseResults, which checks the
 * TransactionID, Result, Status and returned KeyInfo before building an XKeySecRevokeResponse,
 * whose constructor checks the signature and throws on failure. Static helpers build XKMS
 * elements, compare key names and load a verify key shared by all instances.
 */
package org.beltavex.xkeysec.client.message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.beltavex.xkeysec.client.transport.XKeySecTransport;
import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.entity.EncryptedKey;
import org.beltavex.xkeysec.entity.XKMSAuthInfo;
import org.beltavex.xkeysec.entity.XKMSKeyData;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.entity.XKeyValue;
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
import org.w3c.dom.Node;

public final class XKeySecRevoke extends XKeySecRequest implements
		XKMSDefinitions, DigSigDefinitions{
	XKMSAuthInfo authinfo = null;
	XKMSKeyData keydata = null;
	/**
	 * Shared by every instance. It is loaded on the first getResponseVerifyingKey call and cleared
	 * by setVerifyCertLocatin, so the next call rereads the file.
	 */
	private static PublicKey responseVerifyKey = null;
	public static final DOMOps ops = DOMOps.getInstance();
	/**
	 * Set once in the constructor and compared with the reply's TransactionID in parseResults.
	 */
	private String requestUUID;
	private static String verifyCertLocation;
	/**
	 * Gates the private-key decryption branch in parseResults.
	 */
	boolean returnPrivateKey = false;
	/**
	 * The request's key name and public key, kept so that parseResults can match them against the
	 * KeyInfo the server returns.
	 */
	private String requestKeyName;
	private PublicKey requestKeyValue;
	
	public XKeySecRevoke(String vKeyName, String vPassPhrase, KeyPair vkp,
			String[] vResponds) throws XKeySecIllegalArgException,
			XKeySecException {
		System.out.println("The Client is generating Revoke Request...");
		Element revokeElement;
		Element keybindingElement;
		Element transactionidElement;
		Element statusElement;
		Element authinfoElement;
		Document workDoc;
		// The pass phrase and key pair are wrapped first, because the key name and public key read
		// from keydata feed both the KeyInfo element and the later reply comparison.
		authinfo = new XKMSAuthInfo(vPassPhrase);
		keydata = new XKMSKeyData(vkp, new XKMSKeyName(vKeyName));
		requestKeyName = keydata.getKeyName();
		requestKeyValue = keydata.getPublicKey();
		workDoc = DOMOps.createDocument();
	    workDoc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");
		revokeElement = addXKMSElement(workDoc, "Revoke");
		keybindingElement = addXKMSElement(revokeElement, "KeyBinding");
		transactionidElement = addXKMSElement(keybindingElement,	"TransactionID");
		statusElement = addXKMSElement(keybindingElement, "Status");
		// A new UUID is made per request; parseResults rejects any reply carrying a different
		// TransactionID.
		requestUUID = UUID.generate().toString();
		transactionidElement.appendChild(workDoc.createTextNode(requestUUID));
		// Status is sent as Invalid, which is the state parseResults expects a revoked binding to
		// come back with.
		statusElement.appendChild(workDoc.createTextNode("Invalid"));

		String idValue=keybindingElement.getAttributeNS("http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","Id");
		// DOM returns an empty string for an absent attribute, so this freshly created KeyBinding
		// gets Id ref_Signed. The Id set here is unqualified, while the lookup uses the XKMS
		// namespace.
		if(idValue ==null || idValue.length()==0)keybindingElement.setAttribute("Id", "ref_Signed");
		XKeyInfo keyInfo = keydata.getKeyInfo(workDoc);
		// KeyInfo follows TransactionID and Status inside KeyBinding, and the pass-phrase data is
		// appended after it.
		keybindingElement.appendChild(keyInfo.getElement());
		authinfo.setPassPhraseXML(workDoc, keybindingElement, false);
		authinfoElement = addXKMSElement(revokeElement, "AuthInfo");
		Element  authUSinfoElement = null;
		// Both branches add an AuthUserInfo element; a proof of possession is placed inside it
		// only when keydata is not returning a private key.
		if(keydata.returningPrivateKey()) authUSinfoElement = addXKMSElement(authinfoElement, "AuthUserInfo");
		else {
			authUSinfoElement = addXKMSElement(authinfoElement, "AuthUserInfo");
			authinfo.setProofOfPossession(workDoc, authUSinfoElement, keydata);
		}
		// Respond elements go after AuthInfo, one per entry of vResponds, in array order.
		addRespondStrings(revokeElement, vResponds);
		this.docRequest = workDoc;
	}
	
	public Document getXML(){return docRequest;}

	  public XKeySecResponse parseResults(XKeySecRequest request,Document docResponse) throws 
	       XKeySecMalformedResponseException,XKeySecIllegalArgException,XKeySecServiceFailureException,
	       XKeySecSigVerificationException,NoSuchAlgorithmException,InvalidKeyException,
	       InvalidKeySpecException,Exception
	  {
		// The TransactionID check runs first, so a reply to another request throws before its
		// Result is read.
		verifyTransactionID(docResponse, requestUUID);
		String strError = "Malformed response: ";
		String strSecret = authinfo.getSharedSecret();
		boolean isResponseDocAvailable = true;	
		Element focusElement = null;
		String focusElementValue = null;
		if (docResponse == null) {
			isResponseDocAvailable = false;
		}
		else {
			Element revokeResultElement = docResponse.getDocumentElement();
			
			// find the first child element of the response root element
			focusElement = ops.firstChildElement(revokeResultElement);
			// Only the first child element of the root counts: if it is absent or its local name
			// is not Result, the reply is rejected even when a Result appears further down.
			if (focusElement == null ||!("Result".equals( ops.getLocalName(focusElement)))) {
				throw new XKeySecMalformedResponseException(strError + "No Result element from registration server",docResponse);
			}
			focusElementValue = ops.stringValueOfNode(focusElement);
			// NoMatch is compared without regard to case and returns a response built with
			// isSuccess true, so it reaches the caller as a normal result rather than a failure.
			if ("NoMatch".equalsIgnoreCase(focusElementValue)) {
				return new XKeySecRevokeResponse(request,true,docResponse);
			}
		}
		
		// check the <Result> is Success
		if (isResponseDocAvailable && "Success".equalsIgnoreCase(focusElementValue)) {
			// continue to check the "<Status>" element
			focusElement = ops.locateElement(docResponse,
					"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Status");
			// A Success result must carry a Status element; without one, the method throws at the
			// end of this block.
			if( focusElement != null) {
				focusElementValue = ops.stringValueOfNode(focusElement);
				XKeySecResponse errorResponse = null;
				// a revoked binding must come back as Invalid; any other status fails the request
				if (!focusElementValue.equals("Invalid")) {
					// XKeySecRevokeResponse throws XKeySecServiceFailureException from its
					// constructor when isSuccess is false, so any Status other than the exact
					// string Invalid ends the call here with that exception.
					errorResponse = new XKeySecRevokeResponse(request,false,docResponse);
				}
				String strKeyName = null;
				PrivateKey privateKey = null;
				XKeyInfo keyInfo = null;

				// Only the first ds:KeyInfo found is read, and both its KeyName and its KeyValue
				// are required.
				focusElement = ops.locateElement(docResponse,"http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
				if (focusElement == null) {
					throw new XKeySecMalformedResponseException(strError + "not exactly one KeyInfo element",docResponse);
				}
				try {
					keyInfo = new XKeyInfo(focusElement);
					strKeyName = keyInfo.getKeyName();
					XKeyValue keyValue = keyInfo.getKeyValue();
					if (strKeyName == null || keyValue == null)
						throw new XKeySecMalformedResponseException(strError
								+ "missing KeyName or KeyValue element",docResponse);
					PublicKey publicKey = keyValue.getAsPublicKey();

					
					// Key names are compared as exact strings (isFull false), not as URLs.
					boolean isNameMatch = compareKeyNames(requestKeyName, strKeyName, false);
					boolean isValueMatch=true;
					// Keys match when their encoded forms are byte-equal; if either key is null,
					// the check is skipped and counts as a match. For example, a reply carrying an
					// RSA key with a different modulus has a different encoding and fails.
					if(requestKeyValue!=null && publicKey!=null&&!(Arrays.equals(requestKeyValue.getEncoded(),publicKey.getEncoded())))
						isValueMatch=false;
					// A name mismatch throws only when the request had a name.
					if( requestKeyName != null && !isNameMatch ) 
						throw new XKeySecMalformedResponseException("request key name (" + requestKeyName	+ ") response key name (" + strKeyName + ')',docResponse);
					if(!isValueMatch)
						throw new XKeySecMalformedResponseException(strError + "returned KeyValue does not match the requested key",docResponse);
				} catch (NoSuchAlgorithmException algorithmException) {
					// Algorithm and key-spec failures from decoding the returned KeyValue become
					// XKeySecIllegalArgException.
					throw new XKeySecIllegalArgException(algorithmException);
				} catch (InvalidKeySpecException specException) {
					throw new XKeySecIllegalArgException(specException);
				}					
				// When set, the reply must carry an xkms:Private element and an EncryptedKey,
				// which is decrypted with the shared secret from the request's AuthInfo. Any
				// failure inside this block is rethrown as XKeySecMalformedResponseException.
				if (returnPrivateKey) {
					try{
						Element eltPrivate =ops.locateElement(docResponse, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","Private");
						if(eltPrivate == null) throw new Exception("No Private Element Found");
						EncryptedKey encryptedkey = EncryptedKey.getInstanceFromDOM(docResponse);
						if (encryptedkey == null)throw new XKeySecMalformedResponseException(strError+ "not exactly one EncryptedKey element",docResponse);
						encryptedkey.setAuth(strSecret);
						encryptedkey.decrypt();
						privateKey = encryptedkey.getPrivateKey();
					}
					catch (Exception exception) {
						throw new XKeySecMalformedResponseException(exception,docResponse);
					}
				}
				// isResponseDocAvailable is true on this path, so the response is built as a
				// success.
				return new XKeySecRevokeResponse(request, isResponseDocAvailable,docResponse);
			}
			throw new XKeySecMalformedResponseException(strError+ "No Status element from registration server",docResponse);
		}
		// Reached for a null document or for a Result other than Success or NoMatch; the false
		// flag makes the response constructor throw XKeySecServiceFailureException.
		return new XKeySecRevokeResponse(request,false,docResponse);
} 

/**
 * Changing the path discards the cached key, so the next getResponseVerifyingKey call loads the
 * new certificate.
 */
public static void setVerifyCertLocatin(String location){verifyCertLocation=location;responseVerifyKey=null;}

/**
 * Returns the cached key when present; otherwise it reads the X.509 certificate at
 * verifyCertLocation and keeps its public key for all instances. Errors propagate to the caller
 * instead of being caught.
 */
public static PublicKey getResponseVerifyingKey()throws IOException,NoSuchAlgorithmException,CertificateException,InvalidKeySpecException,XKeySecException  {
	 if (null == responseVerifyKey) {
			InputStream in =  new FileInputStream(verifyCertLocation);
			if ( null == in) throw new XKeySecException("No Response Verify Cert Found");
			//open the found cert
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate inCert = (X509Certificate) certFactory.generateCertificate(in);
			in.close();
			responseVerifyKey = inCert.getPublicKey();
		}
		return responseVerifyKey;							
}

/**
 * Splits the URL query on both & and =, pairs tokens by position, and renames company to
 * corp_company and department to org_unit. For example, company=A&department=B&cn gives
 * {corp_company=A, org_unit=B}, and the trailing cn is dropped because it has no value. A null
 * query yields an empty map.
 */
public static HashMap getKeyNameFieldMap(URL url){
    String urlQuery = url.getQuery();
    StringTokenizer workSource=new StringTokenizer(urlQuery==null?"":urlQuery,"&=");
    HashMap hashMap=new HashMap();
    while(workSource.hasMoreTokens()){
    	String item=workSource.nextToken();
    	String value=null;
    	if(workSource.hasMoreTokens())value=workSource.nextToken();
    	else break;
    	if(item.equals("company")) item="corp_company";
    	else if(item.equals("department"))item="org_unit";
    	hashMap.put(item,value);
    }
    return hashMap;
}
/**
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
public static boolean equals (Object a, Object b) {
    return (a==null) ? b==null : a.equals (b);
}

/**
 * Returns false if either name is null. With isFull, both names are parsed as URLs and must agree
 * on protocol, host, port and path. Query fields are then compared only where both sides have a
 * value, so a field present on one side only is ignored; for example, company=A against company=B
 * fails, while cn=x against cn=x&company=A matches. A name that does not parse as a URL lands in
 * the catch and yields false. Without isFull, this is an exact string comparison.
 */
public static boolean compareKeyNames(String sourceKeyName,String targetKeyName, boolean isFull){
	  if(targetKeyName==null||sourceKeyName==null)return false;
	  if (isFull) {
	    try{
	    URL sourceKeyNameURL=new URL(sourceKeyName);
	    URL targetKeyNameURL=new URL(targetKeyName);
	    if(!(equals(sourceKeyNameURL.getProtocol(),targetKeyNameURL.getProtocol()))) return false;
	    if(!(equals(sourceKeyNameURL.getHost(),targetKeyNameURL.getHost()))) return false;
	    if(sourceKeyNameURL.getPort()!=targetKeyNameURL.getPort()) return false;
	    if(!(equals(sourceKeyNameURL.getPath(),targetKeyNameURL.getPath()))) return false;
	    HashMap sourceHashmap=getKeyNameFieldMap(sourceKeyNameURL);
	    HashMap targetHashmap=getKeyNameFieldMap(targetKeyNameURL);
	    Iterator iterator=sourceHashmap.keySet().iterator();
	    String sourceValue;
	    String targetValue;
	    while(iterator.hasNext()){
	    	String item=(String)iterator.next();
	    	sourceValue=(String)sourceHashmap.get(item);
	    	targetValue=(String)targetHashmap.get(item);
	    	if(sourceValue!=null&&targetValue!=null&& !(sourceValue.equals(targetValue)))return false;
	    }
	    return true;
	    }catch(Exception ex){}
	  }
	  else {
		  if(sourceKeyName.equals(targetKeyName))return true;
		  else return false;
	  }
	  return false;
  }
	  
/**
 * Appends a Respond element directly under the document node.
 */
public static void addRespondString(Document document,String requestContent) {
	    Element eltRespond = addXKMSElement(document,"Respond");
	    eltRespond.appendChild(document.createTextNode(requestContent));
}

/**
 * Appends one xkms:Respond text element per string under node, in array order.
 */
public static void addRespondStrings(Node node,String [] as)
  {
    for (int i = 0; i < as.length; i++)
 	{
		Element eltRespond = addXKMSElement(node,"Respond");
		eltRespond.appendChild(
		  		node.getOwnerDocument().createTextNode(as[i]));
	}	
}

/**
 * Creates an element in the XKMS 2001 namespace with prefix xkms, appends it to node and returns
 * the new child.
 */
public static Element addXKMSElement(Node node,String elementName) {
	  return ops.appendElementByExpandedName(node,
		  "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","xkms",elementName);
}

/**
 * Same rule as XKeySecResponse.verifyTID: a missing TransactionID or a case-sensitive mismatch
 * throws.
 */
public static void verifyTransactionID(Document document,String sourceTransID) throws XKeySecMalformedResponseException{
	Element elementTransID;
	String targetTransID;
	elementTransID=ops.locateElement(document,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","TransactionID");
	if(elementTransID!=null){
		targetTransID=ops.stringValueOfNode(elementTransID);
		if(!targetTransID.equals(sourceTransID)){
			throw new XKeySecMalformedResponseException("TransactionID of request ("+sourceTransID+") does not match response ("+targetTransID+')',document);
		}
	}
	else throw new XKeySecMalformedResponseException("Response Message Hasn'tTransactionID",document);
}


	@Override
	public boolean isSecureTransportRequired() {
		// Revoke requests report that no secure transport is required.
		return false;
	}

	@Override
	public XKeySecResponse makeResponse(Document document)
			throws XKeySecMalformedResponseException, XKeySecIllegalArgException, XKeySecServiceFailureException, XKeySecSigVerificationException, XKeySecException, NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException, Exception {		
		// Delegates to parseResults with this request, so the response refers back to it.
		return parseResults(this, document);
	}

	public XKeySecRevokeResponse sendRequest(XKeySecTransport transport) throws IOException, XKeySecMalformedResponseException, XKeySecIllegalArgException, XKeySecServiceFailureException, XKeySecSigVerificationException, XKeySecException, XmlMessageException, Exception	{
		// The transport's result is cast to XKeySecRevokeResponse, so any other XKeySecResponse
		// subtype raises ClassCastException.
		return (XKeySecRevokeResponse) transport.sendRequest(this);
	}	
}
