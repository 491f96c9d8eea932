package org.beltavex.xkeysec.exception;

import org.w3c.dom.Document;

/**
 * The signature of the response does not verify against the service certificate.
 */
public class XKeySecSigVerificationException extends XKeySecException {
    public XKeySecSigVerificationException(Document doc) {
        super("SignatureVerification Fail", doc);
    }
}
