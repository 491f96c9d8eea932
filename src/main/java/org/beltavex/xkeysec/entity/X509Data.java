/*
 * Builds and reads a ds:X509Data element in the XML Signature namespace for one certificate or a
 * chain. The certificate and byte[] constructors create a fresh document and append children
 * chosen by a bit mask of FLAG_USE_* values. The Element constructor goes the other way and
 * decodes the ds:X509Certificate children back into certificates. x509Cert holds the main,
 * first-seen certificate, certChain holds every certificate when the source is bytes or an
 * element, and blnCertIncluded records whether a certificate element was written or read.
 * makeKeyInfo turns this state into an XKeyInfo carrying the certificates, a key name, and an RSA
 * or DSA key value.
 */
package org.beltavex.xkeysec.entity;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.EncodingDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.bouncycastle.asn1.ASN1OctetString;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This abstraction represents DOM view of X.509 certificate and its related data.
 *
 * @see org.beltavex.xkeysec.definitions.EncodingDefinitions
 * @see org.beltavex.xkeysec.definitions.DigSigDefinitions
 */
public class X509Data implements EncodingDefinitions, DigSigDefinitions
{

  /** Include the X509IssuerSerial element. */
  public static final short FLAG_USE_X509ISSUERSERIAL	= 0x0001;
  
  /** Include the X509SubjectName element. */
  public static final short FLAG_USE_X509SUBJECTNAME	= 0x0002;
  
  /** Include the X509SKI element (for a certificate with a SubjectKeyIdentifier). */
  public static final short FLAG_USE_X509SKI					= 0x0004;
  
  /** Include the base64 encoded X509Certificate element. */
  public static final short FLAG_USE_X509CERTIFICATE	= 0x0008;
  
  /** 全部使う口 */
  public static final short FLAGS_ALL_USAGE						=
      FLAG_USE_X509ISSUERSERIAL | FLAG_USE_X509SUBJECTNAME
    | FLAG_USE_X509SKI | FLAG_USE_X509CERTIFICATE;

  /** デフォルトで使う場合は、すべての使う口を使う。 */
  public static final short FLAGS_DEFAULT_USAGE				= FLAGS_ALL_USAGE;

  private DOMOps					ops										= DOMOps.getInstance();
  /**
   * The mask is ANDed with each FLAG_USE_* value; the default of all four bits, 0x000F, writes
   * every element type.
   */
  private short						creationFlag					= FLAGS_DEFAULT_USAGE;
  /**
   * Stays null after the CRL constructor, and after the Element constructor when no
   * X509Certificate child exists.
   */
  private X509Certificate	x509Cert							= null;
  /**
   * Only the byte[] and Element constructors set this; when it is null, makeKeyInfo falls back to
   * the single x509Cert.
   */
  private X509Certificate[]	certChain					= null;
  private X509CRL					x509CRL								= null;
  /**
   * parseCert returns early once this is non-null, so the DOM is built only once per object.
   */
  private Element					eltX509Data						= null;
  /**
   * Set when a certificate element has been written or parsed; addCertificate checks it so its own
   * extra certificate element is written at most once.
   */
  private boolean					blnCertIncluded				= false;

  /**
   * FLAGS_DEFAULT_USAGE で流す
   * see {@link #X509Data(X509Certificate,short) }*/
  public X509Data(final X509Certificate vx509Cert) throws CertificateException
  {
    // No flag check is done here, because the default mask already contains every usage bit.
    x509Cert = vx509Cert;
    parseCert();
  }

  public X509Data(final X509Certificate vx509Cert, final short vcreateFlags) throws CertificateException
  {
    x509Cert		= vx509Cert;
    creationFlag	= vcreateFlags;

    // Rejects masks with none of the four known bits; for example 0x0010 & 0x000F is 0 and throws,
    // while 0x0003 passes.
    if (0 == (vcreateFlags & FLAGS_ALL_USAGE)) 
    {
      throw new CertificateException("NO USAGES SPECIFIED (e.g. X509IssuerSerial)");
    }
    
    parseCert();
  }

  /**
   * Builds X509Data from an encoded certificate chain.
   * The first certificate becomes the main certificate.
   */
  public X509Data(final byte[] abyteSource, final short vcreateFlags) throws CertificateException
  {
  	creationFlag = vcreateFlags;

    final ByteArrayInputStream baInStream = new ByteArrayInputStream(abyteSource);
    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
  	// Reads every certificate in the byte stream; the iterator's order decides which one becomes
  	// the main certificate.
  	final Collection colCert = certFactory.generateCertificates(baInStream);
  	  	
    // The array is sized to the parsed count and filled in iterator order, so certChain[0] is the
    // main certificate.
    certChain = new X509Certificate[colCert.size()];

    final Iterator iterCerts = colCert.iterator();

    boolean blnNotGet = true;
    int i = 0;

		while (iterCerts.hasNext()) {
		  final X509Certificate tempX509Cert = (X509Certificate)iterCerts.next();
		  certChain[i++] = tempX509Cert;

		  // Only the first certificate goes through parseCert, which creates the document and the
		  // X509Data root. Each later one is appended to that same root by addCertificate with the
		  // same mask; with three certificates and FLAGS_ALL_USAGE, the root ends up holding three
		  // sets of child elements.
		  if (blnNotGet) {
		    x509Cert = tempX509Cert;
		    parseCert();
		    blnNotGet = false;
		  } else {
		    addCertificate(tempX509Cert, vcreateFlags);
		  }
		}
  }

  /**
   * vcreateFlags := FLAGS_ALL_USAGE
   * see {@link #X509Data(byte[],short) }
   */
  public X509Data(final byte[] abyteSource) throws CertificateException
  {
    this(abyteSource, FLAGS_ALL_USAGE);
  }

  public X509Data(final X509CRL vx509CRL) throws CertificateException
  {
    x509CRL = vx509CRL;
    parseCRL();
  }

  public X509Data(final Element element) throws CertificateException
  {
    eltX509Data = element;
    parseElement();
  }

	public void addCertificate(final X509Certificate vx509Cert, final short vcreateFlag) throws CertificateException {
		// Along the byte[] constructor path, parseCert has already set blnCertIncluded whenever
		// the certificate bit is on, so this branch is skipped and only addCert runs.
		if (((FLAG_USE_X509CERTIFICATE & vcreateFlag) != 0) && !blnCertIncluded) {
		  // Requires eltX509Data to be non-null, which the certificate, byte[] and Element
		  // constructors ensure but the CRL constructor does not.
		  final Document doc = eltX509Data.getOwnerDocument();
		  final Element eltX509Cert = ops.appendElementByExpandedName(doc, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509Certificate");
		  final byte [] abtyeX509Cert = vx509Cert.getEncoded();
		  final String strBaseX509Cert = EncodingHelper.encode(abtyeX509Cert, BASE64_ENCODING);
		  final Text txtTemp = doc.createTextNode(strBaseX509Cert);
		  eltX509Cert.appendChild(txtTemp);
      blnCertIncluded = true;
		}

		addCert(vx509Cert, eltX509Data, vcreateFlag);
	}

  public Element getElement()
  {
    return eltX509Data;
  }

  public	X509Certificate	getCertificate()
  {
    return x509Cert;
  }

  public	X509Certificate[] getCertChain()
  {
    return certChain;
  }

	public XKeyInfo makeKeyInfo(final String vstrKeyName) throws CertificateException
	{
	  Document doc	= null;
		try {
		  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		  // Namespace awareness is switched on so the elements the key-info classes create in this
		  // document keep their namespaces.
		  dbf.setNamespaceAware(true);
		  DocumentBuilder domparser = dbf.newDocumentBuilder();  //throws ParserConfigurationException
		  doc = domparser.newDocument();
		} catch (Exception e) { e.printStackTrace(); }

	  final XKeyInfo xkeyinfo		= new XKeyInfo(doc);

		// Every chain certificate is added in array order; without a chain, only the main
		// certificate is added.
		if (certChain != null) {
		  for (int i=0; i<certChain.length; i++) xkeyinfo.addX509(certChain[i]);
		} else {
		  xkeyinfo.addX509(x509Cert);
		}

		xkeyinfo.setKeyName(vstrKeyName);
		// The key value comes from the main certificate only, even when a chain is present.
		final PublicKey	publickey = x509Cert.getPublicKey();

		// Only RSA and DSA public keys are handled; any other key type raises a
		// CertificateException naming its class.
		if (!(publickey instanceof RSAPublicKey) && !(publickey instanceof DSAPublicKey))
		{
		  throw new CertificateException("No handler for " + publickey.getClass());
		}
		else if (publickey instanceof RSAPublicKey)
		{
		  final RSAPublicKey rsapublickey = (RSAPublicKey)publickey;
		  xkeyinfo.setKeyValue(new XRSAKeyValue(doc, rsapublickey));
		}
		else
		{
		  final DSAPublicKey dsapublickey = (DSAPublicKey)publickey;
		  xkeyinfo.setKeyValue(new XDSAKeyValue(doc, dsapublickey));
		}

		return xkeyinfo;
	}

  /**
   * build a DOM structure using the X.509 Certificate 
   * <br>
   *   stores DOM structure into class variables.
   */
	private void parseCert() throws CertificateException {
	  // Keeps repeated calls from building a second document; in the byte[] constructor this is
	  // null only on the first certificate.
	  if (null != eltX509Data) return;

	  Document doc = DOMOps.createDocument();
	  // The X509Data element is appended to the new empty document, so it serves as that
	  // document's root.
	  eltX509Data = ops.appendElementByExpandedName(doc, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509Data");
	  addCert(x509Cert, eltX509Data, creationFlag);
	}

	/**
	 *  Appends the child elements selected by vcreationFlag for the certificate.
	 */
	private void addCert(final X509Certificate vx509Cert, final Element veltX509, final short vcreationFlag) throws CertificateException {
	  final Document doc = veltX509.getOwnerDocument();

  	// The issuer name is written with getName, and the serial number in base 10; for example, a
  	// serial of 255 is written as "255".
  	if ((vcreationFlag & FLAG_USE_X509ISSUERSERIAL) != 0) {
		  final Element eltX509IS			= ops.appendElementByExpandedName(veltX509, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509IssuerSerial");
		  Element eltX509IS_C			= ops.appendElementByExpandedName(eltX509IS, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509IssuerName");
		  Text txtTemp = doc.createTextNode(vx509Cert.getIssuerDN().getName());
		  eltX509IS_C.appendChild(txtTemp);
		  eltX509IS_C = ops.appendElementByExpandedName(eltX509IS, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509SerialNumber");
		  txtTemp = doc.createTextNode(vx509Cert.getSerialNumber().toString(10));
		  eltX509IS_C.appendChild(txtTemp);
  	}

  	if ((vcreationFlag & FLAG_USE_X509SUBJECTNAME) != 0) {
		  final Element eltX509SubN = ops.appendElementByExpandedName(veltX509, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509SubjectName");
		  final Principal	prin = vx509Cert.getSubjectDN();
		  final Text txtTemp = doc.createTextNode(prin.getName());
		  eltX509SubN.appendChild(txtTemp);
    }

  	// X509SKI is written only when both the flag is set and the certificate actually carries the
  	// extension; otherwise the flag is silently ignored for that certificate.
  	if ((vcreationFlag & FLAG_USE_X509SKI) != 0 && vx509Cert.getExtensionValue("2.5.29.14") != null) {
		  final Element eltX509SKI = ops.appendElementByExpandedName(veltX509, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509SKI");
		  // the key identifier of the SubjectKeyIdentifier extension, out of its DER OCTET STRINGs
		  final byte [] abyteSKI = ASN1OctetString.getInstance(ASN1OctetString.getInstance(vx509Cert.getExtensionValue("2.5.29.14")).getOctets()).getOctets();
		  final String strBase64SKI = EncodingHelper.encode(abyteSKI, BASE64_ENCODING);
		  final Text txtTemp = doc.createTextNode(strBase64SKI);
		  eltX509SKI.appendChild(txtTemp);
  	}

  	if ((vcreationFlag & FLAG_USE_X509CERTIFICATE) != 0) {
		  final Element eltX509Cert = ops.appendElementByExpandedName(veltX509, "http://www.w3.org/2000/09/xmldsig#", "ds", "X509Certificate");
		  final byte [] abyteX509Cert = vx509Cert.getEncoded();
		  final String strBase64X509Cert = EncodingHelper.encode(abyteX509Cert, BASE64_ENCODING);
		  final Text txtTemp = doc.createTextNode(strBase64X509Cert);
		  eltX509Cert.appendChild(txtTemp);
      // Marks that a certificate element now exists, which stops addCertificate from appending its
      // own extra one later.
      blnCertIncluded = true;
		}
	}

  /** CRL からは DOM 構造を作らない（何もしない）。 */
  private void parseCRL()
  {
  }

  /**
   * XML を パースして
   * x509Cert に X509証明書を、同時に
   * certChain を X509証明書のリストに埋める
   */
	private void parseElement() throws CertificateException {
		// Only direct children are scanned; non-element nodes, and elements such as
		// X509IssuerSerial, are passed over.
		final NodeList	nlistX509DataChildren = eltX509Data.getChildNodes();
		// This Vector will hold the certificates an eventual construction of the certificate chain
		final Vector vectorX509Certs = new Vector();

		// Look for the X509Certificate elements
		for (int i=0; i<nlistX509DataChildren.getLength(); i++) {
		  final Node	nodeX509DataChild	= nlistX509DataChildren.item(i);

		  if (nodeX509DataChild.getNodeType() == Node.ELEMENT_NODE) {
		    final Element	eltX509DataChild	= (Element) nodeX509DataChild;

		    // Matching is by local name only, so an X509Certificate element in any namespace is
		    // accepted.
		    if (ops.getLocalName(eltX509DataChild).equals("X509Certificate")) {
		      final NodeList	nlistX509CertChildren = eltX509DataChild.getChildNodes();
		      Text text = null;

		      for (int j=0; j<nlistX509CertChildren.getLength(); j++) {
		        final Node	nodeX509CertChild	= nlistX509CertChildren.item(j);
		        // Only the first Text child is decoded; any later text nodes inside the same
		        // element are not read.
		        if (nodeX509CertChild.getNodeType() == Node.TEXT_NODE) {
		          text = (Text) nodeX509CertChild;
		          break;
		        }
		      }

		      if (text == null) {
		        // A single X509Certificate element without text aborts the whole parse with a
		        // CertificateException.
		        throw new CertificateException("NO BASE64 ENCODED CERTIFICATE DATA");
		  		} else {
		  		  X509Certificate mx509Cert = null;
		  		  final byte [] abyteX509Cert = EncodingHelper.decode(text.getNodeValue(), BASE64_ENCODING);
		  		  final ByteArrayInputStream baInStream = new ByteArrayInputStream(abyteX509Cert);
				    final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		  		  // Bad Base64 content or bad DER bytes surface here as a CertificateException
		  		  // from the factory, which propagates out of the constructor.
		  		  mx509Cert = (X509Certificate)certFactory.generateCertificate(baInStream);

		  		  // The first certificate found becomes the main certificate
		  		  if (x509Cert == null) {
		  		    // The first certificate in document order becomes the main one, and finding it
		  		    // also sets blnCertIncluded.
		  		    x509Cert = mx509Cert;
              blnCertIncluded = true;
		  		  }

		  		  // Stick it on the end of the vector
		  		  vectorX509Certs.addElement(mx509Cert);
		  		}
		    }
		  }
		}

		// Now convert from the vector to the array
		if (vectorX509Certs.size() > 0) {
		  // certChain stays null when no certificate was found; otherwise it holds the
		  // certificates in document order.
		  certChain = new X509Certificate[vectorX509Certs.size()];
		  vectorX509Certs.copyInto(certChain);
		}
	}
}
