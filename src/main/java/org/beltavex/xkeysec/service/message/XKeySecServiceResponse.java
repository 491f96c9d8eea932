/*
 * Holds state shared by response builders: the document a subclass fills in, the key resource it
 * reads and writes, and one DOMOps instance shared by every response.
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;

public abstract class XKeySecServiceResponse implements
		DigSigDefinitions, XKMSDefinitions
{
	Document docResponse = null;
	Document CARequest = null;
	String strResultCode = null;
	static DOMOps ops = DOMOps.getInstance();
	KeyResource keyresource = null;
	public Document getXML()
	{
		return docResponse;
	}
}
