package org.beltavex.xkeysec.entity;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.EncodingDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is a quick class that is used to wrap a <KeyValue> element.
 * This class can be used to create a complete <KeyValue> element or
 * can be used as a facade to access a partial <KeyValue> element.
 *
 * If the constructor that accepts an Element is used, the wrapped
 * element does not have to be the KeyValue element, but can be the
 * DSAKeyValue element, for example.
 */
public class XDSAKeyValue extends XKeyValue
implements EncodingDefinitions, DigSigDefinitions
{
  private static DOMOps ops = DOMOps.getInstance();
  public static final String ATTR_ENCODING = "encoding";

  private Document doc = null;
  private DSAKey dsaKey = null;
  private Element eltTopKeyValue = null;
  private Element eltDSAKeyValue = null;
  /**
   * Applies to P, Q, G and Y when the element is built; X is always written as Base64, and reading
   * always decodes Base64 whatever this holds.
   */
  private int encoding = BASE64_ENCODING;

  /** Constructor using only the owner document */
  public XDSAKeyValue(Document document)
  {
    super();
    doc = document;
    return;
  }


  /** This constructor wraps an existing KeyValue element */
  public XDSAKeyValue(Element element)
  {
    super();

    // Unwrap the KeyValue container to reach the DSAKeyValue element
    if (ops.getLocalName(element).equals("KeyValue"))
    {
      // The first child element is taken as the DSAKeyValue without checking its name.
      element = ops.firstChildElement(element);
    }

    eltDSAKeyValue = element;
    // The wrapped element's parent must be an Element. A document root has a Document parent, so
    // this cast would throw ClassCastException.
    eltTopKeyValue = (Element) element.getParentNode();
    doc = element.getOwnerDocument();

    // Default encoding
    encoding = BASE64_ENCODING;

    return;
  }

  /**
   * This constructor initializes the class with a DSA Java Key Value
   *
   * @param Document doc
   * @param DSAKey dsakey
   */
  public XDSAKeyValue(Document doc, DSAKey dsakey)
  {
    super();
    this.doc = doc;
    setDSAKey(dsakey);
    return;
  }


  public String getAlgorithm()
  {
    return ("DSA");
  }

  public synchronized void setDSAKey(DSAKey dsakey)
  {
    // already set this value.
    if (dsaKey == dsakey)
    {
      return;
    }

    dsaKey = dsakey;

    eltDSAKeyValue = null;
    eltTopKeyValue = null;
  }

  public String getSignatureMethodURI()
  {
    return ("http://www.w3.org/2000/09/xmldsig#dsa-sha1");
  }


  public Element getElement()
  {
    // if needed, construct element.
    if (eltDSAKeyValue == null)
      makeElement();
    return (eltTopKeyValue);
  }

  public DSAPublicKey getAsDSAPublicKey()
   throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    // A held private key is not returned here; the method falls through to the element data.
    if ((dsaKey != null) && (dsaKey instanceof DSAPublicKey))
    {
      return ((DSAPublicKey)dsaKey);
    }

    if (eltDSAKeyValue == null)
    {
      return (null);
    }

    // Slots follow DSAPublicKeySpec(y, p, q, g). Slot 0 holds Y whenever a Y element exists.
    BigInteger[] abigDSAKeyValue = getKeyData();
    if (abigDSAKeyValue == null)
      throw new InvalidKeySpecException("DSAKeyValue without P, Q, G or Y/X");


    KeyFactory keyfactory = KeyFactory.getInstance("DSA");
    DSAPublicKeySpec dsapublickeyspec =
     new DSAPublicKeySpec(abigDSAKeyValue[0],
                               abigDSAKeyValue[1],
                               abigDSAKeyValue[2],
                               abigDSAKeyValue[3]);
    DSAPublicKey publicKey = (DSAPublicKey)keyfactory.generatePublic(dsapublickeyspec);
    return (publicKey);
  }

  /**
   * Create a private key from the data within
   */
  public DSAPrivateKey getAsDSAPrivateKey()
   throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    if ((dsaKey != null) && (dsaKey instanceof DSAPrivateKey))
    {
      return ((DSAPrivateKey)dsaKey);
    }

    if (eltDSAKeyValue == null)
    {
      return (null);
    }

    // Slot 0 holds Y whenever a Y element exists and X only otherwise, and it is passed as the
    // first argument of DSAPrivateKeySpec(x, p, q, g).
    BigInteger[] abigDSAKeyValue = getKeyData();
    if (abigDSAKeyValue == null)
      throw new InvalidKeySpecException("DSAKeyValue without P, Q, G or Y/X");


    KeyFactory keyfactory = KeyFactory.getInstance("DSA");
    DSAPrivateKeySpec dsaprivatekeyspec =
     new DSAPrivateKeySpec(abigDSAKeyValue[0],
                                abigDSAKeyValue[1],
                                abigDSAKeyValue[2],
                                abigDSAKeyValue[3]);
    DSAPrivateKey privateKey = (DSAPrivateKey)keyfactory.generatePrivate(dsaprivatekeyspec);
    return (privateKey);
  }

  /**
   * implement methods from base class.
   */
  public synchronized PublicKey getAsPublicKey()
   throws NoSuchAlgorithmException, InvalidKeyException,
          InvalidKeySpecException
  {
    // A null or private dsaKey falls through, so the key is rebuilt from the element's numbers.
    if (!(dsaKey instanceof PublicKey))
    {
        return getAsDSAPublicKey();
    }

    return ((PublicKey)dsaKey);
  }

  /**
   * implement methods from base class.
   */
  public synchronized PrivateKey getAsPrivateKey()
   throws NoSuchAlgorithmException, InvalidKeyException,
          InvalidKeySpecException
  {
    if (!(dsaKey instanceof PrivateKey))
    {
      return getAsDSAPrivateKey();
    }
    return ((PrivateKey)dsaKey);
  }

  /** This method creates a signature over the given data and returns it */
  public byte[] signData(byte[] abyte)
   throws NoSuchAlgorithmException, InvalidKeyException,
          SignatureException, InvalidKeySpecException
  {
    // Load service provider
    Signature signature = Signature.getInstance("SHA1withDSA");
    // If no DSA key yet, build it from the element.
    if(dsaKey == null)
    {
      // The derived key is stored in dsaKey. Later calls, verifySignature included, then see a
      // private key, and the element is not reset.
      dsaKey = this.getAsDSAPrivateKey();
    }

    // The check runs after derivation, so a public key that was held or just derived is rejected
    // before initSign.
    if(dsaKey instanceof DSAPublicKey)
    {
      throw new InvalidKeyException("Cannot sign data with your publickey..  Who would verify it?");
    }

    // Init the signature and feed it the source byte array.
    signature.initSign((DSAPrivateKey)dsaKey);
    signature.update(abyte);

    // Create the signature and return it.
    return (signature.sign());
  }
  /**
   * This method verifies the given data with the given signature
   * using ourself as the keys.
   */
  public boolean verifySignature(byte[] abyteSource, byte[] abyteSig)
   throws NoSuchAlgorithmException, InvalidKeyException,
          SignatureException, InvalidKeySpecException
  {
    // Load service provider
    Signature signature = Signature.getInstance("SHA1withDSA");

    // If no DSA key yet, build it from the element.
    if(dsaKey == null)
    {
      // As in signData, the derived key is stored in dsaKey, so a later signData call sees a
      // public key and throws.
      dsaKey = this.getAsDSAPublicKey();
    }

    if(dsaKey instanceof DSAPrivateKey)
    {
      throw new InvalidKeyException("Cannot verify a signature with your private key..  What is the value of a public-key signature?");
    }

    // Verify
    signature.initVerify((DSAPublicKey)dsaKey);
    signature.update(abyteSource);
    return signature.verify(abyteSig);
  }

  //=========================================================
  // Internal Class Private Methods
  //=========================================================

  private synchronized void makeElement()
  {
    // need data for assembly;
    if (dsaKey == null)
    {
      // Nothing is built, so getElement returns null.
      return;
    }

    // Create elements as needed..
    eltTopKeyValue = ops.createElementByExpandedName(doc, "ds",
     "http://www.w3.org/2000/09/xmldsig#", "KeyValue");

    eltDSAKeyValue = ops.appendElementByExpandedName(eltTopKeyValue,
     "http://www.w3.org/2000/09/xmldsig#", "ds", "DSAKeyValue");


    // Append the P element
    Element eltP = ops.appendElementByExpandedName(eltDSAKeyValue,
     "http://www.w3.org/2000/09/xmldsig#", "ds", "P");
    // toByteArray gives two's complement, which adds a leading zero byte when the top bit of the
    // magnitude is set.
    byte[] abyteP = dsaKey.getParams().getP().toByteArray();
    abyteP = fix2Complement(abyteP);
    eltP.appendChild(doc.createTextNode(EncodingHelper.encode(abyteP, encoding)));

    // Append the Q element
    Element eltQ = ops.appendElementByExpandedName(eltDSAKeyValue,
     "http://www.w3.org/2000/09/xmldsig#", "ds", "Q");
    byte[] abyteQ = dsaKey.getParams().getQ().toByteArray();
    abyteQ = fix2Complement(abyteQ);
    eltQ.appendChild(doc.createTextNode(EncodingHelper.encode(abyteQ, encoding)));

    // Append the G element
    Element eltG = ops.appendElementByExpandedName(eltDSAKeyValue,
     "http://www.w3.org/2000/09/xmldsig#", "ds", "G");
    byte[] abyteG = dsaKey.getParams().getG().toByteArray();
    abyteG = fix2Complement(abyteG);
    eltG.appendChild(doc.createTextNode(EncodingHelper.encode(abyteG, encoding)));


       // Append a Y or an X..
        if (dsaKey instanceof DSAPublicKey)
        {
          Element eltY = ops.appendElementByExpandedName(eltDSAKeyValue,
           "http://www.w3.org/2000/09/xmldsig#", "ds", "Y");
          byte[] abyteY = ((DSAPublicKey)dsaKey).getY().toByteArray();
          abyteY = fix2Complement(abyteY);
          eltY.appendChild(doc.createTextNode(EncodingHelper.encode(abyteY, encoding)));
        }
        else
        {
          Element eltX = ops.appendElementByExpandedName(eltDSAKeyValue,
           "http://www.w3.org/2000/09/xmldsig#", "ds", "X");
          byte[] abyteX = ((DSAPrivateKey)dsaKey).getX().toByteArray();
          abyteX = fix2Complement(abyteX);
          // X ignores the encoding field and is always Base64.
          eltX.appendChild(doc.createTextNode(EncodingHelper.encode(abyteX, BASE64_ENCODING)));
        }

    return;
  }

  /**
   * we have a byte of zero, due to the negative number problem of Java use
   * this method to fix the complement.
   */
  private byte[] fix2Complement(byte[] abyteSource)
  {
    // This strips exactly one leading zero byte. For example, 128 gives {0x00, 0x80} from
    // toByteArray, which becomes {0x80}, and zero gives {0x00}, which becomes an empty array. The
    // input must hold at least one byte, or this index throws.
    if(abyteSource[0] == 0)
    {
      byte[] ret = new byte[abyteSource.length - 1];
      System.arraycopy(abyteSource, 1, ret, 0, abyteSource.length -1);
      return ret;
    }

    return abyteSource;
  }

  /**
   * return a DSA Key Table. Key elements will be
   *  [0] = Y (or X), [1] = P, [2] = Q, [3] = G
   */
  private BigInteger[] getKeyData()
  {
        NodeList nlistP =
         eltDSAKeyValue.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "P");
        // getElementsByTagNameNS searches all descendants and only the first match is used. A
        // missing P, Q or G yields null, which the callers turn into InvalidKeySpecException.
        if (nlistP.getLength() < 1)
          return (null);

        NodeList nlistQ =
         eltDSAKeyValue.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Q");
        if (nlistQ.getLength() < 1)
          return (null);

        NodeList nlistG =
         eltDSAKeyValue.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "G");
        if (nlistG.getLength() < 1)
          return (null);

        NodeList nlistX =
         eltDSAKeyValue.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X");
        NodeList nlistY=
         eltDSAKeyValue.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Y");

        Element eltP = (Element)nlistP.item(0);
        Element eltQ = (Element)nlistQ.item(0);
        Element eltG = (Element)nlistG.item(0);
        Element eltX = (nlistX.getLength() >0) ? (Element)nlistX.item(0) : null;
        Element eltY= (nlistY.getLength() >0) ? (Element)nlistY.item(0) : null;

        Text txtP = null;
        Text txtQ = null;
        Text txtG = null;
        Text txtX = null;
        Text txtY= null;

        // Extract P
        NodeList nlistChildNodes = eltP.getChildNodes();
        int i = 0;
        // Only the first child of type TEXT_NODE is read. CDATA sections have a different node
        // type and are skipped, and a value split over several text nodes is cut at the first.
        for (i=0;i<nlistChildNodes.getLength();i++)
        {
          if (nlistChildNodes.item(i).getNodeType() == Node.TEXT_NODE)
          {
            txtP = (Text) nlistChildNodes.item(i);
            break;
          }
        }
        if (txtP == null)
          return null;

        // Extract Q
        nlistChildNodes = eltQ.getChildNodes();
        for (i=0;i<nlistChildNodes.getLength();i++)
        {
          if (nlistChildNodes.item(i).getNodeType() == Node.TEXT_NODE)
          {
            txtQ = (Text) nlistChildNodes.item(i);
            break;
          }
        }
        if (txtQ == null)
          return null;

        // Extract G
        nlistChildNodes = eltG.getChildNodes();
        for (i=0;i<nlistChildNodes.getLength();i++)
        {
          if (nlistChildNodes.item(i).getNodeType() == Node.TEXT_NODE)
          {
            txtG = (Text) nlistChildNodes.item(i);
            break;
          }
        }
        if (txtG == null)
          return null;

        // Extract X
        if (eltX != null)
        {
          nlistChildNodes = eltX.getChildNodes();
          for (i=0;i<nlistChildNodes.getLength();i++)
          {
            if (nlistChildNodes.item(i).getNodeType() == Node.TEXT_NODE)
            {
              txtX = (Text) nlistChildNodes.item(i);
              break;
            }
          }
        }
        // Extract Y
        if (eltY != null)
        {
          nlistChildNodes = eltY.getChildNodes();
          for (i=0;i<nlistChildNodes.getLength();i++)
          {
            if (nlistChildNodes.item(i).getNodeType() == Node.TEXT_NODE)
            {
              txtY = (Text) nlistChildNodes.item(i);
              break;
            }
          }
        }

        byte[] abyte = null;

        // Now, Assemble the Table..
        if (txtY != null)
        {
          // Y is preferred over X when both are present. Decoding is always Base64, regardless of
          // the encoding field.
          abyte = EncodingHelper.decode(txtY.getNodeValue(), BASE64_ENCODING);
        }
        else
        if (txtX != null)
        {
          abyte = EncodingHelper.decode(txtX.getNodeValue(), BASE64_ENCODING);
        }
        else
          return (null);

        BigInteger[] abigDSAKeyValue = new BigInteger[4];
        // Y is in the bigintegers[0] place, even in X is used...
        abigDSAKeyValue[0] = new BigInteger(1, fix2Complement(abyte));

        // The P, Q & G values are always used and always returned
        abyte = EncodingHelper.decode(txtP.getNodeValue(), BASE64_ENCODING);
        abigDSAKeyValue[1] = new BigInteger(1, fix2Complement(abyte));

        abyte = EncodingHelper.decode(txtQ.getNodeValue(), BASE64_ENCODING);
        abigDSAKeyValue[2] = new BigInteger(1, fix2Complement(abyte));

        abyte = EncodingHelper.decode(txtG.getNodeValue(), BASE64_ENCODING);
        abigDSAKeyValue[3] = new BigInteger(1, fix2Complement(abyte));

        return (abigDSAKeyValue);
  }

}
