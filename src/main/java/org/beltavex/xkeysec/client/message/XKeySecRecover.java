/*
 * Builds an XKMS Recover request for a named key, authenticated by a shared secret, and turns the
 * server's reply into an XKeySecRecoverResponse carrying the recovered private key. The
 * constructor fills the KeyBinding, AuthInfo and Respond elements and records a fresh
 * TransactionID. parseResults, reached through makeResponse, checks that ID, the Result and Status
 * elements and the returned KeyInfo, then decrypts the EncryptedKey with the same shared secret.
 * Static helpers build XKMS-namespaced elements and compare key names, optionally field by field
 * as URLs. They also cache the public key of a configured certificate file, which
 * setVerifyCertLocatin resets.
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

public final class XKeySecRecover
    extends XKeySecRequest
    implements XKMSDefinitions, DigSigDefinitions {

    /**
     * Cached key from the verify certificate; null means the next getResponseVerifyingKey call
     * loads it again; static, so all instances share it.
     */
    private static PublicKey responseVerifyKey = null;
    
    public static final DOMOps ops = DOMOps.getInstance();

    /**
     * TransactionID written into the request; parseResults requires the response to carry the same
     * value.
     */
    private String requestUUID;

    /// the XKMS Authentication Information for the RECOVER request
    /// In the case, SharedSecret and SharedSecretChallenge are the same SS
    public XKMSAuthInfo authinfo;

    /**
     * Path of the X.509 certificate file read by getResponseVerifyingKey; set through
     * setVerifyCertLocatin.
     */
    private static String verifyCertLocation;
    
    /**
     * Set to true by the constructor, so on Success parseResults always looks for and decrypts a
     * Private element.
     */
    boolean returnPrivateKey;
    
    /**
     * Name and public key taken from the key data; parseResults compares each with the returned
     * KeyInfo only when it is non-null.
     */
    private String requestKeyName;
    private PublicKey requestKeyValue;

    /**
     * The key name and any public key come from an XKMSKeyData built on vKeyName, and a newly
     * generated UUID becomes the TransactionID that parseResults later expects.
     */
    public XKeySecRecover(
        String vKeyName,
        String vstrSharedSecret,
        String as[])
        throws XKeySecIllegalArgException, XKeySecException {

        XKMSKeyData keydata = new XKMSKeyData(new XKMSKeyName(vKeyName));
        authinfo =
            new XKMSAuthInfo(vstrSharedSecret, vstrSharedSecret);
        
        this.requestKeyName = keydata.getKeyName();
        this.requestKeyValue = keydata.getPublicKey();

        Document workDoc = DOMOps.createDocument();
        workDoc.createProcessingInstruction(
            "xml",
            "version=\"1.0\" encoding=\"UTF-8\"");

        // The tree built here is Recover holding KeyBinding (TransactionID, Status, KeyInfo,
        // pass-phrase data), then AuthInfo with AuthUserInfo, then Respond elements.
        Element recoverElement = addXKMSElement(workDoc, "Recover");

        Element keybindingElement = addXKMSElement(recoverElement, "KeyBinding");

        Element transactionidElement =
            addXKMSElement(keybindingElement, "TransactionID");
        Element statusElement = addXKMSElement(keybindingElement, "Status");
        requestUUID = UUID.generate().toString();
        transactionidElement.appendChild(workDoc.createTextNode(requestUUID));

        this.returnPrivateKey = true;
        // The request states Indeterminate; the server's Status element is looked for again in
        // parseResults.
        statusElement.appendChild(workDoc.createTextNode("Indeterminate"));

        // KeyBinding gets an unqualified Id of ref_Signed only when no XKMS-namespaced Id is
        // present.
        String idValue =
            keybindingElement.getAttributeNS("http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Id");
        if (idValue == null || idValue.length() == 0)
            keybindingElement.setAttribute("Id", "ref_Signed");

        XKeyInfo xkeyinfo = keydata.getKeyInfo(workDoc);
        keybindingElement.appendChild(xkeyinfo.getElement());
        
        // Pass-phrase data is attached to KeyBinding after KeyInfo, so it follows KeyInfo in
        // document order.
        authinfo.setPassPhraseXML(
            workDoc,
            keybindingElement,
            false);

        Element authinfoElement = addXKMSElement(recoverElement, "AuthInfo");
        Element authUSinfoElement = null;
        // Both branches create AuthUserInfo; proof of possession is added only when the key data
        // is not returning a private key.
        if (keydata.returningPrivateKey()) {
            /// no proof of possession when the private key is returned
            authUSinfoElement =
                addXKMSElement(authinfoElement, "AuthUserInfo");
        }
        else {
            authUSinfoElement =
                addXKMSElement(authinfoElement, "AuthUserInfo");
            authinfo.setProofOfPossession(
                workDoc,
                authUSinfoElement,
                keydata);
        }

        if (authinfo != null) {
            // Shared-secret XML is written using AuthUserInfo and KeyBinding, after any proof of
            // possession.
            authinfo.setSharedSecretXML(
                workDoc,
                authUSinfoElement,
                keybindingElement);
        }

        addRespondStrings(recoverElement, as);
        // docRequest is set only once the tree is complete, so getXML returns the finished
        // request.
        docRequest = workDoc;
        System.out.println("The Client is generating Recover Request...");
    }

    /**
     * Changing the location clears the cached key, so the next getResponseVerifyingKey reads the
     * new file.
     */
    public static void setVerifyCertLocatin(String location) {
        verifyCertLocation = location;
        responseVerifyKey = null;
    }

    /**
     * Loads lazily: the first call after a reset opens verifyCertLocation, parses one X.509
     * certificate and caches its public key, and later calls return the cache without reading the
     * file; a missing file surfaces as an IOException from FileInputStream.
     */
    public static PublicKey getResponseVerifyingKey() 
    throws 
    IOException,
    NoSuchAlgorithmException,
    CertificateException,
    InvalidKeySpecException,
    XKeySecException {
        if(responseVerifyKey == null) {
            InputStream in = new FileInputStream(verifyCertLocation);
            if(in == null) throw new XKeySecException("No Response Verify Cert Found");
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate inCert = (X509Certificate) certFactory.generateCertificate(in);
            in.close();
            responseVerifyKey = inCert.getPublicKey();
        }
        return responseVerifyKey;
    }

    /**
     * Splits a URL's query on both & and = and takes tokens two at a time, renaming company to
     * corp_company and department to org_unit; ?company=X&department=Y&cn=Z gives {corp_company=X,
     * org_unit=Y, cn=Z}, a trailing unpaired token as in ?a=1&b is dropped, and a URL without a
     * query yields an empty map.
     */
    public static HashMap getKeyNameFieldMap(URL url) {
        String urlQuery = url.getQuery();
        StringTokenizer workSource = new StringTokenizer(urlQuery == null ? "" : urlQuery, "&=");
        HashMap hashmap = new HashMap();

        while (workSource.hasMoreTokens()) {
            String item = workSource.nextToken();
            if (workSource.hasMoreTokens()) {
                String value = workSource.nextToken();
                
                if (item.equals("company")) item = "corp_company";
                else if (item.equals("department")) item = "org_unit";

                hashmap.put(item, value);
            }
        }

        return hashmap;
    }

    /**
     * Null-safe equality: two nulls are equal, null against a value is not, and otherwise
     * Object.equals decides.
     */
    public static boolean equals(Object obj, Object obj1) {
        if (obj == null) return obj1 == null;
        else return obj.equals(obj1);
    }

    public static boolean compareKeyNames(
        String sourceKeyName,
        String targetKeyName,
        boolean isFull) {
        if (targetKeyName == null || sourceKeyName == null)
            return false;
        if (isFull) {
            try {
                URL sourceKeyNameUrl = new URL(sourceKeyName);
                URL targetKeyNameUrl = new URL(targetKeyName);

                if (!equals(sourceKeyNameUrl.getProtocol(), targetKeyNameUrl.getProtocol())) return false;
                if (!equals(sourceKeyNameUrl.getHost(), targetKeyNameUrl.getHost())) return false;
                if (sourceKeyNameUrl.getPort() != targetKeyNameUrl.getPort()) return false;
                if (!equals(sourceKeyNameUrl.getPath(), targetKeyNameUrl.getPath())) return false;

                HashMap sourceHashmap = getKeyNameFieldMap(sourceKeyNameUrl);
                HashMap targetHashmap = getKeyNameFieldMap(targetKeyNameUrl);
                String sourceValue;
                String targetValue;
                
                Iterator iterator = sourceHashmap.keySet().iterator();
                while (iterator.hasNext()) {
                    String item = (String) iterator.next();
                    sourceValue = (String) sourceHashmap.get(item);
                    targetValue = (String) targetHashmap.get(item);
                    
                    if (sourceValue != null && targetValue != null) {
                        if (!(sourceValue.equals(targetValue)))
                            return false;
                    }
                }
                
                return true;
            }
            catch (Exception exception) {
                return false;
            }
        } else {
            if (sourceKeyName.equals(targetKeyName))
                return true;
            else
                return false;
        }
    }

    /**
     * Appends one Respond element holding requestContent directly under the document node.
     */
    public static void addRespondString(
        Document document,
        String requestContent) {
        Element eltRespond = addXKMSElement(document, "Respond");
        eltRespond.appendChild(document.createTextNode(requestContent));
    }

    /**
     * Adds one Respond element per string, in array order; an empty array adds none, and the array
     * must not be null.
     */
    public static void addRespondStrings(Node node, String as[]) {
        for (int i = 0; i < as.length; i++) {
            Element eltRespond = addXKMSElement(node, "Respond");
            eltRespond.appendChild(
                node.getOwnerDocument().createTextNode(as[i]));
        }

    }

    /**
     * Each element is created in the xkms-2001-10-31 namespace with the xkms prefix and attached
     * under node through DOMOps.
     */
    public static Element addXKMSElement(
        Node node,
        String elementName) {
        return (
            ops.appendElementByExpandedName(
                node,
                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                "xkms",
                elementName));
    }

    /**
     * A null document gives a failed response; a first-child Result of NoMatch gives a successful
     * response without a key; Success requires Status and a KeyInfo whose KeyName and KeyValue
     * agree with the request, then recovers the private key; any other Result gives a failed
     * response. Result values are compared ignoring case.
     */
    public XKeySecResponse parseResults(
        XKeySecRequest request,
        Document docResponse)
        throws 
            XKeySecMalformedResponseException,
            XKeySecIllegalArgException,
            XKeySecServiceFailureException,
            XKeySecSigVerificationException, 
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidKeySpecException,            
            java.lang.Exception {
        // The TransactionID check runs first, so a reply to another request is rejected even if it
        // reports NoMatch.
        verifyTransactionID(docResponse, requestUUID);

        String strError = "Malformed response: ";
        // The shared secret read here is what later unlocks the EncryptedKey.
        String strSecret = authinfo.getSharedSecret();

        boolean isResponseDocAvailable = true;

        Element focusElement = null;
        String focusElementValue = null;

        if (docResponse == null) {
            isResponseDocAvailable = false;
        } else {
            Element recoverResultElement = docResponse.getDocumentElement();

            // Result must be the first child element of the root, not merely present somewhere in
            // the document.
            focusElement = ops.firstChildElement(recoverResultElement);
            if (focusElement == null || !"Result".equals(ops.getLocalName(focusElement)))
                throw new XKeySecMalformedResponseException(
                    strError + "No Result element from registration server",
                    docResponse);

            focusElementValue = ops.stringValueOfNode(focusElement);
            if ("NoMatch".equalsIgnoreCase(focusElementValue)) {
                return new XKeySecRecoverResponse(
                        request,
                        true,
                        docResponse,
                        null,
                        null);
            }
        }

        if (isResponseDocAvailable
            && "Success".equalsIgnoreCase(focusElementValue)) {
            // A Status element must exist; without one the reply is malformed.
            focusElement =
                ops.locateElement(
                    docResponse,
                    "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                    "Status");

            if (focusElement != null) {
                focusElementValue = ops.stringValueOfNode(focusElement);

                String strKeyName = null;
                PrivateKey privatekey = null;
                XKeyInfo xkeyinfo = null;

                focusElement =
                    ops.locateElement(
                        docResponse,
                        "http://www.w3.org/2000/09/xmldsig#",
                        "KeyInfo");
                // A missing xmldsig KeyInfo makes the reply malformed.
                if (focusElement == null) {
                    throw new XKeySecMalformedResponseException(
                        strError + "not exactly one KeyInfo element",
                        docResponse);
                }
                try {
                    xkeyinfo = new XKeyInfo(focusElement);

                    strKeyName = xkeyinfo.getKeyName();
                    XKeyValue xkeyvalue = xkeyinfo.getKeyValue();

                    if (strKeyName == null || xkeyvalue == null)
                        throw new XKeySecMalformedResponseException(
                            strError + "missing KeyName or KeyValue element",
                            docResponse);

                    PublicKey publickey = xkeyvalue.getAsPublicKey();

                    // Names are compared with compareKeyNames outside full mode, so the returned
                    // name must equal the requested one exactly.
                    if (this.requestKeyName != null) {
                        if (!compareKeyNames(this.requestKeyName, strKeyName, false)) {
                            throw new XKeySecMalformedResponseException(
                                "request key name ("
                                    + this.requestKeyName
                                    + ") response key name ("
                                    + strKeyName
                                    + ')',
                                docResponse);
                        }
                    }

                    // The key check is skipped when either side has no key; when both exist, their
                    // encoded bytes must match.
                    if (this.requestKeyValue != null) {
                        if (publickey != null) {
                            if (!Arrays.equals(
                                requestKeyValue.getEncoded(),
                                publickey.getEncoded())) {
                                throw new XKeySecMalformedResponseException(
                                    "request key value ("
                                        + requestKeyValue
                                        + ") response key value ("
                                        + publickey
                                        + ')',
                                    docResponse);
                            }
                        }
                    }

                } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
                    // Key-parsing failures are reported as illegal arguments rather than as
                    // malformed responses.
                    throw new XKeySecIllegalArgException(nosuchalgorithmexception);
                } catch (InvalidKeySpecException invalidkeyspecexception) {
                    throw new XKeySecIllegalArgException(invalidkeyspecexception);
                }

                // A Private element must exist, and the EncryptedKey is read from the whole
                // response, given the shared secret and decrypted; any failure here, including a
                // missing Private element, is rethrown as XKeySecMalformedResponseException
                // wrapping the cause.
                if (this.returnPrivateKey) {
                    try {
                        Element eltPrivate =
                            ops.locateElement(
                                docResponse,
                                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                "Private");
                        if (eltPrivate == null)
                            throw new java.lang.Exception("No Private Element Found");
                        EncryptedKey encryptedkey =
                            EncryptedKey.getInstanceFromDOM(docResponse);
                        if (encryptedkey == null)
                            throw new XKeySecMalformedResponseException(
                                strError
                                    + "not exactly one EncryptedKey element",
                                docResponse);
                        encryptedkey.setAuth(strSecret);
                        encryptedkey.decrypt();
                        privatekey = encryptedkey.getPrivateKey();
                    } catch (Exception exception) {
                        throw new XKeySecMalformedResponseException(
                            exception,
                            docResponse);
                    }
                }

                // isResponseDocAvailable is true on this path, so the response is marked
                // successful and carries both the private key and the returned KeyInfo.
                return new XKeySecRecoverResponse(
                        request,
                        isResponseDocAvailable,
                        docResponse,
                        privatekey,
                        xkeyinfo);
            } else {
                throw new XKeySecMalformedResponseException(
                    strError + "No Status element from registration server",
                    docResponse);
            }

        } else {
            // Reached for a null document or for any Result value other than Success or NoMatch.
            return new XKeySecRecoverResponse(
                    request,
                    false,
                    docResponse,
                    null,
                    null);
        }
    }
    
    /**
     * The response must contain an XKMS TransactionID whose text equals sourceTransID exactly; a
     * missing or different ID raises XKeySecMalformedResponseException.
     */
    public static void verifyTransactionID(
        Document document,
        String sourceTransID)
        throws XKeySecMalformedResponseException {
        Element elementTransID =
            ops.locateElement(
                document,
                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                "TransactionID");

        if (elementTransID != null) {
            String targetTransID = ops.stringValueOfNode(elementTransID);
            if (!targetTransID.equals(sourceTransID)) {
                throw new XKeySecMalformedResponseException(
                    "TransactionID of request ("
                        + sourceTransID
                        + ") does not match response ("
                        + targetTransID
                        + ')',
                    document);
            }
        } else {
            throw new XKeySecMalformedResponseException(
                "Response Message Hasn'tTransactionID",
                document);
        }
    }

    public Document getXML() {
        return docRequest;
    }

    /**
     * Turns a reply into a response by running parseResults with this object as the request.
     */
    public XKeySecResponse makeResponse(Document document)
        throws
            XKeySecMalformedResponseException,
            XKeySecIllegalArgException,
            XKeySecServiceFailureException,
            XKeySecSigVerificationException,
            XKeySecException,
            NoSuchAlgorithmException,
            InvalidKeyException,
            InvalidKeySpecException,
            java.lang.Exception {
        return parseResults(this, document);
    }

    public XKeySecRecoverResponse sendRequest(XKeySecTransport xtransport)
        throws
            IOException,
            XKeySecMalformedResponseException,
            XKeySecIllegalArgException,
            XKeySecServiceFailureException,
            XKeySecSigVerificationException,
            XKeySecException,
            XmlMessageException,    
            java.lang.Exception {
        // The cast requires the transport to return an XKeySecRecoverResponse; anything else fails
        // with ClassCastException.
        return (XKeySecRecoverResponse)xtransport.sendRequest(this);
    }
    
}
