package org.beltavex.xkeysec.exception;

/**
 * An argument (key, algorithm, element) that XKeySec cannot handle.
 */
public class XKeySecIllegalArgException extends XKeySecException {
    public XKeySecIllegalArgException(String msg) {
        super(msg);
    }

    public XKeySecIllegalArgException(Exception e) {
        super(e.toString());
        initCause(e);
    }
}
