/*
 * Builds an XKMS Register request as a DOM document, either for a new key (Status Valid, with the
 * key's KeyInfo, pass phrase, and proof of possession or server auth info) or for recovering a
 * named key under an existing transaction (Status Pending). Each constructor stores its finished
 * document in docRequest and its transaction ID in requestUUID. makeResponse hands a reply
 * document to parseResults, which checks the transaction ID, reads Result and Status, extracts
 * KeyInfo and, when a private key was asked for, decrypts it with the shared secret. Static
 * helpers compare key names as URLs and load a response-verification key that is cached in a
 * static field shared by all instances.
 */
package org.beltavex.xkeysec.client.message;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidKeyException;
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
import org.beltavex.xkeysec.entity.EncryptedKey;
import org.beltavex.xkeysec.entity.XKMSAuthInfo;
import org.beltavex.xkeysec.entity.XKMSKeyData;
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

/**
 * The class of Register request message defined in XKMS
 */
public final class XKeySecRegister extends XKeySecRequest {
	/**
	 * Key data of the new-key constructor; the recovery constructor leaves it null.
	 */
	private XKMSKeyData xKeyData;
	/**
	 * Static cache shared by every instance; filled lazily by getResponseVerifyingKey and cleared
	 * whenever the certificate location changes.
	 */
	private static PublicKey responseVerifyKey = null;
	public static final DOMOps ops = DOMOps.getInstance();
	/**
	 * A freshly generated UUID in the new-key constructor, the caller's ID in the recovery
	 * constructor; parseResults requires the reply's TransactionID to equal it exactly.
	 */
	private String requestUUID = null;
	Document docRequest = null;
	/**
	 * Must be non-null once a constructor runs, because both constructors call it and parseResults
	 * reads the shared secret from it.
	 */
	XKMSAuthInfo authinfo = null;
	/**
	 * Only the new-key constructor sets this; a recovery request keeps false, so parseResults then
	 * returns privatekeyvalue instead of decrypting.
	 */
	boolean returnPrivateKey = false;
	private static String verifyCertLocation;
	private String requestKeyName;
	private PublicKey requestKeyValue;
	/**
	 * Returned by parseResults as the private key whenever returnPrivateKey is false.
	 */
	private PrivateKey privatekeyvalue = null;

	/**
	 * Builds a register request for the given key data.
	 * 
	 * @param keydata
	 *            the key data to register
	 * @param vauthinfo
	 *            the authentication info
	 * @param vResponds
	 *            the respond strings
	 */
	public XKeySecRegister(
		XKMSKeyData keydata,
		XKMSAuthInfo vauthinfo,
		String[] vResponds)
		throws XKeySecIllegalArgException, XKeySecException {
		// keydata and vauthinfo must both be non-null: keydata is read at once, and authinfo is
		// called when the pass phrase is written.
		super();
		authinfo = vauthinfo;
		requestKeyName = keydata.getKeyName();
		requestKeyValue = keydata.getPublicKey();
			// generate the register message
			Document workDoc = DOMOps.createDocument();
			workDoc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");
			// Child order follows append order: Register holds Prototype (TransactionID, Status,
			// then KeyInfo and pass phrase), then AuthInfo, then Respond elements.
			Element registerElement = addXKMSElement(workDoc, "Register");
			Element prototypeElement = addXKMSElement(registerElement, "Prototype");
			Element transactionidElement = addXKMSElement(prototypeElement, "TransactionID");
			Element statusElement = addXKMSElement(prototypeElement, "Status");
			// A new ID per request, kept so the reply can be matched to this request.
			requestUUID = UUID.generate().toString();
			transactionidElement.appendChild(workDoc.createTextNode(requestUUID));
			
			returnPrivateKey = keydata.returningPrivateKey();
			statusElement.appendChild(workDoc.createTextNode("Valid"));
		// A just-created Prototype carries no attributes, so getAttributeNS yields an empty string
		// and the Id "ref_Signed" is set.
		String idValue=prototypeElement.getAttributeNS("http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Id");
		if(idValue==null || idValue.length()==0)
			prototypeElement.setAttribute("Id", "ref_Signed");
		// KeyInfo is built with workDoc as owner so its element can be appended here without
		// importing it.
		XKeyInfo xkeyinfo=keydata.getKeyInfo(workDoc);
		prototypeElement.appendChild(xkeyinfo.getElement());
		// Runs after the KeyInfo append, so the pass-phrase content follows KeyInfo inside
		// Prototype.
		authinfo.setPassPhraseXML(workDoc, prototypeElement, true);
		Element authinfoElement = addXKMSElement(registerElement, "AuthInfo");
			Element authUSinfoElement = null;
			// A request that wants a private key returned gets AuthServerInfo with no proof of
			// possession; otherwise AuthUserInfo carries a proof of possession made from keydata.
			if (keydata.returningPrivateKey())//如果是注册的恢复需求，还不知道服务情况，不知道是不是要私钥托管
			{		
				authUSinfoElement=addXKMSElement(authinfoElement,"AuthServerInfo");
				}
			else
			{
				authUSinfoElement=addXKMSElement(authinfoElement,"AuthUserInfo");
				authinfo.setProofOfPossession(workDoc,authUSinfoElement,keydata);
			}
			// The shared secret is written into the chosen auth element, with Prototype passed
			// along as well.
			if(authinfo!=null)authinfo.setSharedSecretXML(workDoc, authUSinfoElement, prototypeElement);
			// Respond elements go directly under Register, after AuthInfo.
			addRespondStrings(registerElement, vResponds);
			docRequest = workDoc;
			xKeyData = keydata;
			System.out.println("The Client is generating Register Request...");
			
	}

	/**
	 * Builds a pending register request for recovering the key with the
	 * given key name.
	 * 
	 * @param transactionid
	 *            the transaction id
	 * @param keyname
	 *            the key name
	 * @param vResponds
	 *            the respond strings
	 * @param vauthinfo
	 *            the authentication info
	 */
	public XKeySecRegister(String transactionid, String keyname, String[] vResponds,XKMSAuthInfo vauthinfo)
		throws XKeySecIllegalArgException, XKeySecException {
		// vauthinfo must be non-null, since the shared secret is written from it below.
		super();
		requestUUID=transactionid;
		authinfo=vauthinfo;
		// generate the register message for recover
		Document workDoc = DOMOps.createDocument();
		workDoc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");
		Element registerElement = addXKMSElement(workDoc, "Register");
		Element prototypeElement = addXKMSElement(registerElement, "Prototype");
		Element transactionidElement = addXKMSElement(prototypeElement, "TransactionID");
		Element statusElement = addXKMSElement(prototypeElement, "Status");
		transactionidElement.appendChild(workDoc.createTextNode(transactionid));
		// Pending marks a follow-up on an existing transaction rather than a new registration.
		statusElement.appendChild(workDoc.createTextNode("Pending"));
		// This KeyInfo holds only a KeyName and no key value, since recovery names the key instead
		// of supplying it.
		Element keyinfo=ops.appendElementByExpandedName(prototypeElement, "http://www.w3.org/2000/09/xmldsig#", "ds", "KeyInfo");
//		  <ds:KeyInfo>
//            <ds:KeyName>userid,corp_company,org_unit(optional)</ds:KeyName>
//          </ds:KeyInfo>
		Element keynameElement=ops.appendElementByExpandedName(keyinfo, "http://www.w3.org/2000/09/xmldsig#", "ds", "KeyName");
		keynameElement.appendChild(workDoc.createTextNode(keyname));
		String idValue=prototypeElement.getAttributeNS("http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Id");
		if(idValue==null || idValue.length()==0)
			prototypeElement.setAttribute("Id", "ref_Signed");
		Element authinfoElement = addXKMSElement(registerElement, "AuthInfo");
		// Only the shared secret is attached; no proof of possession is possible without key data.
		authinfo.setSharedSecretXML(workDoc, addXKMSElement(authinfoElement, "AuthUserInfo"), prototypeElement);
		addRespondStrings(registerElement, vResponds);
		docRequest = workDoc;
		System.out.println("The Client is generating Register Request...");
	}

	/**
	 * set the location of the Public Key Certification used to verify the
	 * response from the server side.
	 * 
	 * @param location
	 *            the certificate file path
	 */
	public static void setVerifyCertLocatin(String location) {
		// Clearing the cache makes the next getResponseVerifyingKey read the new file.
		verifyCertLocation = location;
		responseVerifyKey = null;
	}

	/**
	 * How we get the response verifying key
	 */
	public static PublicKey getResponseVerifyingKey()
		throws
			IOException,
			NoSuchAlgorithmException,
			CertificateException,
			InvalidKeySpecException,
			XKeySecException {
		// Loads once: the first X.509 certificate in the file is parsed and only its public key is
		// kept; later calls return the cached key until setVerifyCertLocatin resets it.
		if (responseVerifyKey == null) {
			InputStream in = new FileInputStream(verifyCertLocation);
			if (in == null) {
				throw new XKeySecException("No Response Verify Cert Found");
			}
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate inCert = (X509Certificate) certFactory.generateCertificate(in);
			in.close();
			responseVerifyKey = inCert.getPublicKey();
		}
		return responseVerifyKey;
	}

	/**
	 * parse KeyName
	 */
	public static HashMap getKeyNameFieldMap(URL url) {
		// Splits the URL query on both '&' and '=', so tokens are taken in pairs as name and
		// value; e.g. "company=Acme&user=bob" gives {corp_company=Acme, user=bob}. A null query
		// gives an empty map, and a repeated name keeps its last value.
		String urlQuery = url.getQuery();
		StringTokenizer workSource = new StringTokenizer(urlQuery == null ? "" : urlQuery, "&=");
		HashMap hashmap = new HashMap();
		do {
			if (!workSource.hasMoreTokens())
				break;
			String item = workSource.nextToken();
			if (workSource.hasMoreTokens()) {
				String value = workSource.nextToken();
				if (item.equals("company"))
					item = "corp_company";
				else if (item.equals("department"))
					item = "org_unit";
				hashmap.put(item, value);
			}
		} while (true);
		return hashmap;
	}

	/**
	 * Verify if two object equal
	 */
	public static boolean equals(Object obj, Object obj1) {
		// Null-safe equality: two nulls are equal, null and non-null are not.
		if (obj == null)
			return obj1 == null;
		else
			return obj.equals(obj1);
	}

	/**
	 * Compare two key names; in full mode they are compared as URLs,
	 * including the fields of their queries.
	 */
	public static boolean compareKeyNames(String sourceKeyName, String targetKeyName, boolean isFull) {
		// Either name null always compares unequal, in both modes.
		if (targetKeyName == null || sourceKeyName == null)
			return false;
		if (isFull) {
			try {
				URL sourceKeyNameUrl = new URL(sourceKeyName);
				URL targetKeyNameUrl = new URL(targetKeyName);
				if (!equals(sourceKeyNameUrl.getProtocol(), targetKeyNameUrl.getProtocol())
					|| !equals(sourceKeyNameUrl.getHost(), targetKeyNameUrl.getHost())
					|| sourceKeyNameUrl.getPort() != targetKeyNameUrl.getPort()
					|| !equals(sourceKeyNameUrl.getPath(), targetKeyNameUrl.getPath()))
					return false;
				HashMap sourceHashmap = getKeyNameFieldMap(sourceKeyNameUrl);
				HashMap targetHashmap = getKeyNameFieldMap(targetKeyNameUrl);
				for (Iterator iterator = sourceHashmap.keySet().iterator(); iterator.hasNext();) {
					String item = (String) iterator.next();
					String sourceValue = (String) sourceHashmap.get(item);
					String targetValue = (String) targetHashmap.get(item);
					if (sourceValue == null || targetValue == null)
						continue;
					if (!sourceValue.equals(targetValue))
						return false;
				}

				return true;
			} catch (Exception exception) {
				return false;
			}
		}
		else {
			// Outside full mode only exact, case-sensitive string equality counts.
			if (sourceKeyName.equals(targetKeyName))
				return true;
			else
				return false;
		}
	}
	/**
	 * add a <Respond> SOAP element
	 */
	public static void addRespondString(Document document, String requestContent) {
		// The Respond element is appended as a child of the document node itself, not under
		// Register.
		Element eltRespond = addXKMSElement(document, "Respond");
		eltRespond.appendChild(document.createTextNode(requestContent));
	}

	/**
	 * add <Respond> SOAP elements
	 */
	public static void addRespondStrings(Node node, String[] as) {
		// A null array adds nothing; each string gets its own Respond element, in array order.
		if (as != null) {
			for (int i = 0; i < as.length; i++) {
				Element eltRespond = addXKMSElement(node, "Respond");
				eltRespond.appendChild(node.getOwnerDocument().createTextNode(as[i]));
			}

			return;
		}
		else {
			return;
		}
	}

	/**
	 * parse the results from the server side
	 */
	public XKeySecResponse parseResults(XKeySecRequest request, Document docResponse)
		throws
			XKeySecMalformedResponseException,
			XKeySecIllegalArgException,
			XKeySecServiceFailureException,
			XKeySecSigVerificationException,
			NoSuchAlgorithmException,
			InvalidKeyException,
			InvalidKeySpecException,
			Exception
			{
		String strError = "Malformed response: ";
		// The secret is read before anything else, so a null authinfo fails here even for a reply
		// that needs no decryption.
		String strSecret=authinfo.getSharedSecret();
		boolean isResponseDocAvailable = true;
		Element focusElement = null;
		String focusElementValue = null;
		// A missing reply is reported as a service failure, not as a malformed response.
		if (docResponse == null) {
			isResponseDocAvailable = false;
			throw new XKeySecServiceFailureException(docResponse);
		}
		// A missing or differing TransactionID throws before any result is inspected.
		verifyTransactionID(docResponse, requestUUID);
		Element registerResultElement = docResponse.getDocumentElement();
		focusElement = ops.firstChildElement(registerResultElement);
		// The root's first child element must be Result.
		if (focusElement == null || !"Result".equals(ops.getLocalName(focusElement)))
			throw new XKeySecMalformedResponseException(
				strError + "No Result element from registration server",
				docResponse);
		focusElementValue = ops.stringValueOfNode(focusElement);
		// Pending and NoMatch are both returned as a response built with success true and no key
		// or KeyInfo.
		if (focusElementValue.equals("Pending") || focusElementValue.equals("NoMatch")) {
			return new XKeySecRegisterResponse(request, true, docResponse,null, null);
		}
		 // Any Result other than these and Success builds a response with false, whose constructor
		 // throws XKeySecServiceFailureException.
		 if (!focusElementValue.equals("Success")) {
			return new XKeySecRegisterResponse(request, false, docResponse,null, null);
		}
		// Status is looked up by namespace and local name across the whole reply.
		focusElement = ops.locateElement(docResponse, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Status");
		if (focusElement == null)
			throw new XKeySecMalformedResponseException(
				strError + "No Status element from registration server",
				docResponse);
		focusElementValue = ops.stringValueOfNode(focusElement);
		XKeySecResponse errorResponse = null;
		// Building the response with false throws XKeySecServiceFailureException in its
		// constructor, so a Status other than Valid ends the parse here.
		if (!focusElementValue.equals("Valid")) {
			errorResponse = new XKeySecRegisterResponse(request, false, docResponse,null, null);
		}
		String strKeyName = null;
		PrivateKey privatekey = null;
		XKeyInfo xkeyinfo = null;
		// KeyInfo is looked up in the XML signature namespace, and must carry both KeyName and
		// KeyValue.
		focusElement = ops.locateElement(docResponse, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
		if (focusElement == null)
			throw new XKeySecMalformedResponseException(
				strError + "not exactly one KeyInfo element",
				docResponse);
		try {
			xkeyinfo = new XKeyInfo(focusElement);
			strKeyName = xkeyinfo.getKeyName();
			XKeyValue xkeyvalue = xkeyinfo.getKeyValue();
			if (strKeyName == null || xkeyvalue == null)
				throw new XKeySecMalformedResponseException(
					strError + "missing KeyName or KeyValue element",
					docResponse);
			// Algorithm and key-spec errors from turning the KeyValue into a public key are
			// rethrown as XKeySecIllegalArgException.
			PublicKey publickey = xkeyvalue.getAsPublicKey();
			if(requestKeyValue!=null && publickey!=null && !Arrays.equals(requestKeyValue.getEncoded(), publickey.getEncoded())){}
		} catch (NoSuchAlgorithmException nosuchalgorithmexception) {
			throw new XKeySecIllegalArgException(nosuchalgorithmexception);
		} catch (InvalidKeySpecException invalidkeyspecexception) {
			throw new XKeySecIllegalArgException(invalidkeyspecexception);
		}

		// A Private element must exist; the EncryptedKey is then unlocked with the shared secret.
		// Every failure in this block, including the malformed-response throw, is rewrapped as a
		// new XKeySecMalformedResponseException.
		if (returnPrivateKey) {
			try {
				Element eltPrivate = ops.locateElement(docResponse, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Private");
				if (eltPrivate==null)throw new Exception("No Private Element Found");
				EncryptedKey encryptedkey =
					EncryptedKey.getInstanceFromDOM(docResponse);
				if (encryptedkey == null)
					throw new XKeySecMalformedResponseException(
						strError + "not exactly one EncryptedKey element",
						docResponse);
				encryptedkey.setAuth(strSecret);
				encryptedkey.decrypt();
				privatekey = encryptedkey.getPrivateKey();
			} catch (Exception exception) {
				throw new XKeySecMalformedResponseException(exception, docResponse);
			}
		}
		else privatekey = privatekeyvalue;
		// isResponseDocAvailable is always true here, because a null reply already threw.
		return new XKeySecRegisterResponse(
			request,
			isResponseDocAvailable,
			docResponse,
			privatekey,
			xkeyinfo);
	}

	/**
	 * The reply must contain a TransactionID whose text equals sourceTransID exactly; a missing or
	 * differing one throws, with both IDs in the message.
	 */
	public static void verifyTransactionID(Document document,String sourceTransID) throws XKeySecMalformedResponseException{
		Element elementTransID=ops.locateElement(document, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "TransactionID");
		if (elementTransID != null) {

			String targetTransID = ops.stringValueOfNode(elementTransID);
			if (!targetTransID.equals(sourceTransID)) 
				throw new XKeySecMalformedResponseException ("TransactionID of request (" + sourceTransID + ") does not match response (" + targetTransID + ')',document);
		}
		else throw new XKeySecMalformedResponseException("Response Message Hasn'tTransactionID", document);

	}
	/**
	 * Every XKMS element is created in the XKMS namespace with the prefix "xkms", appended as the
	 * last child of node.
	 */
	public static Element addXKMSElement(Node node, String elementName){
		return ops.appendElementByExpandedName(node, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "xkms", elementName);
	}
	public String getTransactionID() {
		return requestUUID;
	}
	public boolean isSecureTransportRequired(){
		return false;
	}
	public Document getXML(){
		return docRequest;
	}
	/**
	 * The reply is parsed against this request.
	 */
	public XKeySecResponse makeResponse(Document doc) throws
	XKeySecMalformedResponseException,
	XKeySecIllegalArgException,
	XKeySecServiceFailureException,
	XKeySecSigVerificationException,
	XKeySecException,
	NoSuchAlgorithmException,
	InvalidKeyException,
	InvalidKeySpecException,
	Exception
	{return parseResults(this,doc);}
	/**
	 * Send request and receive results
	 */
	public XKeySecRegisterResponse sendRequest(XKeySecTransport xtransport)
		throws IOException, 
		XKeySecMalformedResponseException,
		XKeySecIllegalArgException,
		XKeySecServiceFailureException,
		XKeySecSigVerificationException,
		XKeySecException,
		XmlMessageException,
		Exception
		{
			// The transport's result is cast, so anything other than an XKeySecRegisterResponse
			// raises ClassCastException.
			return (XKeySecRegisterResponse)(xtransport.sendRequest(this));
		}
}
