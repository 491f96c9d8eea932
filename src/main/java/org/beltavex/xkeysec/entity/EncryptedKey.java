/*
 * Wraps a private key for transfer inside an XKMS Private element, encrypted under a symmetric key
 * derived from an authentication string. To send a key, build the object from a PrivateKey, call
 * setAuth, then encrypt. encrypt Base64-encodes the key's encoded bytes into an RSAKeyPair or
 * DSAKeyPair element under the parent and encrypts that element. To receive one,
 * getInstanceFromDOM picks up the key-pair element, setAuth supplies the same string, decrypt
 * recovers the key bytes and keyAlg, and getPrivateKey rebuilds the key from them. Both directions
 * derive the key identically: the getUTF bytes of the string go through XHMAC_SHA1.getMac with
 * PRIVATE_HMAC_KEY, and the result goes to X3DES.generateKey.
 */
package org.beltavex.xkeysec.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.beltavex.xdsec.core.enc.EncryptedData;
import org.beltavex.xdsec.syntax.enc.XCipherData;
import org.beltavex.xdsec.syntax.enc.XEncryptedData;
import org.beltavex.xdsec.syntax.enc.XEncryptedItem;
import org.beltavex.xdsec.util.Constant;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.exception.XKeySecException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.beltavex.xkeysec.ops.UtfDataOutputStream;
import org.beltavex.xkeysec.ops.X3DES;
import org.beltavex.xkeysec.ops.XHMAC_SHA1;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * This abstraction represents Private Key for XKMS transmission.
 * @see org.beltavex.xkeysec.definitions.XKMSDefinitions#PRIVATE_HMAC_KEY
 * @see org.beltavex.xkeysec.ops.XHMAC_SHA1
 */
public class EncryptedKey implements XKMSDefinitions
{
  /**
   * One DOMOps instance shared by every EncryptedKey, used for element lookup and creation.
   */
  static final DOMOps ops = DOMOps.getInstance();

  /** このオブジェクトが表現すべき、非公開鍵の実体 */
  private PrivateKey privateKey;
  
  /** このオブジェクトが表現すべき、鍵ペア element の文字列(Base64 encoded) */
  private String keyInfoBase64;
  
  /** 復号結果の鍵のバイト列 */
  private byte[] keyplain;

  private XKeyInfo	xKeyInfo;

  // 暗号鍵を導出するための認証文字列
  private String strAuth;
  
  // <Private> element の下にある DSAKeyPair もしくは RSAKeyPair element. 
  public Element encElement;
  
  /** 鍵アルゴリズム名 "RSA" もしくは "DSA" */
  public String keyAlg;

  /** Instantiate Encrypted Key */
  public EncryptedKey()
  {
  }

  /**
   * private 鍵から、EncryptedKey オブジェクトを生成する。
   * 
   * @param       vprivatekey		private key
   */
  public EncryptedKey(final PrivateKey vprivatekey)
  {
    // encrypt reads both the algorithm name and the encoded bytes of this key, so it must be
    // non-null before encrypt runs.
    privateKey = vprivatekey;
  }

  public void setCipherText(final String cipherText)
  {
    keyInfoBase64 = cipherText;
  }

  public String getCipherText()
  {
    return keyInfoBase64;
  }

  /** "RSA" もしくは "DSA" の文字列(大文字小文字は区別されない) を keyAlg に設定する。 */
  public void setKeyAlg(final String alg)
  {
    keyAlg = alg;
  }

  /**
   * 与えられた document から{@link EncryptedKey}オブジェクトを生成する。
   * @param   doc	<Private> element を含む document
   */
  public static EncryptedKey getInstanceFromDOM(final Document doc) throws XKeySecException
  {
    // Searches for Private in the 2001-10-31 XKMS namespace; a null result means the element is
    // absent and is rejected below.
    Element eltEncryptedKey	= ops.locateElement(doc, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "Private");

    // for XKMS:Private
    if (null == eltEncryptedKey) 
    {
      throw new XKeySecException("Missing <Private> element", doc);
    }
    
    // 最初の子 element (RSAKeyPair / DSAKeyPair) を得る
    Node nodeKeyPair	= eltEncryptedKey.getFirstChild();
    // Skips text and comment children, such as indentation whitespace, so the first element child
    // is reached; if there is none, nodeKeyPair ends as null.
    while ((null != nodeKeyPair) && (Node.ELEMENT_NODE != nodeKeyPair.getNodeType()))
    {
      nodeKeyPair = nodeKeyPair.getNextSibling();
    }
    // Casting null is allowed, so the missing-element case reaches the null check below rather
    // than failing here.
    Element eltKeyPair	= (Element)nodeKeyPair;
    
    if (null == eltKeyPair)
    {
      throw new XKeySecException("Missing <EncryptedKey:CipherData> element", doc);
    }

    final String strValueCipherData = ops.stringValueOfNode(eltKeyPair);
    
    if (null == strValueCipherData)
    {
      throw new XKeySecException("<Private:CipherData> does not contain text", doc);
    }

    final EncryptedKey ek = new EncryptedKey();
    // Kept so decrypt can hand this element to EncryptedData and use its parent to find the owning
    // document for errors.
    ek.encElement = eltKeyPair; // DSA/RSA KeyPair element
    ek.setCipherText(strValueCipherData);
    return ek;
  }

  public void setAuth(final String vauth)
  {
    strAuth = vauth;
  }

  /**
   * 認証文字列から導いた 3DES 鍵で非公開鍵を暗号化し、
   * 鍵ペア element を eltParent の子として追加する。
   */
  public void encrypt(final Element eltParent, final Document doc) throws Exception
  {
    // setAuth must be called before encrypt, because the symmetric key comes only from strAuth.
    if (null == strAuth)
    {
      throw new XKeySecException("No authentication key set");
    }

    XKeyValue xKeyValue = null;
    
    // Only RSA and DSA set keyAlg here, matched without regard to case; for any other algorithm
    // keyAlg keeps whatever value it already had.
    if ("RSA".equalsIgnoreCase(privateKey.getAlgorithm()))
    {
      keyAlg = "RSA";
    }
    else if("DSA".equalsIgnoreCase(privateKey.getAlgorithm()))
    {
      keyAlg = "DSA";
    }

    // 暗号鍵には、strAuth を HMAC-SHA1 にかけた値を利用する
    XHMAC_SHA1	xhmac_sha1	= new	XHMAC_SHA1();
    
    // get auth key
    final byte [] abyteRawKey = getUTF(strAuth);
      
    // getUTF returns null only when the stream write throws, so a null here means the string could
    // not be written.
    if (null == abyteRawKey)
    {
      throw new XKeySecException("Bad authentication key");
    }

    // generate HMAC key
    final byte [] abyteKey = xhmac_sha1.getMac(abyteRawKey, PRIVATE_HMAC_KEY);

    // get symmetric key
    final X3DES x3des = new X3DES();
    final Key symKey  = x3des.generateKey(abyteKey);
    // generate encoded private key for encryption
    keyInfoBase64 = EncodingHelper.encode(privateKey.getEncoded(), EncodingHelper.BASE64_ENCODING);
    // Builds an XML Encryption template of element type with an empty cipher value; EncryptedData
    // is given this template to fill during encrypt.
    final XEncryptedData xencData = new XEncryptedData();
    xencData.setType(Constant.ENC_TYPE_ELEMENT);
    xencData.setEncryptionMethod(Constant.ALG_DES_URI);
    xencData.setCipherData(new XCipherData());
    xencData.setCipherValue("");
    
    final Element eEncData = xencData.toElement(doc);
    final EncryptedData encryptor = new EncryptedData();
    encryptor.setEncData(eEncData);

    Element eltCD = null;
    
    if (keyAlg.equalsIgnoreCase("RSA"))
    { // RSAKeyPair element を作る
      eltCD = ops.createElementByExpandedName(doc, "xkms", "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "RSAKeyPair");
    }
    else if (keyAlg.equalsIgnoreCase("DSA"))
    { // DSAKeyPair element を作る
      eltCD = ops.createElementByExpandedName(doc, "xkms", "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "DSAKeyPair");
    }

    // The key-pair element gets its Base64 text and is attached under eltParent before
    // encryptor.encrypt is called, so the element is already in the document when it is encrypted.
    final Text text = doc.createTextNode(keyInfoBase64);
    eltCD.appendChild(text);
    eltParent.appendChild(eltCD);
    encryptor.encrypt(eltCD, symKey, false, true);

    return;
  }
  
  /** eltParent に鍵ペア element を追加して返す。 */
  public Element getXML(Element eltParent, final Document doc)
  {
    Element eltCD = null;
    
    // Unlike encrypt, this writes keyInfoBase64 as it stands, with no encryption step, and returns
    // eltParent rather than the new element.
    if (keyAlg.equalsIgnoreCase("RSA"))
    { // RSAKeyPair element を作って追加
      eltCD = ops.appendElementByExpandedName(eltParent, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "xkms", "RSAKeyPair");
    }
    else if (keyAlg.equalsIgnoreCase("DSA"))
    { // DSAKeyPair element を作って追加
      eltCD = ops.appendElementByExpandedName(eltParent, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "xkms", "DSAKeyPair");
    }

    final Text text = doc.createTextNode(keyInfoBase64);
    eltCD.appendChild(text);

    return eltParent;
  }

  /** 非公開鍵を、認証文字列から導いた鍵を用いて復号する。 */
  public void decrypt() throws XKeySecException, IOException
  {
    // decrypt has the same precondition as encrypt, and needs the same auth string to derive a
    // matching key.
    if (null == strAuth)
    {
      throw new XKeySecException("No authentication key set");
    }
    
    XHMAC_SHA1	xhmac_sha1	= new	XHMAC_SHA1();
    
    // get auth key
    final byte [] abyteRawKey = getUTF(strAuth);
    if (null == abyteRawKey)
    {
      throw new XKeySecException("Bad authentication key");
    }
    // generate HMAC key
    final byte [] abyteKey = xhmac_sha1.getMac(abyteRawKey, PRIVATE_HMAC_KEY);
    // get symmetric key
    final X3DES x3des = new X3DES();
    final Key decKey = x3des.generateKey(abyteKey);
    // EncryptedData が処理できるために、構造を作る
    EncryptedData encryptor = new EncryptedData();
    // encElement is set by getInstanceFromDOM; decrypt depends on it for the encrypted data and
    // for its parent's document.
    encryptor.setEncData(encElement);
    final Element	parentelt	= (Element)encElement.getParentNode();
    // try to decrypt, and parse the key pair element
    Node elt = null;
    
    try
    {
      // The decrypted bytes are read from the encryptor's public plaintext field, not from a
      // return value.
      encryptor.decrypt(decKey, "", false);
      final byte [] abytePlain = encryptor.plaintext; // 復号された鍵ペアの XML
      // The plaintext is decoded with the platform default charset and parsed as a standalone
      // document whose root should be the key-pair element.
      elt = DOMOps.StringToDocument(new String(abytePlain), true).getDocumentElement(); // <RSAKeyPair>, <DSAKeyPair> element の部分木
    }
    catch (Exception e)
    {
      // Any failure in decryption or parsing is wrapped, together with the document that owns the
      // Private element.
      throw new XKeySecException("Cannot decrypt the private key: " + e, parentelt.getOwnerDocument());
    }
    
    // keyAlg is set from the root's local name, ignoring case, so a decrypted RSAKeyPair yields
    // "RSA"; any other root name is rejected.
    if (elt.getLocalName().equalsIgnoreCase("RSAKeyPair"))
    {
      keyAlg = "RSA";
    }
    else if (elt.getLocalName().equalsIgnoreCase("DSAKeyPair"))
    {
      keyAlg = "DSA";
    }
    else
    {
      throw new XKeySecException("Error Key Algorithm", parentelt.getOwnerDocument());
    }
    
    if (elt != null)
    {
      // The root's first child is taken as the Base64 text; keyplain holds the decoded key bytes
      // for getPrivateKey.
      String base64 = elt.getFirstChild().getNodeValue();
      keyplain = EncodingHelper.decode(base64, EncodingHelper.BASE64_ENCODING);
    }
  }

  /** Return PrivateKey object */
  public PrivateKey getPrivateKey() throws XKeySecException
  {
    PrivateKey privatekey;
    
    try
    {
      // Needs decrypt to have run first, so that keyplain holds the key bytes and keyAlg is a
      // KeyFactory name such as "RSA" or "DSA".
      final PKCS8EncodedKeySpec pkcs	= new PKCS8EncodedKeySpec(keyplain);
      privatekey = KeyFactory.getInstance(keyAlg).generatePrivate(pkcs);

      return privatekey;
    }
    catch	(NoSuchAlgorithmException nosuchalgorithmexception)
    {
      // The checked JCA exceptions are turned into XKeySecException carrying only their toString
      // text.
      throw new XKeySecException(nosuchalgorithmexception.toString());
    }
    catch	(InvalidKeySpecException invalidkeyspecexception)
    {
      throw new XKeySecException(invalidkeyspecexception.toString());
    }
  }

  /** 文字列を UTF 形式のバイト列にする（失敗時は null） */
  private byte [] getUTF(final String value)
  {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // getUTF returns exactly what writeUTFOnly wrote to the buffer; encrypt and decrypt both use
    // it, so the same string gives the same raw key bytes.
    final UtfDataOutputStream utfdos = new UtfDataOutputStream(baos);
    
    try { utfdos.writeUTFOnly(value); } catch (IOException ioexception) { return null; }
    
    return baos.toByteArray();
  }
}
