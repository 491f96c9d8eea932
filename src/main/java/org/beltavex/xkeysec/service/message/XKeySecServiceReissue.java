/*
 * Reads a reissue request once, at construction: its pending status, passphrases, and the
 * KeyBindingAuth and ProofOfPossession Signature elements from the AuthUserInfo and AuthServerInfo
 * blocks. It keeps them in fields for the getters and for classes in the same package. Each
 * signature field stays null when its enclosing block or Signature element is missing. getKeyUsage
 * instead queries the document on each call and defaults to Encryption.
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceReissue extends XKeySecServiceRequest implements
        DigSigDefinitions, XKMSDefinitions
{
    String strPassPhrase = null;

    String strPassPhraseAuth = null;

    /**
     * strcipher and keyalg are not assigned in this class, so getprivatekey and getprivatekeyalg
     * return whatever other code in the package sets, or null.
     */
    String strcipher = null;

    String keyalg;

    boolean ispending = false;

    /**
     * These fields are package-private, so builders in this package can read the signature
     * elements directly instead of going through getters.
     */
    Element eltAuthUser_Pop_Sig = null;

    Element eltAuthUser_KeyAuth_Sig = null;

    Element eltAuthServer_KeyAuth_Sig = null;

    public XKeySecServiceReissue(Document doc)
    {
        super(doc);
        // All parsing happens here, right after the superclass constructor, so the getters other
        // than getKeyUsage do no further work.
        this.internalRegister();
    }

    // read status, passphrases and signatures from the request message
    private void internalRegister()
    {
        String status = XKeySecOps
                .getElemntValue(
                        docRequest,
                        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                        "Status");
        // Any Status text other than Pending, in any letter case, leaves ispending false.
        if (status.equalsIgnoreCase("Pending"))
        {
            ispending = true;
        }

        strPassPhrase = XKeySecOps
                .getElemntValue(
                        docRequest,
                        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                        "PassPhrase");

        strPassPhraseAuth = XKeySecOps
                .getElemntValue(
                        docRequest,
                        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                        "PassPhraseAuth");
        Element eltFocus = XKeySecOps.ops.locateElement(docRequest,
                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                "AuthUserInfo");
        if (eltFocus != null)
        {
            // get digital signatures from AuthUserInfo Block
            Element eltPop = XKeySecOps.ops
                    .locateElement(
                            eltFocus,
                            "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                            "ProofOfPossession");
            // Each Signature is searched for only inside its own ProofOfPossession or
            // KeyBindingAuth element, so the two user signatures are kept apart.
            eltAuthUser_Pop_Sig = (eltPop == null) ? null : XKeySecOps.ops
                    .locateElement(eltPop,
                            "http://www.w3.org/2000/09/xmldsig#", "Signature");
            Element eltKeyAuth = XKeySecOps.ops
                    .locateElement(
                            eltFocus,
                            "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                            "KeyBindingAuth");
            eltAuthUser_KeyAuth_Sig = (eltKeyAuth == null) ? null : XKeySecOps.ops
                    .locateElement(eltKeyAuth,
                            "http://www.w3.org/2000/09/xmldsig#", "Signature");
        }
        // Errors while reading AuthServerInfo are printed and swallowed, leaving
        // eltAuthServer_KeyAuth_Sig null, so construction still succeeds.
        try
        {
            // get digital signatures from AuthServerInfo block
            eltFocus = XKeySecOps.ops
                    .locateElement(
                            docRequest,
                            "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                            "AuthServerInfo");
            System.out.println(DOMOps.nodeToString(eltFocus));
            if (eltFocus != null)
            {
                Element eltKeyAuth = XKeySecOps.ops
                        .locateElement(
                                eltFocus,
                                "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                                "KeyBindingAuth");
                eltAuthServer_KeyAuth_Sig = (eltKeyAuth == null) ? null : XKeySecOps.ops
                        .locateElement(eltKeyAuth,
                                "http://www.w3.org/2000/09/xmldsig#",
                                "Signature");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean getispending()
    {
        return ispending;
    }

    public String getPassPhrase()
    {
        return strPassPhrase;
    }

    public String getprivatekey()
    {
        return strcipher;
    }

    public String getprivatekeyalg()
    {
        return keyalg;
    }

    public String getKeyUsage()
    {
        Element eltKeyUsage = XKeySecOps.ops
                .locateElement(
                        this.docRequest,
                        "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd",
                        "KeyUsage");
        // A missing KeyUsage element and empty KeyUsage text both fall back to Encryption.
        if (eltKeyUsage == null)
            return "Encryption";
        String strKeyUsage = XKeySecOps.ops.stringValueOfNode(eltKeyUsage);
        if (strKeyUsage == null || "".equals(strKeyUsage))
            return "Encryption";
        return strKeyUsage;
    }
}
