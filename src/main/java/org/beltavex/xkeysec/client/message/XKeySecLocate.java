/*
 * Builds an XKMS Locate request as a DOM document and checks the server's LocateResult against it.
 * A request can query by retrieval method, by key name or by RSA/DSA public key. The name and key
 * forms go through internallocate, which also adds a fresh TransactionID and remembers the queried
 * name and key. A transport sends the request via sendRequest, and makeResponse hands the reply to
 * processLocateResult. That method verifies the TransactionID, the Result code and the Answer's
 * KeyInfo elements, and for a key query it checks that the returned key matches the requested one.
 */
package org.beltavex.xkeysec.client.message;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import org.beltavex.xkeysec.client.transport.XKeySecTransport;
import org.beltavex.xkeysec.entity.XDSAKeyValue;
import org.beltavex.xkeysec.entity.XKMSRetrievalMethod;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.entity.XKeyValue;
import org.beltavex.xkeysec.entity.XRSAKeyValue;
import org.beltavex.xkeysec.entity.XRetrievalMethod;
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

public class XKeySecLocate extends XKeySecRequest {
    /**
     * Request document returned by getXML; whichever constructor ran fills it.
     */
    public Document docRequest;
    /**
     * Respond strings passed in by the caller; each becomes one Respond element in the request.
     */
    public String[] astrResponds;

    /**
     * Recorded by internallocate; processLocateResult does not compare it against the response.
     */
    private String strRequestKeyName;
    /**
     * Set only through the public-key constructor; when non-null, processLocateResult requires the
     * answered key to have the same encoded bytes.
     */
    private PublicKey requestKeyValue;

    private DOMOps ops = DOMOps.getInstance();
    /**
     * TransactionID of this request, compared with the response's by verifyTransactionID; only
     * internallocate sets it, and the retrieval-method constructor adds no TransactionID element
     * and leaves it null.
     */
    private String strRequestUUID;

    /**
     * Builds a Locate whose Query holds a KeyInfo carrying only a RetrievalMethod made from the
     * given method's URI and type, followed by one Respond element per string in vResponds.
     */
    public XKeySecLocate(XKMSRetrievalMethod xkmsretrievalmethod, String[] vResponds) {
        docRequest = DOMOps.createDocument();
        astrResponds = vResponds;

        docRequest.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

        Element eltLocate = XKeySecRegister.addXKMSElement(docRequest, "Locate");

        Element eltQuery = XKeySecRegister.addXKMSElement(eltLocate, "Query");
        XKeyInfo xkeyinfo = new XKeyInfo(docRequest);
        XRetrievalMethod xretrievalmethod = new XRetrievalMethod(docRequest,
            xkmsretrievalmethod.getURI(), xkmsretrievalmethod.getType());
        xkeyinfo.setRetrievalMethod(xretrievalmethod);
        eltQuery.appendChild(xkeyinfo.getElement());

        XKeySecRegister.addRespondStrings(eltLocate, vResponds);
    }

    /**
     * Queries by key name; the key-value part of the query is left empty.
     */
    public XKeySecLocate(String vkeyname, String[] vresponse)
        throws XKeySecException, XKeySecIllegalArgException {
        docRequest = internallocate(vkeyname, null, vresponse);
    }

    /**
     * Queries by public key; only RSA and DSA keys are accepted, otherwise
     * XKeySecIllegalArgException is thrown.
     */
    public XKeySecLocate(PublicKey vpublickey, String[] vrespond)
        throws XKeySecException, XKeySecIllegalArgException {
        docRequest = internallocate(null, vpublickey, vrespond);
    }

    /**
     * Assembles Locate with TransactionID, then Query holding KeyInfo, then Respond elements, and
     * stores the name, key and new UUID in fields that are used when the reply is checked; either
     * argument may be null, and both go into the same KeyInfo when both are given.
     */
    private Document internallocate(
        String vkeyname,
        PublicKey vpublickey,
        String[] vrespond)
        throws XKeySecIllegalArgException {
        System.out.println("The Client is generating Locate Request...");

        Document doc = DOMOps.createDocument();
        this.astrResponds = vrespond;
        strRequestKeyName = vkeyname;
        requestKeyValue = vpublickey;

        doc.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

        Element eltLocate = XKeySecRegister.addXKMSElement(doc, "Locate");

        // TransactionID is created before Query so it comes first in element order.
        Element eltTID = XKeySecRegister.addXKMSElement(eltLocate, "TransactionID");
        Element eltQuery = XKeySecRegister.addXKMSElement(eltLocate, "Query");

        strRequestUUID = UUID.generate().toString();
        eltTID.appendChild(doc.createTextNode(strRequestUUID));

        XKeyInfo xkeyinfo = new XKeyInfo(doc);
        if (vpublickey != null) {
            String strKeyAlg = vpublickey.getAlgorithm();
            // The algorithm name picks the KeyValue form, with RSA cast to RSAKey and DSA to
            // DSAKey, so a key reporting any other algorithm, e.g. EC, is rejected before a cast
            // could fail.
            if (!strKeyAlg.equals("RSA") && !strKeyAlg.equals("DSA")) {
                throw new XKeySecIllegalArgException(
                    "Cannot handle keys of '" + vpublickey.getAlgorithm() + "' algorithm");
            }
            XKeyValue xkeyvalue = null;
            if (strKeyAlg.equals("RSA"))
                xkeyvalue = new XRSAKeyValue(doc, (RSAKey)vpublickey);
            else
                xkeyvalue = new XDSAKeyValue(doc, (DSAKey)vpublickey);
            xkeyinfo.setKeyValue(xkeyvalue);
        }
        if (vkeyname != null)
            xkeyinfo.setKeyName(vkeyname);
        eltQuery.appendChild(xkeyinfo.getElement());

        XKeySecRegister.addRespondStrings(eltLocate, vrespond);
        return doc;
    }

    public XKeySecLocateResponse sendRequest(XKeySecTransport xtransport)
        throws
            IOException,
            XKeySecMalformedResponseException,
            Exception,
            XKeySecServiceFailureException,
            XKeySecIllegalArgException,
            XKeySecSigVerificationException,
            XKeySecException,
            XmlMessageException {
        // The cast requires the transport to return an XKeySecLocateResponse; any other response
        // type raises ClassCastException.
        return (XKeySecLocateResponse)xtransport.sendRequest(this);
    }

    public XKeySecResponse makeResponse(Document doc)
        throws
            XKeySecMalformedResponseException,
            XKeySecServiceFailureException,
            XKeySecIllegalArgException,
            XKeySecSigVerificationException,
            XKeySecException,
            java.lang.Exception {
        return processLocateResult(this, doc);
    }

    public Document getXML() {
        return docRequest;
    }

    /**
     * Locate requests declare that they need no secure transport.
     */
    public boolean isSecureTransportRequired() {
        return false;
    }

    /**
     * Validates the reply in order: non-null document, matching TransactionID, LocateResult root,
     * a Result of Success or NoMatch, and for Success an Answer whose element children are all
     * KeyInfo; xlocate becomes the response's request.
     */
    private XKeySecResponse processLocateResult(
        XKeySecLocate xlocate,
        Document doc)
        throws
            XKeySecMalformedResponseException,
            XKeySecServiceFailureException,
            XKeySecIllegalArgException,
            XKeySecSigVerificationException,
            java.lang.Exception {
        // A missing reply is reported as a service failure rather than as a malformed response.
        if (doc == null)
            throw new XKeySecServiceFailureException(doc);
        XKeySecRegister.verifyTransactionID(doc, strRequestUUID);

        XKeySecLocateResponse xLocateResponse;
        // Never changed here, so every response built below is marked successful; failures leave
        // by exceptions instead.
        boolean blnSuccess = true;
        String strError = "Malformed response from server: ";

        Element eltLocateResult = doc.getDocumentElement();
        if (!ops.getLocalName(eltLocateResult).equals("LocateResult"))
            throw new XKeySecMalformedResponseException(
                strError + "no LocateResult",
                doc);
        Element eltResult =
            ops.locateElement(
                eltLocateResult,
                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                "Result");
        if (eltResult == null)
            throw new XKeySecMalformedResponseException(
                strError + "no Result tag",
                doc);
        // Any Result other than the exact, case-sensitive strings Success or NoMatch is a service
        // failure.
        if (!ops.stringValueOfNode(eltResult).equals("Success")
            && !ops.stringValueOfNode(eltResult).equals("NoMatch"))
            throw new XKeySecServiceFailureException(doc);
        xLocateResponse = new XKeySecLocateResponse(xlocate, blnSuccess, doc);
        // NoMatch is a valid outcome, so the response is returned with no KeyInfo attached.
        if (ops.stringValueOfNode(eltResult).equals("NoMatch"))
            return xLocateResponse;
        Element eltAnswer =
            ops.locateElement(
                eltLocateResult,
                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                "Answer");
        if (eltAnswer == null)
            throw new XKeySecMalformedResponseException(
                strError + "no Answer tag",
                doc);
        // Walks element children only, and each must be KeyInfo; appendKeyInfo overwrites the held
        // KeyInfo, so with several answers only the last one is kept.
        for (Element eltAnswerChild = ops.firstChildElement(eltAnswer);
            eltAnswerChild != null;
            eltAnswerChild = ops.nextSiblingElement(eltAnswerChild)) {
            if (!"KeyInfo".equals(ops.getLocalName(eltAnswerChild)))
                throw new XKeySecMalformedResponseException(
                    "Unknown response " + eltAnswerChild.getNodeName() + " returned.",
                    doc);
            XKeyInfo xkeyinfo = new XKeyInfo(eltAnswerChild);
            xLocateResponse.appendKeyInfo(xkeyinfo);
        }
        XKeyInfo xkmskeyinfo = xLocateResponse.getKeyInfo();

        // Only for a key query: the answered key must exist and its encoded bytes must equal the
        // requested key's, otherwise the reply is rejected as malformed.
        if (requestKeyValue != null
            && (xkmskeyinfo.getAsPublicKey() == null
                || !Arrays.equals(
                    requestKeyValue.getEncoded(),
                    xkmskeyinfo.getAsPublicKey().getEncoded()))) {
            throw new XKeySecMalformedResponseException(
                "request key value ("
                    + requestKeyValue
                    + ") response key value ("
                    + xkmskeyinfo.getAsPublicKey()
                    + ')',
                doc);
        } else {
            return xLocateResponse;
        }
    }

    
}
