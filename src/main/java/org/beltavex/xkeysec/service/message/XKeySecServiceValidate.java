/*
 * Validate request message whose fields are all inherited; XKeySecServiceValRes reads them to
 * build its reply.
 */
package org.beltavex.xkeysec.service.message;

import org.w3c.dom.Document;

public class XKeySecServiceValidate extends XKeySecServiceRequest {

    public XKeySecServiceValidate(Document doc) {
		super(doc);
    }
	
}
