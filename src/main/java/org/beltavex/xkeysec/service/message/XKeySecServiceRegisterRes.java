/*
 * Builds the signed RegisterResult document that answers a key registration request, picking one
 * of two paths in the constructor from the request's pending flag. When the flag is false, the
 * request is authenticated with a key derived from the stored shared secret, and its transaction
 * ID, passphrase and usage are recorded in the key resource. The key is then marked Valid and the
 * response gets key info, the requested items and perhaps an encrypted private key, or, outside CA
 * work mode, it is marked Pending. When the flag is true, the stored transaction ID and status are
 * checked before the same Valid details are built. Both paths write NoMatch or Failure into Result
 * on error and then sign the document, which getXML returns.
 */
package org.beltavex.xkeysec.service.message;

import java.security.KeyPair;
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
import org.beltavex.xkeysec.service.TrustPolicy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceRegisterRes extends XKeySecServiceResponse {
    /**
     * The request being answered; both generators read its key name, transaction ID, signature
     * elements and Respond items from it.
     */
    private XKeySecServiceRegister xRegGen = null;

    /**
     * Filled by makeKeyInfo on the Valid branches; because of the null checks there, a value that
     * is already set is reused rather than rebuilt.
     */
    private XKeyInfo xKeyInfo;

    /**
     * Comes either from the key resource or from the first X509Data in the key info; it stays null
     * for Pending, Invalid, NoMatch and Failure outcomes, so getCert returns null then.
     */
    private X509Certificate x509Cert;

    /**
     * The whole response is built and signed inside the constructor, so getXML is ready once it
     * returns; a signing error escapes from here as IllegalStateException.
     */
    public XKeySecServiceRegisterRes(XKeySecServiceRegister vRegGen,
            KeyResource kr) throws Exception
    {
        xRegGen = vRegGen;
        this.keyresource = kr;
        // A false flag runs the first-registration path, which authenticates the request and
        // stores its values; a true flag runs internalRegGen, which works from the transaction ID
        // and status already stored for the key.
        if (this.xRegGen.getispending() == false)
        {
            internalPendRegGen();
        }
        else
        {
            internalRegGen();
        }
    }

    public Document getXML()
    {
        return docResponse;
    }

    public X509Certificate getCert()
    {
        return x509Cert;
    }

    /**
     * Returns the inherited CARequest field, which neither generator in this class assigns.
     */
    public Document getCARequest()
    {
        return CARequest;
    }

    /**
     * Authenticates a registration, stores its values under the key name, and fills the KeyBinding
     * according to the trust policy's work mode: in CA mode the key becomes Valid and full binding
     * details are returned, otherwise it is stored as Pending.
     */
    private void internalPendRegGen()
    {
        System.out.println("Trust Service is generating Register Response...");
        TrustPolicy tp = this.keyresource.getTrustPlicy();
        this.docResponse = DOMOps.createDocument();
        docResponse.createProcessingInstruction("xml",
                "version=\"1.0\" encoding=\"UTF-8\"");
        Element eltRegisterResult = XKeySecOps.addXKMSElement(docResponse,
                "RegisterResult");
        eltRegisterResult.setAttribute("Id", "ref_Signed");
        // Result and KeyBinding are created before the try block so that the catch blocks always
        // have a Result element to write the outcome into, even if the failure comes first.
        Element eltResult = XKeySecOps.addXKMSElement(eltRegisterResult,
                "Result");
        Element eltKeyBinding = XKeySecOps.addXKMSElement(eltRegisterResult,
                "KeyBinding");
        try
        {
            Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding,
                    "TransactionID");

            // The transaction ID is echoed before any check, so it also appears in NoMatch and
            // Failure responses.
            this.ops.setTextValue(eltTID, xRegGen.getTID(), docResponse);

            String strKeyName = xRegGen.getXKeyName().getKeyName();
            PublicKey requestPublicKey = xRegGen.getXKeyInfo()
                    .getAsPublicKey();
            // A request must name a key or carry a public key; if it has neither, it fails at once
            // with Failure.
            if ((strKeyName == null || "".equals(strKeyName))
                    && requestPublicKey == null)
            {
                throw new XKeySecServiceFailureException(xRegGen.getXML());
            }

            /** is the request key exist on the XKMS server */
            if (this.keyresource.getItemValue("KeyName", "KeyName", strKeyName) == null)
            {
                // An unknown key name is reported as NoMatch through its own catch clause below,
                // not as Failure.
                throw new XKeySecKeyResouceNotFoundException("No such key !");
            }
            String strRecoverSharedSecret = null;
            String strSharedSecret = null;
            java.security.PrivateKey returnPrivateKey = null;
            // Registration is keyed by name, so an empty name fails here even when a public key
            // was supplied.
            if (strKeyName == null || "".equals(strKeyName))
            {
                throw new XKeySecServiceFailureException(xRegGen.getXML());
            }
            else
            {
                strSharedSecret = this.keyresource.getItemValue("SharedSecret",
                        "KeyName", strKeyName);

                // The stored shared secret for the name is turned into the key bytes that the
                // KeyBindingAuth signatures are verified against.
                byte[] abyteKeyAuth = XKeySecOps.makeSharedKey(
                        strSharedSecret, true);

                // A server KeyBindingAuth signature takes priority: when one is present, the
                // user's signatures and public key are not checked or stored on this path.
                if (xRegGen.eltAuthServer_KeyAuth_Sig != null)
                { /** AuthServerInfo is none-empty */
                    if (!XKeySecOps.verifyRequest(xRegGen.getXML(),
                            xRegGen.eltAuthServer_KeyAuth_Sig, abyteKeyAuth))
                    {
                        throw new XKeySecServiceFailureException(
                                xRegGen.getXML());
                    }

                    // In CA mode the server creates a key pair for the name using the policy's
                    // algorithm and keeps the private half so that it can be returned encrypted;
                    // in other modes no key is created on this branch.
                    if (tp.getWorkMode().equalsIgnoreCase("CA"))
                    { /** AuthServerInfo is none-empty, key pair generated */

                        KeyPair kp = this.keyresource.addKeyEntry(null, null,
                                tp.getKeyAlg(), strKeyName, null);

                        returnPrivateKey = kp.getPrivate();
                    }
                }
                else
                { /**
                     * AuthServerInfo is empty, use the user's public key
                     */
                    if (requestPublicKey == null)
                    { /** request have no public key, fail */
                        throw new XKeySecServiceFailureException(
                                xRegGen.getXML());
                    }
                    else
                    { /** request have public key, verify signatures */

                        // Two checks are made: the KeyBindingAuth signature is verified with the
                        // shared-secret key, and the ProofOfPossession signature with the
                        // request's own public key. Either mismatch gives Failure.
                        if (!XKeySecOps.verifyRequest(xRegGen.getXML(),
                                xRegGen.eltAuthUser_KeyAuth_Sig, abyteKeyAuth))
                        {
                            throw new XKeySecServiceFailureException(xRegGen
                                    .getXML());
                        }
                        if (!XKeySecOps.verifyRequest(xRegGen.getXML(),
                                xRegGen.eltAuthUser_Pop_Sig, requestPublicKey))
                        {
                            throw new XKeySecServiceFailureException(xRegGen
                                    .getXML());
                        }
                        // The client's public key is stored as Base64 with its algorithm under the
                        // key name only after both signatures pass.
                        this.keyresource.setItemValue("KeyBase64", KeyResource
                                .Key2Base64(requestPublicKey), "KeyName",
                                strKeyName);
                        this.keyresource.setItemValue("KeyAlg",
                                requestPublicKey.getAlgorithm(), "KeyName",
                                strKeyName);
                        if (tp.getWorkMode().equalsIgnoreCase("CA"))
                        { /** using the public key of client and register the key to CA */
                            // The client key is registered without a private key, so
                            // returnPrivateKey stays null on this branch and no Private element is
                            // added later.
                            this.keyresource.addKeyEntry(null,
                                    requestPublicKey, requestPublicKey
                                            .getAlgorithm(), strKeyName, null);
                        }
                    }
                }
            }
            // These three values are written after any successful authentication, in any work
            // mode; internalRegGen later compares the stored TransactionID with the one in a
            // follow-up request.
            this.keyresource.setItemValue("TransactionID", xRegGen.getTID(),
                    "KeyName", strKeyName);
            this.keyresource.setItemValue("PassPhrase", xRegGen
                    .getPassPhrase(), "KeyName", strKeyName);
            this.keyresource.setItemValue("KeyUsage", xRegGen.getKeyUsage(),
                    "KeyName", strKeyName);
            /** here we have return logic if current mode = "CA" */
            if (tp.getWorkMode().equalsIgnoreCase("CA"))
            {
                this.keyresource.setItemValue("Status", "Valid", "KeyName",
                        strKeyName);
                /** refresh database manager */
                this.keyresource.closecon();
                this.keyresource.initialize();
                /** step 1: create status element status */
                Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding,
                        "Status");
                // The KeyBinding Status is written before the key info, so Status comes first
                // among the binding's children, after TransactionID.
                eltStatus.appendChild(this.docResponse.createTextNode("Valid"));

                /** step 2: create ValidityInterval element */
                /** step 2.1 get x509 certificate */
                if (xKeyInfo == null)
                    xKeyInfo = new XKeySecOps().makeKeyInfo(this.xRegGen,
                            this.docResponse, this.keyresource);

                Element eltKeyInfo = xKeyInfo.getElement();
                eltKeyBinding.appendChild(eltKeyInfo);

                // With no X509Data in the key info, the certificate is looked up in the key
                // resource by the key info's key name; otherwise the first X509Data supplies it,
                // and an empty enumeration leaves x509Cert null.
                if (ops.locateElement(eltKeyInfo,
                        "http://www.w3.org/2000/09/xmldsig#", "X509Data") == null)
                {
                    this.x509Cert = this.keyresource
                            .getX509Cert(xKeyInfo.getKeyName());
                }
                else
                {
                    Enumeration enumX509 = xKeyInfo.enumX509Datas();
                    if (enumX509.hasMoreElements())
                    {
                        this.x509Cert = ((X509Data) enumX509
                                .nextElement()).getCertificate();
                    }
                }

                // Only items named in the request's Respond values are added. If an item is listed
                // twice, the element is rebuilt and only the last one built is appended.
                String[] respond = xRegGen.getResponds();
                Element eltValInterval = null;
                Element eltKeyUsage = null;
                for (int i = 0; i < respond.length; i++)
                {
                    /** handle ValidityInterval */
                    if ("ValidityInterval".equals(respond[i]))
                    {
                        eltValInterval = ops.createElementByExpandedName(
                                this.docResponse, "xkms",
                                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                "ValidityInterval");
                        Element eltNotBefore = XKeySecOps.addXKMSElement(
                                eltValInterval, "NotBefore");
                        // NotBefore and NotAfter are the certificate's validity period, formatted
                        // as ISO dates.
                        String strNotBefore = ops.formatISODate(this.x509Cert
                                .getNotBefore());
                        eltNotBefore.appendChild(this.docResponse
                                .createTextNode(strNotBefore));
                        Element eltNotAfter = XKeySecOps.addXKMSElement(
                                eltValInterval, "NotAfter");
                        String strNotAfter = ops.formatISODate(this.x509Cert
                                .getNotAfter());
                        eltNotAfter.appendChild(this.docResponse
                                .createTextNode(strNotAfter));
                    }
                    else if ("KeyUsage".equals(respond[i]))
                    {
                        eltKeyUsage = ops.createElementByExpandedName(
                                this.docResponse, "xkms",
                                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                "KeyUsage");
                        // The usage is read back from the key resource by the key info's key name,
                        // which is the value stored from the request a few steps earlier.
                        String strKeyUsage = keyresource.getItemValue(
                                "KeyUsage", "KeyName", xKeyInfo.getKeyName());
                        eltKeyUsage.appendChild(this.docResponse
                                .createTextNode(strKeyUsage));
                    }
                }
                // Appending after the loop puts ValidityInterval before KeyUsage in the
                // KeyBinding, whatever order the Respond values had.
                if (eltValInterval != null)
                {
                    eltKeyBinding.appendChild(eltValInterval);
                }
                if (eltKeyUsage != null)
                {
                    eltKeyBinding.appendChild(eltKeyUsage);
                }

                /** handle private key */
                if (returnPrivateKey != null)
                {
                    // Only a key pair generated on the AuthServerInfo CA branch reaches this
                    // point; its private key is encrypted with the shared secret as the
                    // authentication value and placed in a Private element directly under
                    // RegisterResult.
                    EncryptedKey ek = new EncryptedKey(returnPrivateKey);
                    String strAuth = strSharedSecret;
                    ek.setAuth(strAuth);
                    Element eltPrivate = XKeySecOps.addXKMSElement(
                            eltRegisterResult, "Private");
                    ek.encrypt(eltPrivate, this.docResponse);
                }

                // Success is set only after every element is built, so an exception at any earlier
                // step leaves Failure instead.
                ops.setTextValue(eltResult, "Success", this.docResponse);
                ops.dealNS(eltRegisterResult);
            }
            else
            { /**
                 * here we have status is pending
                 */
                this.keyresource.initialize();
                // Outside CA mode the key is stored as Pending, and the response carries only the
                // transaction ID and a Pending result, with no key info or private key.
                this.keyresource
                        .setItemValue("Status", "Pending", "KeyName",
                                strKeyName);
                /** refresh database manager */
                this.keyresource.closecon();
                this.keyresource.initialize();

                ops.setTextValue(eltResult, "Pending", this.docResponse);
                ops.dealNS(eltRegisterResult);
            }
        }
        catch (XKeySecKeyResouceNotFoundException e)
        {
            // NoMatch is written only when the key name is unknown; the response is still signed
            // below.
            ops.setTextValue(eltResult, "NoMatch", this.docResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any other exception, including a failed signature check, a missing name or a missing
            // public key, is reported as Failure.
            ops.setTextValue(eltResult, "Failure", this.docResponse);
        }
        /** sign XKMS response */
        try
        {
            // Signing runs after the outcome is decided, so NoMatch and Failure responses are
            // signed too; if signing fails, the constructor throws IllegalStateException.
            new XKeySecOps().signResponse(this.docResponse, this.keyresource);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException("Register response could not be signed", e);
        }
    }

    /**
     * Answers a request about a key that was registered earlier. It requires a non-empty key name
     * whose stored TransactionID equals the request's, reports the stored status, and for a Valid
     * key checks the shared-secret signature again before returning key info, the requested items
     * and any stored private key.
     */
    private void internalRegGen()
    {
        System.out.println("Trust Service is generating Register Response...");

        this.docResponse = DOMOps.createDocument();
        docResponse.createProcessingInstruction("xml",
                "version=\"1.0\" encoding=\"UTF-8\"");
        Element eltRegisterResult = XKeySecOps.addXKMSElement(docResponse,
                "RegisterResult");
        eltRegisterResult.setAttribute("Id", "ref_Signed");
        Element eltResult = XKeySecOps.addXKMSElement(eltRegisterResult,
                "Result");
        Element eltKeyBinding = XKeySecOps.addXKMSElement(eltRegisterResult,
                "KeyBinding");
        try
        {
            String strKeyName = xRegGen.getXKeyName().getKeyName();
            if (strKeyName == null || "".equals(strKeyName))
            {
                throw new XKeySecServiceFailureException(xRegGen.getXML());
            }

            String trasactionid = this.keyresource.getItemValue(
                    "TransactionID", "KeyName", strKeyName);
            // A request whose transaction ID differs from the stored one fails before anything is
            // added to the KeyBinding.
            if (!trasactionid.equals(xRegGen.getTID()))
            {
                throw new XKeySecServiceFailureException(xRegGen.getXML());
            }
            Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding,
                    "TransactionID");

            this.ops.setTextValue(eltTID, xRegGen.getTID(), docResponse);
            /** is the request key exist on the XKMS server */
            if (this.keyresource.getItemValue("KeyName", "KeyName", strKeyName) == null)
            {
                throw new XKeySecKeyResouceNotFoundException("No such key !");
            }
            String keystatus = this.keyresource.getItemValue("Status",
                    "KeyName", strKeyName);
            Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding,
                    "Status");

            // Pending and Invalid are reported with Result Success and signed here; the return
            // skips the signing at the end, so the document is signed only once.
            if (keystatus.equalsIgnoreCase("Pending"))
            {
                eltStatus
                        .appendChild(this.docResponse.createTextNode("Pending"));
                ops.setTextValue(eltResult, "Success", this.docResponse);
                try
                {
                    new XKeySecOps().signResponse(this.docResponse,
                            this.keyresource);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new IllegalStateException("Register response could not be signed", e);
                }
                return;

            }
            else if (keystatus.equalsIgnoreCase("Invalid"))
            {
                eltStatus
                        .appendChild(this.docResponse.createTextNode("Invalid"));
                ops.setTextValue(eltResult, "Success", this.docResponse);
                try
                {
                    new XKeySecOps().signResponse(this.docResponse,
                            this.keyresource);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw new IllegalStateException("Register response could not be signed", e);
                }
                return;
            }
            // Any stored status other than Pending or Invalid, compared without regard to case, is
            // reported as Valid.
            eltStatus.appendChild(this.docResponse.createTextNode("Valid"));
            java.security.PrivateKey returnPrivateKey = null;

            String strRecoverSharedSecret = null;
            String strSharedSecret = null;
            strSharedSecret = this.keyresource.getItemValue("SharedSecret",
                    "KeyName", strKeyName);

            byte[] abyteKeyAuth = XKeySecOps.makeSharedKey(strSharedSecret,
                    true);

            // The server's KeyBindingAuth signature is preferred and the user's is the fallback;
            // if neither is present, the request fails. No ProofOfPossession check is made on this
            // path.
            Element eltKeyAuthSig = (xRegGen.eltAuthServer_KeyAuth_Sig != null)
                    ? xRegGen.eltAuthServer_KeyAuth_Sig
                    : xRegGen.eltAuthUser_KeyAuth_Sig;
            if (eltKeyAuthSig == null
                    || !XKeySecOps.verifyRequest(xRegGen.getXML(),
                            eltKeyAuthSig, abyteKeyAuth))
            {
                throw new XKeySecServiceFailureException(xRegGen.getXML());
            }

            /** # step 1: generate keyinfo element */

            if (xKeyInfo == null)
                xKeyInfo = new XKeySecOps().makeKeyInfo(this.xRegGen,
                        this.docResponse, this.keyresource);
            Element eltKeyInfo = xKeyInfo.getElement();
            eltKeyBinding.appendChild(eltKeyInfo);
            /** # step 2: make "ValidityInterval" element and return private key */

            if (ops.locateElement(eltKeyInfo,
                    "http://www.w3.org/2000/09/xmldsig#", "X509Data") == null)
            {
                this.x509Cert = this.keyresource
                        .getX509Cert(xKeyInfo.getKeyName());
            }
            else
            {
                Enumeration enumX509 = xKeyInfo.enumX509Datas();
                if (enumX509.hasMoreElements())
                {
                    this.x509Cert = ((X509Data) enumX509
                            .nextElement()).getCertificate();
                }
            }
            String[] respond = xRegGen.getResponds();
            Element eltValInterval = null;
            Element eltKeyUsage = null;
            for (int i = 0; i < respond.length; i++)
            {
                /** handle ValidityInterval */
                if ("ValidityInterval".equals(respond[i]))
                {
                    eltValInterval = ops
                            .createElementByExpandedName(
                                    this.docResponse,
                                    "xkms",
                                    "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                    "ValidityInterval");
                    Element eltNotBefore = XKeySecOps.addXKMSElement(
                            eltValInterval, "NotBefore");
                    String strNotBefore = ops.formatISODate(this.x509Cert
                            .getNotBefore());
                    eltNotBefore.appendChild(this.docResponse
                            .createTextNode(strNotBefore));
                    Element eltNotAfter = XKeySecOps.addXKMSElement(
                            eltValInterval, "NotAfter");
                    String strNotAfter = ops.formatISODate(this.x509Cert
                            .getNotAfter());
                    eltNotAfter.appendChild(this.docResponse
                            .createTextNode(strNotAfter));
                }
                else if ("KeyUsage".equals(respond[i]))
                {
                    eltKeyUsage = ops
                            .createElementByExpandedName(
                                    this.docResponse,
                                    "xkms",
                                    "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                    "KeyUsage");
                    String strKeyUsage = keyresource.getItemValue("KeyUsage",
                            "KeyName", xKeyInfo.getKeyName());
                    eltKeyUsage.appendChild(this.docResponse
                            .createTextNode(strKeyUsage));
                }
            }
            if (eltValInterval != null)
            {
                eltKeyBinding.appendChild(eltValInterval);
            }
            if (eltKeyUsage != null)
            {
                eltKeyBinding.appendChild(eltKeyUsage);
            }

            /** handle private key */
            if ((returnPrivateKey = this.keyresource.getPrivateKey(xKeyInfo
                    .getKeyName(), null)) != null)
            {
                EncryptedKey ek = new EncryptedKey(returnPrivateKey);
                String strAuth = strSharedSecret;
                ek.setAuth(strAuth);
                Element eltPrivate = XKeySecOps.addXKMSElement(
                        eltRegisterResult, "Private");
                ek.encrypt(eltPrivate, this.docResponse);
            }

            ops.setTextValue(eltResult, "Success", this.docResponse);
            ops.dealNS(eltRegisterResult);

        }
        catch (XKeySecKeyResouceNotFoundException e)
        {
            // NoMatch is reached only through the key-existence check, which runs after the
            // transaction ID comparison.
            ops.setTextValue(eltResult, "NoMatch", this.docResponse);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            ops.setTextValue(eltResult, "Failure", this.docResponse);
        }

        /** sign XKMS response */
        try
        {
            // Outcomes other than Pending and Invalid are signed here; a signing failure is
            // rethrown as IllegalStateException.
            new XKeySecOps().signResponse(this.docResponse, this.keyresource);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IllegalStateException("Register response could not be signed", e);
        }

    }
}
