package org.beltavex.xkeysec.exception;

/**
 * The key resource (keystore or table) could not be read or written.
 */
public class XKeySecKeyResourceErrorException extends XKeySecException {
    public XKeySecKeyResourceErrorException(String msg) {
        super(msg);
    }
}
