package org.beltavex.xkeysec.service.message;

import org.w3c.dom.Document;

/**
 * Locate request; all parsing is inherited from XKeySecServiceRequest.
 */
public class XKeySecServiceLocate extends XKeySecServiceRequest {
	public XKeySecServiceLocate(Document doc) {
		super(doc);
	}
}
