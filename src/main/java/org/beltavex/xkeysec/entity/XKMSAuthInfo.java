package org.beltavex.xkeysec.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.StringCharacterIterator;

import javax.crypto.spec.SecretKeySpec;

import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.DigSigner;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.beltavex.xkeysec.ops.UtfDataOutputStream;
import org.beltavex.xkeysec.ops.XHMAC_SHA1;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This is a quick stub class that is used to hold data related
 * to the authentication info that you wish to send to the server.
 */
public class XKMSAuthInfo implements XKMSDefinitions
{

  //=========================================================
  // Public Class Constants
  //=========================================================

  public static final int KEYPAIR_SIGNATURE = 1;
  public static final int PASSPHRASE_SIGNATURE = 2;
  public static final int CLEARTEXT_PASSPHRASE = 3;

  //=========================================================
  // Public Methods
  //=========================================================

  /**
   * Constructor using a passPhrase and a shared secret.
   */
  public XKMSAuthInfo(String vphrase, String vscrete)
  {
    strSharedSecret = vscrete;
    strPassPhrase = vphrase;
    type = XKMSAuthInfo.PASSPHRASE_SIGNATURE;
    // processSharedSecret calls trim on the secret, so vscrete must not be null.
    processSharedSecret();
    return;
  }

  /**
   * Constructor using a KeyPair and passPhrase, recommended for Register.
   */
  public XKMSAuthInfo(KeyPair kp, String vphrase, String vscrete)
  {
    strSharedSecret = vscrete;
    strPassPhrase = vphrase;
    type = XKMSAuthInfo.PASSPHRASE_SIGNATURE;
    processSharedSecret();
    // kp must not be null. The key pair is kept alongside the passphrase data.
    publicKey = kp.getPublic();
    privateKey = kp.getPrivate();
    return;
  }

  /**
   * Constructor using a Cert and key, recommended for non-register.
   */
  public XKMSAuthInfo(String vphrase, X509Certificate vx509Cert, PrivateKey vpkey)
  {
    // No shared secret is set here, so strSharedSecret stays null.
    publicKey = vx509Cert.getPublicKey();
    privateKey = vpkey;
    x509Cert = vx509Cert;
    strPassPhrase = vphrase;
    type = XKMSAuthInfo.KEYPAIR_SIGNATURE;
    return;
  }

  /**
   * Constructor for cleartext passpharse
   */
  public XKMSAuthInfo(String vphrase)
  {
    // type keeps its default of 0.
    strPassPhrase = vphrase;
    return;
  }

  //=========================================================
  // Public Setup AuthorizationInfo
  //=========================================================

  /**
   * set the passphrase with the given Element.
   */
  public void setPassPhraseXML(Document vdoc, Element eltParent,
   boolean vblnRegister) throws XKeySecIllegalArgException
  {
    // securely send the passphrase if it exists
    if (strPassPhrase != null)
    {
      // Write out our passphrase
      Element eltPassPhrase = ops.addXKMSElement(eltParent, "PassPhrase");

      XHMAC_SHA1 digest = new XHMAC_SHA1();
      // The passphrase's UTF bytes are HMAC-SHA1'd with the normalizing key, and only this MAC is
      // sent, never the passphrase.
      byte[] passPhrase = getUTF(strPassPhrase);
      byte[] abyteHashPassPhrase =
       digest.getMac(passPhrase, PASS_NORMALIZE_HMAC_KEY);

      // If we are registering a key, mark it....
      if (vblnRegister)
      {
        // For registration, the first MAC is fed through a second HMAC. The receiver has to apply
        // the same two steps in this order to match.
        abyteHashPassPhrase =
         digest.getMac(abyteHashPassPhrase, PASS_REGISTER_HMAC_KEY);
      }

      eltPassPhrase.appendChild(vdoc.createTextNode(
       EncodingHelper.encode(abyteHashPassPhrase, EncodingHelper.BASE64_ENCODING)));
      return;
    }
    else
    {
      return;
    }
  }

  /**
   * Adds a KeyBindingAuth signed with a key derived from the shared secret.
   */
  public void setSharedSecretXML(Document document, Element parentElement,
   Element signedElement) throws XKeySecIllegalArgException
  {

    // Write out our shared secret
    Element eltKeyBindingAuth =
     ops.addXKMSElement(parentElement, "KeyBindingAuth");

    XHMAC_SHA1 digest = new XHMAC_SHA1();
    // The shared secret has already been trimmed, lowercased and stripped of whitespace by the
    // constructor, so its normalized form is what gets keyed here.
    byte[] authKey =
     digest.getMac(getUTF(strSharedSecret), AUTH_HMAC_KEY);
    SecretKeySpec skeySpec = new SecretKeySpec(authKey, "RAW");

    try
    {
      // Build the signature over the referenced element.
      DigSigner digsigner = new DigSigner(document, null);
      digsigner.setSigMethod("HMAC-SHA1");
      // The reference points at the fragment ref_Signed, so the element to be covered must carry
      // that id in this document.
      digsigner.setReferenceURI("#ref_Signed", true);
      // Add the signature to the KeyBindingAuth element.
      Element eltsig = digsigner.getElement();
      eltKeyBindingAuth.appendChild(eltsig);

      // The signature element is already in the tree when sign runs. Any failure is rethrown
      // wrapped as XKeySecIllegalArgException.
      digsigner.sign(skeySpec);
    }
    catch (Exception e)
    {
      throw new XKeySecIllegalArgException(e);
    }

    return;
  }

  /**
   * Adds a ProofOfPossession signed with the private key of the given key data.
   */
  public void setProofOfPossession(Document document, Element parentElement,
   XKMSKeyData xkmskeydata) throws XKeySecIllegalArgException
  {
    // Write out our proof of possession
    Element eltPOP =
     ops.addXKMSElement(parentElement, "ProofOfPossession");

    PrivateKey signKey = xkmskeydata.getKeyPair().getPrivate();
    // Determine the algorithm type.
    String strAlg = signKey.getAlgorithm();
    // The name match ignores case. On rejection, the empty ProofOfPossession element has already
    // been added to parentElement.
    if (!strAlg.equalsIgnoreCase("RSA") &&
        !strAlg.equalsIgnoreCase("DSA"))
    {
      throw new XKeySecIllegalArgException("The Algorithm for the Key is not supported.");
    }
    try
    {
      // Build the signature over the referenced element.
      DigSigner digsigner = new DigSigner(document, null);
      digsigner.setSigMethod(strAlg);
      digsigner.setReferenceURI("#ref_Signed", true);
      Element eltsig = digsigner.getElement();
      eltPOP.appendChild(eltsig);
      digsigner.sign(signKey);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new XKeySecIllegalArgException(e);
    }

    return;
  }

  // property methods
  public String getSharedSecret()
  {
    return strSharedSecret;
  }

  //=========================================================
  // Private Internal Methods
  //=========================================================

  private void processSharedSecret()
  {
    StringBuffer sbTarget = new StringBuffer();
    StringCharacterIterator sciSource
     = new StringCharacterIterator(strSharedSecret.trim().toLowerCase());
    // For example, " Ab c\t1 " becomes "abc1": trimmed, lowercased, with inner whitespace and
    // control characters removed.
    for (
     char c = sciSource.first();
     c != StringCharacterIterator.DONE;
     c = sciSource.next()
    )
    {
      if ((Character.isWhitespace(c) == false) &&
          (Character.isISOControl(c) == false))
      {
        sbTarget.append(c);
      }
    }
    strSharedSecret = sbTarget.toString();
    return;
  }

  private byte[] getUTF(String s)
    throws XKeySecIllegalArgException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    UtfDataOutputStream udos = new UtfDataOutputStream(baos);

    try
    {
      // An IOException is ignored, so the result is whatever bytes were written before it.
      udos.writeUTFOnly(s);
    }
    catch (IOException ioexception)
    {
      // Shouldn't happen when writing to memory
    }

    return baos.toByteArray();
  }

  //=========================================================
  // Private Internal Variables
  //=========================================================

  DOMOps ops = new DOMOps();
  int type;
  PublicKey publicKey;
  PrivateKey privateKey;
  X509Certificate x509Cert;
  String strSharedSecret = null;
  String strPassPhrase = null;
}
