package org.beltavex.xkeysec.exception;

import org.w3c.dom.Document;

/**
 * The response from the service is not the one the request expects.
 */
public class XKeySecMalformedResponseException extends XKeySecException {
    public XKeySecMalformedResponseException(String msg, Document doc) {
        super(msg, doc);
    }

    public XKeySecMalformedResponseException(Exception e, Document doc) {
        super(e.toString(), doc);
        initCause(e);
    }
}
