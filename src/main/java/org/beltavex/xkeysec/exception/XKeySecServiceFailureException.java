package org.beltavex.xkeysec.exception;

import org.w3c.dom.Document;

/**
 * The service could not do the request (Result Failure, or no valid answer).
 */
public class XKeySecServiceFailureException extends XKeySecException {
    public XKeySecServiceFailureException(Document doc) {
        super("Service failure", doc);
    }
}
