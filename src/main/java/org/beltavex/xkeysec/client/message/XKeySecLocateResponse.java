/*
 * Holds the reply to a Locate request, passing the document and the request's CertFile to the
 * XKeySecResponse base and keeping the request. Construction fails with
 * XKeySecServiceFailureException when isSuccess is false, and the located KeyInfo is attached
 * afterwards through appendKeyInfo.
 */
package org.beltavex.xkeysec.client.message;

import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;

public final class XKeySecLocateResponse extends XKeySecResponse {
    boolean blnSuccess;
    XKeySecRequest request;
    
    public XKeySecLocateResponse(
        XKeySecRequest xrequest,
        boolean isSuccess,
        Document doc)
        throws 
            XKeySecMalformedResponseException,
            XKeySecServiceFailureException,
            java.lang.Exception {
        super(doc,xrequest.CertFile);
        System.out.println("The Client is composing Locate Response...");
        request = xrequest;
        blnSuccess = isSuccess;
        if (!isSuccess)
            throw new XKeySecServiceFailureException(doc);
    }
    
    public Document getXML() {
        return docResponse;
    }
    
    /**
     * Replaces rather than adds: each call overwrites the KeyInfo held so far.
     */
    public void appendKeyInfo(XKeyInfo xkeyinfo) {
        this.xKeyInfo = xkeyinfo;
    }
    
}
