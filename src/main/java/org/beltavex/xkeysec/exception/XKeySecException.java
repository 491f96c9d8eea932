package org.beltavex.xkeysec.exception;

import org.w3c.dom.Document;

/**
 * Base of the XKeySec exceptions; may carry the message document it is about.
 */
public class XKeySecException extends Exception {
    Document doc = null;

    public XKeySecException(String msg) {
        super(msg);
    }

    public XKeySecException(String msg, Document vdoc) {
        super(msg);
        doc = vdoc;
    }
}
