package org.beltavex.xkeysec.entity;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.EncodingDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.beltavex.xkeysec.ops.XHMAC_SHA1;
import org.beltavex.xkeysec.ops.XMac;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is a quick class that is used to wrap a <KeyValue> element.
 * This class can be used to create a complete <KeyValue> element or
 * can be used as a facade to access a partial <KeyValue> element.
 *
 * If the constructor that accepts an Element is used, the wrapped
 * element does not have to be the KeyValue element, but can be the
 * HMACKeyValue element, for example.
 */
public class XHMACKeyValue extends XKeyValue
implements EncodingDefinitions, DigSigDefinitions
{
  private static DOMOps ops = DOMOps.getInstance();
  public static String TAG_HMACKEYVALUE = "HMACKeyValue";
  public static String TAG_H_KEYVALUE = "KeyValue";

  private Document doc = null;
  private Element eltHMACKeyValue = null;
  private Element eltTopKeyValue = null;
  private byte[] abyteKey = null;
  /**
   * The default is used both when building an element and when decoding a wrapped one.
   */
  private int encoding = BASE64_ENCODING;
  private XMac xmac = null;

  public synchronized PrivateKey getAsPrivateKey()
    throws NoSuchAlgorithmException,
           InvalidKeyException, InvalidKeySpecException
  {
    throw new InvalidKeySpecException("Error, This is a HMACKey");
  }

  public synchronized PublicKey getAsPublicKey()
    throws NoSuchAlgorithmException,
           InvalidKeyException, InvalidKeySpecException
  {
    throw new InvalidKeySpecException("Error, This is a HMACKey");
  }

  public synchronized void setEncoding(int intEncodingType)
  {
    // already set the value.
    if (encoding == intEncodingType)
    {
      return;
    }

    // Dropping both elements forces getElement to re-encode the key with the new encoding.
    encoding = intEncodingType;

    eltHMACKeyValue = null;
    eltTopKeyValue = null;
  }

  private synchronized void makeElement()
  {
    // need data for assembly;
    if (abyteKey == null)
    {
      // With no key, nothing is built and getElement returns null.
      return;
    }

    // Create elements as needed..
    eltTopKeyValue = ops.createElementByExpandedName(doc, "ds",
     "http://www.w3.org/2000/09/xmldsig#", "KeyValue");

    eltHMACKeyValue = ops.createElementByExpandedName(doc, "ds",
     "http://www.w3.org/2000/09/xmldsig#", TAG_HMACKEYVALUE);
    // The whole key is written as one text node directly inside HMACKeyValue.
    eltHMACKeyValue.appendChild(doc.createTextNode(EncodingHelper.encode(abyteKey, encoding)));
    eltTopKeyValue.appendChild(eltHMACKeyValue);
    return;
  }

  public Element getElement()
  {
    // if needed, construct element.
    if (eltTopKeyValue == null)
      makeElement();
    return (eltTopKeyValue);
  }

  public String getAlgorithm()
  {
    return ("HMAC-SHA1");
  }

  /** This method creates a signature over the given data and returns it */
  public byte[] signData(byte[] abyteSource)
   throws NoSuchAlgorithmException, InvalidKeyException,
          SignatureException, InvalidKeySpecException
  {
    return (xmac.getMac(abyteSource, abyteKey));
  }

  public boolean verifySignature(byte[] abyteSource, byte[] abyteHash)
   throws NoSuchAlgorithmException, InvalidKeyException,
          SignatureException, InvalidKeySpecException
  {
    // Recompute the MAC and compare it in constant time
    byte[] abyteComp = signData(abyteSource);
    // Arrays of different lengths compare as unequal.
    return (MessageDigest.isEqual(abyteComp, abyteHash));
  }

  public String getSignatureMethodURI()
  {
    return ("http://www.w3.org/2000/09/xmldsig#hmac-sha1");
  }

  //=========================================================
  // Class Constructors
  //=========================================================

  /** Constructor using only the owner document */
  public XHMACKeyValue(Document vdoc)
  {
    super();

    xmac = new XHMAC_SHA1();

    doc = vdoc;
    return;
  }


  /** This constructor wraps an existing KeyValue element */
  public XHMACKeyValue(Element element)
  {
    super();

    xmac = new XHMAC_SHA1();

    if (ops.getLocalName(element).equals("KeyValue"))
    {
      eltTopKeyValue = element;
      element = ops.firstChildElement(eltTopKeyValue);
    }

    eltHMACKeyValue = element;
    doc = element.getOwnerDocument();

    Node node = element.getFirstChild();

    // Only the first child is read. A leading comment or child element leaves abyteKey null.
    if ((node != null) &&
        (node.getNodeType() == Node.TEXT_NODE))
    {
      // The constructor body runs after the field initializers, so this always decodes with the
      // Base64 default.
      abyteKey = EncodingHelper.decode(node.getNodeValue(), encoding);
    }
    return;
  }

  /**
   * This constructor initializes the class with raw HMAC key bytes.
   *
   * @param document
   * @param vabyteKey
   */
  public XHMACKeyValue(Document document, byte[] vabyteKey)
  {
    super();

    xmac = new XHMAC_SHA1();

    // The caller's array is stored as is, so later changes to it alter the key used.
    abyteKey = vabyteKey;
    doc = document;
    return;
  }

}
