/*
 * Reads the authentication parts of a request: the pass phrase, the pass-phrase auth, and the
 * signature elements nested under AuthUserInfo and AuthServerInfo. The base constructor runs first
 * and parses the transaction ID, key name, key info and requested parts; internalRegister then
 * fills these fields from the same document.
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceRevoke extends XKeySecServiceRequest implements DigSigDefinitions,XKMSDefinitions 	
{
	String strPassPhrase = null;
	String strPassPhraseAuth = null;
	/**
	 * Each signature field stays null when its container or the signature itself is absent, so a
	 * null field means that form of authentication was not supplied.
	 */
	org.w3c.dom.Element eltAuthUser_Pop_Sig = null;
	Element eltAuthUser_KeyAuth_Sig = null;
	Element eltAuthServer_KeyAuth_Sig = null;
	
	public XKeySecServiceRevoke(Document doc)
	{
		super(doc);
		internalRegister();
	}
	private void internalRegister()
	{
		strPassPhrase = XKeySecOps.getElemntValue(docRequest,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","PassPhrase");
		strPassPhraseAuth =  XKeySecOps.getElemntValue(docRequest,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","PassPhraseAuth");
		org.w3c.dom.Element eltFocus = XKeySecOps.ops.locateElement(docRequest,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","AuthUserInfo");
		if (eltFocus!=null)
		{		
			org.w3c.dom.Element eltPop =  XKeySecOps.ops.locateElement(eltFocus,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","ProofOfPossession");
			eltAuthUser_Pop_Sig = eltPop==null?null:XKeySecOps.ops.locateElement(eltPop,"http://www.w3.org/2000/09/xmldsig#","Signature");
			org.w3c.dom.Element eltKeyAuth =  XKeySecOps.ops.locateElement(eltFocus,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyBindingAuth");
			eltAuthUser_KeyAuth_Sig = eltKeyAuth==null?null:XKeySecOps.ops.locateElement(eltKeyAuth,"http://www.w3.org/2000/09/xmldsig#","Signature");
		}
		// eltFocus is reused for the server block; user and server signatures are looked up
		// independently, so a request may carry both.
		eltFocus = XKeySecOps.ops.locateElement(docRequest,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","AuthServerInfo");
		if (eltFocus!=null)
		{
			org.w3c.dom.Element eltKeyAuth =  XKeySecOps.ops.locateElement(eltFocus,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyBindingAuth");
			eltAuthServer_KeyAuth_Sig = eltKeyAuth==null?null:XKeySecOps.ops.locateElement(eltKeyAuth,"http://www.w3.org/2000/09/xmldsig#","Signature");
		}	
	}

	public String getPassPhrase()
	{
		return strPassPhrase;
	}

	/**
	 * Reads the request on every call; a missing or empty KeyUsage element gives Encryption, and
	 * otherwise its text is returned unchanged.
	 */
	public String getKeyUsage()
	{
		org.w3c.dom.Element eltKeyUsage = XKeySecOps.ops.locateElement(docRequest,"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyUsage");
		if (eltKeyUsage == null) return "Encryption";
		String strKeyUsage = XKeySecOps.ops.stringValueOfNode(eltKeyUsage);
		
		if (strKeyUsage == null || "".equals(strKeyUsage)) return "Encryption";
		
		return strKeyUsage;
	}
	
}
