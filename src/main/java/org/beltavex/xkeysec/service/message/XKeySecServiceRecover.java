/*
 * Parses a recover request as soon as it is constructed. It reads the PassPhrase and
 * PassPhraseAuth text and the Signature elements found under the ProofOfPossession and
 * KeyBindingAuth of AuthUserInfo and under the KeyBindingAuth of AuthServerInfo. Any element that
 * is absent leaves its field null. Key usage is read on demand and falls back to "Encryption".
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceRecover extends XKeySecServiceRequest implements
		DigSigDefinitions, XKMSDefinitions {
	String strPassPhrase;

	String strPassPhraseAuth;

	Element eltAuthUser_Pop_Sig;

	Element eltAuthUser_KeyAuth_Sig;

	Element eltAuthServer_KeyAuth_Sig;

	public XKeySecServiceRecover(Document doc) {

		super(doc);
		// Runs after super(doc) has taken the document, because parsing reads docRequest.
		internalRegister();
	}

	private void internalRegister() {

		// getElemntValue returns null for an absent element, so either pass phrase field may be
		// null.
		strPassPhrase = XKeySecOps.getElemntValue(docRequest, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
				"PassPhrase");
		strPassPhraseAuth = XKeySecOps.getElemntValue(docRequest, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
				"PassPhraseAuth");

		Element eltFocus = XKeySecOps.ops.locateElement(docRequest, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
				"AuthUserInfo");
		// When AuthUserInfo is missing, both user signature fields stay null. A missing
		// sub-element nulls only its own field.
		if (eltFocus != null) {
			Element eltPop = XKeySecOps.ops.locateElement(eltFocus, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
					"ProofOfPossession");
			eltAuthUser_Pop_Sig = (eltPop == null) ? null : XKeySecOps.ops
					.locateElement(eltPop, "http://www.w3.org/2000/09/xmldsig#", "Signature");
			Element eltKeyAuth = XKeySecOps.ops.locateElement(eltFocus,
					"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "KeyBindingAuth");
			eltAuthUser_KeyAuth_Sig = (eltKeyAuth == null) ? null
					: XKeySecOps.ops.locateElement(eltKeyAuth, "http://www.w3.org/2000/09/xmldsig#",
							"Signature");
		}

		eltFocus = XKeySecOps.ops.locateElement(docRequest, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
				"AuthServerInfo");
		if (eltFocus != null) {
			Element eltKeyAuth = XKeySecOps.ops.locateElement(eltFocus,
					"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "KeyBindingAuth");
			eltAuthServer_KeyAuth_Sig = (eltKeyAuth == null) ? null
					: XKeySecOps.ops.locateElement(eltKeyAuth, "http://www.w3.org/2000/09/xmldsig#",
							"Signature");
		}
	}

	public String getPassPhrase() {
		return strPassPhrase;
	}

	public String getKeyUsage() {
		// The document is searched on each call; a missing or empty KeyUsage gives "Encryption",
		// and any other text, e.g. "Signature", is returned as-is.
		Element eltKeyUsage = XKeySecOps.ops.locateElement(docRequest,
				"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "KeyUsage");
		if (eltKeyUsage == null)
			return "Encryption";
		String strKeyUsage = XKeySecOps.ops.stringValueOfNode(eltKeyUsage);
		if (strKeyUsage == null || "".equals(strKeyUsage))
			return "Encryption";
		return strKeyUsage;
	}
}
