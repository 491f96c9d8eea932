/*
 * Holds the outcome of a Reissue exchange: the returned private key, if any, and the KeyInfo from
 * which key name, public key and certificate chain are read on demand. With a false success flag
 * the constructor throws XKeySecServiceFailureException after the base class has received the
 * document and the request's certificate file.
 */
package org.beltavex.xkeysec.client.message;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.beltavex.xkeysec.entity.XKMSKeyInfoImpl;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecMalformedResponseException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.w3c.dom.Document;

public class XKeySecReissueResponse extends XKeySecResponse
{
  boolean blnSuccess = false;
  XKeySecRequest request = null;
  PrivateKey privateKey = null;
  X509Certificate[] certChain = null;
  XKeyInfo xkeyinfo = null;
  public XKeySecReissueResponse(XKeySecRequest xRequest, boolean isSuccess,
                                Document doc, PrivateKey vPrivateKey,XKeyInfo vxkeyinfo) throws
      XKeySecMalformedResponseException,XKeySecServiceFailureException,Exception
  {
    super(doc, xRequest.CertFile);
    System.out.println("The Client is composing Register Response...");
    request = xRequest;
    blnSuccess = isSuccess;

    if (!isSuccess) {
      throw new XKeySecServiceFailureException(doc);
    }
    privateKey = vPrivateKey;
    // KeyInfo is stored both in the inherited xKeyInfo field and in this class's own field, which
    // the getters read.
    xKeyInfo = xkeyinfo = vxkeyinfo;
  }

  public void verifyKeyNameKeyValue(String vkeyname,PublicKey vpublickey)
  {
  }

  public String getKeyName()
  {
   return xkeyinfo == null?null:xkeyinfo.getKeyName();
  }

  public PublicKey getPublicKey()
  {
    try
    {
      // Any failure turning KeyInfo into a public key yields null instead of an exception.
      return xkeyinfo == null?null:xkeyinfo.getAsPublicKey();
    }
    catch(Exception ex)
    {
      return  null;
    }
  }

  public X509Certificate getCert() {
    // The chain is extracted once and cached; getCert returns its first entry, or null when the
    // chain is empty.
    if (certChain == null) {
      certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(xkeyinfo);
    }
    return certChain.length > 0 ? certChain[0] : null;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }


  public X509Certificate[] getChain()
  {
    if (certChain == null) {
      certChain = XKMSKeyInfoImpl.getCertChainFromKeyInfo(xkeyinfo);
    }
    return certChain;
  }

}
