package org.beltavex.xkeysec.exception;

/**
 * No key item matches the request (answered NoMatch).
 */
public class XKeySecKeyResouceNotFoundException extends XKeySecException {
    public XKeySecKeyResouceNotFoundException(String msg) {
        super(msg);
    }
}
