package org.beltavex.xkeysec.exception;

/**
 * The XML message cannot be sent as asked.
 */
public class XmlMessageException extends Exception {
    public XmlMessageException(String msg) {
        super(msg);
    }
}
