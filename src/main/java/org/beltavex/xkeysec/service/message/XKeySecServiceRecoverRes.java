/*
 * Builds the signed XKMS RecoverResult document that answers a recover request against a key
 * store. The constructor stores the parsed request and the KeyResource, then runs internalRegGen,
 * so getXML returns a finished document. internalRegGen checks the request in a fixed order: a key
 * name or public key, a stored record for that name, a KeyBindingAuth signature verified with key
 * bytes derived from the stored recover secret, and a passphrase matching one derived from the
 * same secret. It sets Result for every outcome and then signs the document.
 */
package org.beltavex.xkeysec.service.message;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.beltavex.xkeysec.entity.EncryptedKey;
import org.beltavex.xkeysec.entity.X509Data;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceRecoverRes extends XKeySecServiceResponse {
	private XKeySecServiceRecover xRecGen = null;
	private XKeyInfo xKeyInfo = null;
	/**
	 * Supplies the ValidityInterval dates; it comes from the KeyInfo's first X509Data or is looked
	 * up by key name.
	 */
	private X509Certificate x509Cert;

	public XKeySecServiceRecoverRes(XKeySecServiceRecover vRecGen, KeyResource kr) throws Exception {
		super();
		xRecGen = vRecGen;
		keyresource = kr;
		internalRegGen();
	}

	public Document getXML() {
		return docResponse;
	}

	private void internalRegGen() {
		System.out.println("Trust Service is generating Recover Response...");
		docResponse = DOMOps.createDocument();
		docResponse.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

		Element eltRecoverResult = XKeySecOps.addXKMSElement(docResponse, "RecoverResult");
		eltRecoverResult.setAttribute("Id", "ref_Signed");

		// Result is created before KeyBinding so it stays the first child; its text is set only
		// when processing ends.
		Element eltResult = XKeySecOps.addXKMSElement(eltRecoverResult, "Result");
		Element eltKeyBinding = XKeySecOps.addXKMSElement(eltRecoverResult, "KeyBinding");

		try {

			Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding, "TransactionID");
			ops.setTextValue(eltTID, xRecGen.getTID(), docResponse);
			String strKeyName = xRecGen.getXKeyName().getKeyName();
			PublicKey requestPublicKey = xRecGen.getXKeyInfo().getAsPublicKey();
			if ((strKeyName == null || "".equals(strKeyName)) && requestPublicKey == null) {
				throw new XKeySecServiceFailureException(xRecGen.getXML());
			}
			// 验证私钥是否存在
			if (keyresource.getItemValue("KeyName", "KeyName", strKeyName) == null) {
				throw new XKeySecKeyResouceNotFoundException("No such key !");
			}
			PrivateKey returnPrivateKey = null;
			String strRecoverSharedSecret = null;
			String strSharedSecret = null;

			if (xRecGen.eltAuthUser_KeyAuth_Sig == null) {
				throw new XKeySecServiceFailureException(xRecGen.getXML());
			}

			strRecoverSharedSecret = keyresource.getItemValue("RecoverSharedSecret", "KeyName", strKeyName);
			// The stored recover secret is turned into the key bytes that must verify the
			// request's KeyBindingAuth signature; a mismatch ends in Failure.
			byte abyteAuthKey[] = XKeySecOps.makeSharedKey(strRecoverSharedSecret, true);
			if (!XKeySecOps.verifyRequest(xRecGen.getXML(), xRecGen.eltAuthUser_KeyAuth_Sig, abyteAuthKey)) {
				throw new XKeySecServiceFailureException(xRecGen.getXML());
			}

			String strPassPhraseClient = xRecGen.getPassPhrase();
			if (strPassPhraseClient == null || "".equals(strPassPhraseClient.trim())) {
				throw new XKeySecServiceFailureException(xRecGen.getXML());
			}
			// The trimmed client passphrase must equal the one derived from the same secret; the
			// private key is loaded only on this branch.
			String strPassPhraseService = XKeySecOps.makePassPhrase(strRecoverSharedSecret, false);
			if (strPassPhraseClient.trim().equals(strPassPhraseService)) {
				returnPrivateKey = keyresource.getPrivateKey(strKeyName, null);
			} else {
				throw new XKeySecServiceFailureException(xRecGen.getXML());
			}
			String keyStatus = keyresource.getItemValue("Status", "KeyName", strKeyName);
			// A missing status, or any status other than Valid in any letter case, is reported as
			// NoMatch, like an unknown key name.
			if (keyStatus == null || !keyStatus.equalsIgnoreCase("Valid")) {
				throw new XKeySecKeyResouceNotFoundException("No such key !");
			}

			// The resource connection is closed and reopened before the later lookups in
			// makeKeyInfo, getX509Cert and the KeyUsage query.
			keyresource.closecon();
			keyresource.initialize();

			Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding, "Status");
			eltStatus.appendChild(docResponse.createTextNode(keyStatus));

			if (xKeyInfo == null) {
				xKeyInfo = new XKeySecOps().makeKeyInfo(xRecGen, docResponse, keyresource);
			}
			Element eltKeyInfo = xKeyInfo.getElement();
			eltKeyBinding.appendChild(eltKeyInfo);

			// If the KeyInfo has no dsig X509Data, the certificate comes from the store by key
			// name; otherwise the first X509Data supplies it, and an empty enumeration leaves
			// x509Cert null.
			if (ops.locateElement(eltKeyInfo, "http://www.w3.org/2000/09/xmldsig#", "X509Data") == null) {
				x509Cert = keyresource.getX509Cert(xKeyInfo.getKeyName());
			} else {
				Enumeration enumX509 = xKeyInfo.enumX509Datas();
				if (enumX509.hasMoreElements()) {
					x509Cert = ((X509Data) enumX509.nextElement()).getCertificate();
				}

			}
			String respond[] = xRecGen.getResponds();
			Element eltValInterval = null;
			Element eltKeyUsage = null;
			// Both optional elements are only built in the loop and appended after it, so
			// KeyBinding holds ValidityInterval before KeyUsage: a respond list of {KeyUsage,
			// ValidityInterval} still yields ValidityInterval first, and a repeated entry just
			// rebuilds the element.
			for (int i = 0; i < respond.length; i++) {
				if ("ValidityInterval".equals(respond[i])) {
					eltValInterval = ops.createElementByExpandedName(docResponse, "xkms",
							"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "ValidityInterval");
					Element eltNotBefore = XKeySecOps.addXKMSElement(eltValInterval, "NotBefore");
					String strNotBefore = ops.formatISODate(x509Cert.getNotBefore());
					eltNotBefore.appendChild(docResponse.createTextNode(strNotBefore));
					Element eltNotAfter = XKeySecOps.addXKMSElement(eltValInterval, "NotAfter");
					String strNotAfter = ops.formatISODate(x509Cert.getNotAfter());
					eltNotAfter.appendChild(docResponse.createTextNode(strNotAfter));
				} else if ("KeyUsage".equals(respond[i])) {
					eltKeyUsage = ops.createElementByExpandedName(docResponse, "xkms",
							"http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "KeyUsage");
					String strKeyUsage = keyresource.getItemValue("KeyUsage", "KeyName", xKeyInfo.getKeyName());
					eltKeyUsage.appendChild(docResponse.createTextNode(strKeyUsage));
				}
			}
			if (eltValInterval != null) {
				eltKeyBinding.appendChild(eltValInterval);
			}
			if (eltKeyUsage != null) {
				eltKeyBinding.appendChild(eltKeyUsage);
			}
			if (returnPrivateKey != null) {
				EncryptedKey ek = new EncryptedKey(returnPrivateKey);

				// The private key is encrypted under the stored recover secret and placed in a
				// Private element after KeyBinding.
				String strAuth = strRecoverSharedSecret;
				ek.setAuth(strAuth);
				Element eltPrivate = XKeySecOps.addXKMSElement(eltRecoverResult, "Private");
				ek.encrypt(eltPrivate, docResponse);
			}
			ops.setTextValue(eltResult, "Success", docResponse);
			ops.dealNS(eltRecoverResult);
		} catch (XKeySecKeyResouceNotFoundException e) {
			ops.setTextValue(eltResult, "NoMatch", docResponse);
		} catch (Exception e) {
			e.printStackTrace();
			ops.setTextValue(eltResult, "Failure", docResponse);
		}
		// set signature
		try {
			// Signing runs for every outcome, so NoMatch and Failure responses are signed too; a
			// signing error makes the constructor throw IllegalStateException.
			new XKeySecOps().signResponse(docResponse, keyresource);
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalStateException("Recover response could not be signed", e);
		}
	}
}
