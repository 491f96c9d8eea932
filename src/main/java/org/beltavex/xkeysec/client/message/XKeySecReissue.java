/*
 * Builds an XKMS Reissue request as a DOM document and turns the service's reply into an
 * XKeySecReissueResponse. One constructor assembles a full key binding with KeyInfo, pass phrase
 * and either proof of possession or a server-side key request plus shared secret; the other builds
 * a Pending-status binding naming the key by transaction ID and key name. The transaction ID kept
 * at construction is checked against the reply in parseResults, which makeResponse calls on behalf
 * of the transport. Static helpers add XKMS-namespace elements, load the response-verification
 * certificate once into a shared cached key, and compare URL-style key names field by field.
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
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XKeySecReissue
    extends XKeySecRequest
{
  private XKMSKeyData xKeyData;

  /**
   * Static, so shared by every instance; filled lazily by getResponseVerifyingKey and reset to
   * null whenever setVerifyCertLocatin changes the path.
   */
  private static PublicKey responseVerifyKey = null;

  public static final DOMOps ops = DOMOps.getInstance();

  /**
   * Transaction ID written into the request; parseResults requires the response's TransactionID
   * text to equal it exactly.
   */
  private String requestUUID;

  XKMSAuthInfo authinfo = null;

  private static String verifyCertLocation;

  /**
   * Copied from the key data in the first constructor; when true, parseResults demands a Private
   * element and decrypts the returned key with the shared secret.
   */
  boolean returnPrivateKey = false;
  private String requestKeyName;
  private PublicKey requestKeyValue;
  /**
   * Handed back as the private key by parseResults when no server-side key was requested.
   */
  private PrivateKey privatekeyvalue;

  /**
   * Builds a Reissue for a key described by keydata: a fresh UUID, Status Valid, the KeyInfo from
   * keydata, and an AuthInfo branch chosen by whether a private key is to be returned.
   */
  public XKeySecReissue(XKMSKeyData keydata,XKMSAuthInfo vauthinfo,String[] vResponds)
      throws XKeySecIllegalArgException, XKeySecException
  {
    authinfo = vauthinfo;

    requestKeyName = keydata.getKeyName();

    requestKeyValue = keydata.getPublicKey();

    Document workDoc = DOMOps.createDocument();

    workDoc.createProcessingInstruction("xml",
        "version=\"1.0\" encoding=\"UTF-8\"");
    // Reissue becomes the document element; KeyBinding, then AuthInfo, then the Respond elements
    // are appended under it in that order.
    Element reissueElement = addXKMSElement(workDoc, "Reissue");

    Element keybindingElement = addXKMSElement(reissueElement, "KeyBinding");

    Element transactionidElement = addXKMSElement(keybindingElement,
                                                  "TransactionID");

    Element statusElement = addXKMSElement(keybindingElement, "Status");
    // A new UUID per request, kept so the reply can be matched back to this request.
    requestUUID = org.beltavex.xkeysec.ops.UUID.generate().toString();
    transactionidElement.appendChild(workDoc.createTextNode(requestUUID));

    //Whether Return A Private Key
    returnPrivateKey = keydata.returningPrivateKey();

    statusElement.appendChild(workDoc.createTextNode("Valid"));

    String idValue = keybindingElement.getAttributeNS(
        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Id");
    // The KeyBinding gets Id ref_Signed unless the XKMS-namespace Id lookup already finds a
    // non-empty value.
    if (idValue == null || idValue.length() == 0) {
      // no Id attribute yet - add one
      keybindingElement.setAttribute("Id", "ref_Signed");
    }
    // KeyInfo is built against workDoc, so its element can be appended to the binding directly.
    XKeyInfo xkeyinfo = keydata.getKeyInfo(workDoc);
    keybindingElement.appendChild(xkeyinfo.getElement());

    // The pass phrase XML goes inside the KeyBinding, before AuthInfo exists, so it sits alongside
    // TransactionID, Status and KeyInfo.
    authinfo.setPassPhraseXML(workDoc, keybindingElement, true);

    Element authinfoElement = addXKMSElement(reissueElement, "AuthInfo");
    Element authUSinfoElement = null;
    // When a private key is to be returned, AuthInfo gets an AuthServerInfo element with no proof
    // of possession; otherwise an AuthUserInfo element receives the proof of possession built from
    // keydata.
    if(keydata.returningPrivateKey())
      authUSinfoElement = addXKMSElement(authinfoElement, "AuthServerInfo");
    else
    {
      authUSinfoElement = addXKMSElement(authinfoElement, "AuthUserInfo");
      authinfo.setProofOfPossession(workDoc, authUSinfoElement, keydata);
    }
    if (authinfo != null) {
      // The shared secret is written into whichever auth element was chosen above, with the
      // KeyBinding passed along too.
      authinfo.setSharedSecretXML(workDoc, authUSinfoElement, keybindingElement);
    }
    // One Respond element per string, added as direct children of Reissue after AuthInfo.
    addRespondStrings(reissueElement, vResponds);
    docRequest = workDoc;
    xKeyData = keydata;
    System.out.println("The Client is generating Reissue Request...");
  }

  /**
   * Builds a Reissue that names the key only by keyname and reuses the caller's transaction ID,
   * with no AuthInfo. Since requestKeyValue stays null and returnPrivateKey stays false,
   * parseResults skips the key-match check and never looks for a Private element.
   */
  public XKeySecReissue(String transactionid, String keyname,
                        String[] vResponds, XKMSAuthInfo vauthinfo)
      throws XKeySecIllegalArgException, XKeySecException
  {
    requestUUID = transactionid;

    authinfo = vauthinfo;

    Document workDoc = DOMOps.createDocument();

    workDoc.createProcessingInstruction("xml",
        "version=\"1.0\" encoding=\"UTF-8\"");
    Element reissueElement = addXKMSElement(workDoc, "Reissue");

    Element keybindingElement = addXKMSElement(reissueElement, "KeyBinding");

    Element transactionidElement = addXKMSElement(keybindingElement,
                                                  "TransactionID");

    Element statusElement = addXKMSElement(keybindingElement, "Status");

    transactionidElement.appendChild(workDoc.createTextNode(transactionid));

    // Status is Pending here, where the first constructor writes Valid.
    statusElement.appendChild(workDoc.createTextNode("Pending"));

    /**
     * <KeyInfo>
     *      <KeyName>
     */
    Element  keyinfo = ops.appendElementByExpandedName(keybindingElement,
         "http://www.w3.org/2000/09/xmldsig#", "ds", "KeyInfo");

    Element keynameElement = ops.appendElementByExpandedName(keyinfo,
        "http://www.w3.org/2000/09/xmldsig#", "ds", "KeyName");
    keynameElement.appendChild(workDoc.createTextNode(keyname));

    String idValue = keybindingElement.getAttributeNS(
        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Id");
    if (idValue == null || idValue.length() == 0) {
      // no Id attribute yet - add one
      keybindingElement.setAttribute("Id", "ref_Signed");
    }

    addRespondStrings(reissueElement, vResponds);
    docRequest = workDoc;

    System.out.println("The Client is generating Reissue Request...");
  }

  public String getTransactionID() {
    return requestUUID;
  }

  /**
   * Get the last child element of the element, which must be a Signature
   * element.
   *
   * @param element Node
   * @return Node
   */
  private static Element getLastSigChild(Element element) throws
      XKeySecIllegalArgException {
    // Walks from the first child element to its last sibling, then requires that last element's
    // local name to be Signature, whatever its namespace.
    Element previousChildElement = ops.firstChildElement(element);
    Element nextChildElement;
    while ( (nextChildElement = ops.nextSiblingElement(previousChildElement)) !=
           null) {
      previousChildElement = nextChildElement;
    }

    if (!"Signature".equals(ops.getLocalName(previousChildElement))) {
      throw new XKeySecIllegalArgException(
          "Signature expected");
    }
    return previousChildElement;
  }

  /**
   * The path is static and so applies to every instance; clearing the cached key makes the next
   * getResponseVerifyingKey call read the new certificate.
   */
  public static void setVerifyCertLocatin(String location)
  {
    verifyCertLocation = location;
    responseVerifyKey = null;
  }

  public static PublicKey getResponseVerifyingKey() throws
      IOException, NoSuchAlgorithmException, CertificateException,
      InvalidKeySpecException ,
      org.beltavex.xkeysec.exception.XKeySecException {
    // The certificate file is read only on the first call after a location change; later calls
    // return the cached public key. A missing file makes FileInputStream throw
    // FileNotFoundException, an IOException.
    if (responseVerifyKey == null) {
      InputStream in = new FileInputStream(verifyCertLocation);
      if(in == null)
        throw new org.beltavex.xkeysec.exception.XKeySecException("No Response Verify Cert Found");
      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      X509Certificate inCert = (X509Certificate) certFactory.generateCertificate(
          in);
      in.close();
      responseVerifyKey = inCert.getPublicKey();
    }
    return responseVerifyKey;
  }

  /**
   * Splits the URL query on both & and =, so tokens are taken in name/value pairs; e.g.
   * company=Acme&department=Sales&cn=bob yields corp_company=Acme, org_unit=Sales, cn=bob. A
   * trailing name with no value is dropped, a repeated name keeps its last value, and a null query
   * gives an empty map.
   */
  public static HashMap getKeyNameFieldMap(URL url) {
    String query = url.getQuery();
    StringTokenizer dst = new StringTokenizer(query == null ? "" : query, "&=");
    HashMap hashmap = new HashMap();

    while (dst.hasMoreTokens()) {

      String item = dst.nextToken();
      if (dst.hasMoreTokens()) {
        String value = dst.nextToken();
        if (item.equals("company")) {
          item = "corp_company";
        } else if (item.equals("department")) {
          item = "org_unit";
        }

        hashmap.put(item, value);
      }

    }

    return hashmap;
  }

  /**
   * Null-tolerant equality: two nulls are equal, null against non-null is not, otherwise
   * obj.equals decides.
   */
  public static boolean equals(Object obj, Object obj1) {
    if (obj == null) {
      return obj1 == null;
    } else {
      return obj.equals(obj1);
    }
  }

  public static boolean compareKeyNames(String sourceKeyName,
                                        String targetKeyName, boolean isFull) {

    if (targetKeyName == null || sourceKeyName == null) {
      return false;
    }

    if (isFull) {
      try {
        URL sourceKeyNameUrl = new URL(sourceKeyName);
        URL targetKeyNameUrl = new URL(targetKeyName);

        if (! (equals(sourceKeyNameUrl.getProtocol(),
                      targetKeyNameUrl.getProtocol()) &&
               equals(sourceKeyNameUrl.getHost(),
                      targetKeyNameUrl.getHost()) &&
               sourceKeyNameUrl.getPort() == targetKeyNameUrl.getPort()
            && equals(sourceKeyNameUrl.getPath(),
                      targetKeyNameUrl.getPath()))) {
          return false;
        }

        HashMap sourceHashmap = getKeyNameFieldMap(sourceKeyNameUrl);
        HashMap targetHashmap = getKeyNameFieldMap(targetKeyNameUrl);

        Iterator iterator = sourceHashmap.keySet().iterator();

        String item;

        while (iterator.hasNext()) {
          item = (String) iterator.next();
          String sourceValue = (String) sourceHashmap.get(item);
          String targetValue = (String) targetHashmap.get(item);
          // Fields missing from either map are skipped instead of counting as a mismatch.
          if (sourceValue == null || targetValue == null) {
            continue;
          }

          if (!sourceValue.equals(targetValue)) {
            return false;
          }
        }

        return true;
      } catch (Exception exception) {
        return false;
      }
    } else {
      if (sourceKeyName.equals(targetKeyName)) {
        return true;
      }

    }

    return false;
  }

  /**
   * Adds one Respond element holding requestContent to the given document through addXKMSElement.
   */
  public static void addRespondString(Document document, String requestContent)
  {
    Element eltRespond = addXKMSElement(document, "Respond");
    eltRespond.appendChild(document.createTextNode(requestContent));
  }

  /**
   * A null array adds nothing; otherwise each string, in order, becomes its own Respond child of
   * node, with the text created from node's owner document.
   */
  public static void addRespondStrings(Node node, String[] responds)
  {
    if (responds == null)
    {
      return;
    }

    for (int i = 0; i < responds.length; ++i)
    {
      Element eltRespond = addXKMSElement(node, "Respond");
      eltRespond.appendChild(
          node.getOwnerDocument().createTextNode(responds[i]));
    }
  }

  /**
   * Creates and appends a child in the 2001-10-31 XKMS namespace with the xkms prefix; the XKMS
   * elements this class creates directly all go through here.
   */
  public static Element addXKMSElement(Node node, String elementName)
  {
    return ops.appendElementByExpandedName(node,
        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "xkms", elementName);
  }


  /**
   * Checks the TransactionID first, then decides by the first child of the root: Pending or
   * NoMatch return a success-flagged response with no key data, any value other than Success ends
   * in the XKeySecServiceFailureException that XKeySecReissueResponse throws for a false flag, and
   * Success goes on to Status, KeyInfo and, if requested, the private key.
   */
  public XKeySecResponse parseResults(XKeySecRequest request, Document docResponse) throws
      org.beltavex.xkeysec.exception.XKeySecMalformedResponseException,
      org.beltavex.xkeysec.exception.
      XKeySecIllegalArgException,
      org.beltavex.xkeysec.exception.
      XKeySecServiceFailureException,
      org.beltavex.xkeysec.exception.
      XKeySecSigVerificationException, NoSuchAlgorithmException,
      InvalidKeyException, InvalidKeySpecException,
      java.lang.Exception {

    verifyTransactionID(docResponse, requestUUID);

    String strError = "Malformed response: ";

    // Read up front because it is the secret used to decrypt a returned private key.
    String strSecret = authinfo.getSharedSecret();

    boolean isResponseDocAvailable = true;

    Element focusElement = null;
    String focusElementValue = null;

    if (docResponse == null) {
      isResponseDocAvailable = false;
    } else {
      Element reissueResultElement = docResponse.getDocumentElement();
      // get the response Result
      focusElement = ops.firstChildElement(reissueResultElement);
      if (focusElement == null ||
          !"Result".equals(ops.getLocalName(focusElement))) {
        throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
            strError + "No Result element from registration server",
            docResponse);
      }
      focusElementValue = ops.stringValueOfNode(focusElement);
      // Pending and NoMatch are not treated as failures: the response carries the document but
      // neither key nor KeyInfo.
      if (focusElementValue.equals("Pending")||focusElementValue.equals("NoMatch")) {
        return new XKeySecReissueResponse(request, true,
            docResponse, null, null);
      }
    }

    if (! (isResponseDocAvailable && focusElementValue.equals("Success"))) {

      return new XKeySecReissueResponse(request, false, docResponse,
          null,null);

    }

    // A Success result still needs an XKMS Status element; without one the method throws at the
    // end.
    focusElement = ops.locateElement(docResponse,
        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Status");
    if (focusElement != null) {
      focusElementValue = ops.stringValueOfNode(focusElement);
      XKeySecResponse errorResponse = null;
      if (!focusElementValue.equals("Valid")) {
        errorResponse = new XKeySecReissueResponse(request, false, docResponse,
            null,null);
      }

      /**XKeySecReissueResponse Variable*/
      String  strKeyName  = null;
      XKeyInfo xkeyinfo = null;

      /**
       * <KeyInfo>
       *         <KeyName></KeyName>
       *         <KeyValue>
       *         </KeyValue>
       * </KeyInfo>
       */
      focusElement = ops.locateElement(docResponse,
          "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
      // An XML Signature KeyInfo is required, and inside it both KeyName and KeyValue must be
      // present.
      if (focusElement == null) {
        throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
            strError + "not exactly one KeyInfo element", docResponse);
      }
      //check KeyInfo's Element : KeyName and KeyValue
      try {
        xkeyinfo = new XKeyInfo(focusElement);
        strKeyName = xkeyinfo.getKeyName();

        XKeyValue xkeyvalue = xkeyinfo.getKeyValue();
        if (strKeyName == null || xkeyvalue == null) {
          throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
              strError + "missing KeyName or KeyValue element", docResponse);
        }
        PublicKey publickey = xkeyvalue.getAsPublicKey();

        // The check is skipped when no key was requested or the KeyValue gives no public key;
        // otherwise the encoded forms must match byte for byte.
        if (!(requestKeyValue == null ||
              publickey == null ||
              Arrays.equals(requestKeyValue.getEncoded(),
                            publickey.getEncoded()))) {
          //The returned public key differs from the requested one.
          throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
              strError + "returned KeyValue does not match the requested key",
              docResponse);
        }

      } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
        // Key-parsing failures are rethrown as illegal-argument exceptions, not malformed-response
        // ones.
        throw new org.beltavex.xkeysec.exception.XKeySecIllegalArgException(
            nosuchalgorithmexception);
      } catch (InvalidKeySpecException invalidkeyspecexception) {
        throw new org.beltavex.xkeysec.exception.XKeySecIllegalArgException(
            invalidkeyspecexception);
      }
      PrivateKey privatekey = null;
      // A Private element and an EncryptedKey must both be found; any failure in this block,
      // including the plain Exception for a missing Private element, is wrapped as a
      // malformed-response exception.
      if (returnPrivateKey) {
        EncryptedKey encryptedkey;
        try {
          /**Optional Private Element*/
          Element eltPrivate = ops.locateElement(docResponse,
              "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
              "Private");
          if (eltPrivate == null) {
            throw new java.lang.Exception("No Private Element Found");
          }
          encryptedkey = EncryptedKey.getInstanceFromDOM(docResponse);
          if (encryptedkey == null)
            throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
                strError + "not exactly one EncryptedKey element",
                docResponse);
          // The shared secret from the construction-time AuthInfo is set before decrypt, and the
          // key is read only afterwards.
          encryptedkey.setAuth(strSecret);
          encryptedkey.decrypt();
          privatekey = encryptedkey.getPrivateKey();
        } catch (Exception exception) {
          throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
              exception, docResponse);
        }
      } else {
        // Without a server-side key, privatekeyvalue is returned in place of a decrypted key.
        privatekey = privatekeyvalue;
      }
      /**key info and private key are returned to the client*/
      return new XKeySecReissueResponse(request,
          isResponseDocAvailable, docResponse, privatekey,xkeyinfo);
    } else {
      throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
          strError + "No Status element from registration server", docResponse);
    }

  }

  /**
   * The XKMS TransactionID text must equal sourceTransID exactly; a missing element or any
   * difference throws, with both IDs quoted in the message. A null sourceTransID never matches.
   */
  public static void verifyTransactionID(Document document, String sourceTransID)
      throws
      org.beltavex.xkeysec.exception.XKeySecMalformedResponseException {

    Element elementTransID = ops.locateElement(document,
        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
        "TransactionID");
    if (elementTransID != null) {
      String targetTransID = ops.stringValueOfNode(elementTransID);
      if (!targetTransID.equals(sourceTransID)) {
        throw new org.beltavex.xkeysec.exception.XKeySecMalformedResponseException(
            "TransactionID of request (" + sourceTransID +
            ") does not match response (" + targetTransID + ')', document);
      } else {
        return;
      }
    } else {
      throw new org.beltavex.xkeysec.exception.
          XKeySecMalformedResponseException(
              "Response Message Hasn't" + "TransactionID", document);
    }
  }


  /**
   * used for tell the above layer if it need link layer security,here
   * returns false
   */
  public boolean isSecureTransportRequired() {
    return false;

  }

  /**
   * used for tell the above layer the XML content of the request message,
   * which may be needed by Service Point for validation
   * @return Document
   */
  public Document getXML() {
    return docRequest;
  }

  /**
   * used for further process according to the Service Execution Result
   * callback function
   */
  public XKeySecResponse makeResponse(Document doc) throws
      org.beltavex.xkeysec.exception.XKeySecMalformedResponseException,
      org.beltavex.xkeysec.exception.
      XKeySecIllegalArgException,
      org.beltavex.xkeysec.exception.
      XKeySecServiceFailureException,
      org.beltavex.xkeysec.exception.
      XKeySecSigVerificationException,
      org.beltavex.xkeysec.exception.
      XKeySecException, NoSuchAlgorithmException,
      InvalidKeyException, InvalidKeySpecException,
      java.lang.Exception {
    // Routes the service reply through parseResults with this object as the request.
    return parseResults(this, doc);
  }

  public XKeySecReissueResponse sendRequest(XKeySecTransport xtransport)throws
          java.io.IOException,
          org.beltavex.xkeysec.exception.XKeySecMalformedResponseException,
          org.beltavex.xkeysec.exception.XKeySecIllegalArgException,
          org.beltavex.xkeysec.exception.XKeySecServiceFailureException,
          org.beltavex.xkeysec.exception.XKeySecSigVerificationException,
          org.beltavex.xkeysec.exception.XKeySecException,
          XmlMessageException,
          java.lang.Exception
  {
   // The cast throws ClassCastException if the transport returns any other response type.
   return (XKeySecReissueResponse)xtransport.sendRequest(this);
  }
  
}
