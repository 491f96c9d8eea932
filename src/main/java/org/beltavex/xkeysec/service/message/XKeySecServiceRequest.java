/*
 * Parses the fields common to XKMS requests from the document's root element once, at
 * construction, and keeps them for the getters; subclasses read docRequest directly for their own
 * elements.
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.entity.XRetrievalMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceRequest implements DigSigDefinitions,XKMSDefinitions
{
	Document docRequest = null;
	Element eltRoot;
	String strTID = null;
	XKMSKeyName xKeyName = null;
	XRetrievalMethod xRMethod = null;
	XKeyInfo xKeyInfo = null;
	
	/**
	 * Response parts the client asked for, such as ValidityInterval or KeyUsage, which the
	 * response builders loop over.
	 */
	String [] astrRespond = null;
	
	public XKeySecServiceRequest(Document doc)
	{
		docRequest = doc;
		eltRoot = doc.getDocumentElement();
		strTID = XKeySecOps.getTID(eltRoot);
		xKeyName = XKeySecOps.getXKMSKeyName(eltRoot);
		xKeyInfo =  XKeySecOps.getKeyInfo(eltRoot);
		astrRespond =XKeySecOps.getResponds(eltRoot);
	}

	
	public Document getXML()
	{
		return docRequest;
	}

	public String getTID()
	{
		return strTID;
	}

	public XKMSKeyName getXKeyName()
	{
		return xKeyName;
	}

	public XKeyInfo getXKeyInfo()
	{
		return xKeyInfo;
	}
	public String[] getResponds()
	{
		return astrRespond;
	}
	
}
