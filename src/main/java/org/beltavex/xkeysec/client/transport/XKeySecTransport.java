/*
 * Contract for sending XKeySec messages: call trades a raw request Document for a response
 * Document, and sendRequest runs that exchange between request and response message objects.
 */
package org.beltavex.xkeysec.client.transport;

import java.io.IOException;

import org.beltavex.xkeysec.client.message.XKeySecRequest;
import org.beltavex.xkeysec.client.message.XKeySecResponse;
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.w3c.dom.Document;

/**
 * Transport interface for XKeySec message
 */
public interface XKeySecTransport {
	public Document call(Document doc) throws IOException, XmlMessageException, Exception;
	public XKeySecResponse sendRequest(XKeySecRequest xRequest) throws IOException, XmlMessageException, Exception;
}
