/*
 * Holds element and attribute names, namespace URIs, algorithm identifiers and key-type URIs of
 * the XML Signature vocabulary as interface constants. Implementing classes use them without
 * qualification. Because they are compile-time constants, their values are copied into callers, so
 * a changed value needs every user recompiled. Several names repeat in XKMSDefinitions with equal
 * values, and a class implementing both interfaces gets an ambiguity error if it uses such a name
 * unqualified.
 */
package org.beltavex.xkeysec.definitions;

/**
 * Constants to reflect the XML Signature WD.
 */
public interface DigSigDefinitions {
	//element and attribute names 
	public final static String ATTR_ALGORITHM              ="Algorithm";
	/**
	 * XML attribute names are case-sensitive, so Id, URI and Type must keep their exact
	 * capitalisation.
	 */
	public final static String ATTR_ID                     ="Id";
	public final static String ATTR_URI                    ="URI";
	public final static String ATTR_TYPE                   ="Type";	
	public final static String ATTR_XMLNS = "xmlns";
	public final static String TAG_CANONICALIZATIONMETHOD  ="CanonicalizationMethod";
	public final static String TAG_DIGESTMETHOD            ="DigestMethod";
	public final static String TAG_DIGESTVALUE             ="DigestValue";
	public final static String TAG_KEYINFO                 ="KeyInfo";
	public final static String TAG_KEYNAME                 ="KeyName";
	public final static String TAG_KEYVALUE                ="KeyValue";
	/**
	 * In the XML Signature schema RSAKeyValue holds Modulus and Exponent children, and the P
	 * through PgenCounter names that follow are the children of DSAKeyValue.
	 */
	public final static String TAG_RSAKEYVALUE             ="RSAKeyValue";
	public final static String TAG_MODULUS                 ="Modulus";
	public final static String TAG_EXPONENT                ="Exponent";
	public final static String TAG_DSAKEYVALUE             ="DSAKeyValue";
	public final static String TAG_P                       ="P";
	public final static String TAG_Q                       ="Q";
	public final static String TAG_J                       ="J";
	public final static String TAG_G                       ="G";
	public final static String TAG_X                       ="X";
	public final static String TAG_Y                       ="Y";
	public final static String TAG_SEED                    ="Seed";
	public final static String TAG_PGENCOUNTER             ="PgenCounter";
	/**
	 * Unlike its neighbours this constant name is in mixed case, while XKMSDefinitions spells the
	 * same value TAG_X509DATA.
	 */
	public final static String TAG_X509Data 			   ="X509Data";
	public final static String TAG_X509ISSUERSERIAL        ="X509IssuerSerial";
	public final static String TAG_X509ISSUERNAME          ="X509IssuerName";
	public final static String TAG_X509SERIALNUMBER        ="X509SerialNumber";
	public final static String TAG_X509SUBJECTNAME         ="X509SubjectName";
	public final static String TAG_X509SKI                 ="X509SKI";
	public final static String TAG_X509CERTIFICATE         ="X509Certificate";
	public final static String TAG_X509CRL                 ="X509CRL";
	public final static String TAG_OBJECT                  ="Object";
	public final static String TAG_REFERENCE               ="Reference";
	public final static String TAG_RETRIEVALMETHOD         ="RetrievalMethod";
  	public final static String TAG_SIGNATURE               ="Signature";
	public final static String TAG_SIGNATUREMETHOD         ="SignatureMethod";
	public final static String TAG_SIGNATUREVALUE          ="SignatureValue";
	public final static String TAG_SIGNEDINFO              ="SignedInfo";
	public final static String TAG_TRANSFORM               ="Transform";
	public final static String TAG_TRANSFORMS              ="Transforms";
	public final static String TAG_XPATH                   ="XPath";
	//namespace value for namespace prefixes
	public final static String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";
	/**
	 * Namespace of the signature elements themselves, whereas XMLNS_NAMESPACE is the one DOM
	 * assigns to xmlns declaration attributes. The RSA, DSA and HMAC algorithm URIs below extend
	 * this string with a fragment, but the 3DES URI belongs to the XML Encryption namespace
	 * instead.
	 */
	public final static String XMLNS_DIGSIG                = "http://www.w3.org/2000/09/xmldsig#";
	
	//algorithm URIs
	//signature schemes
	public final static String URI_ALGORITHM_RSA           ="http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	public final static String URI_ALGORITHM_DSA           ="http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	//HMAC algorithm
	public final static String URI_ALGORITHM_HMAC          ="http://www.w3.org/2000/09/xmldsig#hmac-sha1";
	//encryption schemes
	public final static String URI_ALGORITHM_3DES          ="http://www.w3.org/2001/04/xmlenc#des3-cbc";	
	
	/**
	 * Each key type is XMLNS_DIGSIG followed by an element name; for example, XMLNS_DIGSIG plus
	 * TAG_RSAKEYVALUE gives KEYTYPE_RSA, so the two sets must change together.
	 */
	public final static String KEYTYPE_DSA								 ="http://www.w3.org/2000/09/xmldsig#DSAKeyValue";
	public final static String KEYTYPE_RSA                 ="http://www.w3.org/2000/09/xmldsig#RSAKeyValue";
	public final static String KEYTYPE_X509                ="http://www.w3.org/2000/09/xmldsig#X509Data";
	public final static String KEYTYPE_PGP                 ="http://www.w3.org/2000/09/xmldsig#PGPData";
	public final static String KEYTYPE_SPKI                ="http://www.w3.org/2000/09/xmldsig#SPKIData";
	public final static String KEYTYPE_MGMT                ="http://www.w3.org/2000/09/xmldsig#MgmtData";
	/**
	 * rawX509Certificate has no matching element-name constant here, unlike the other key types.
	 */
	public final static String KEYTYPE_RAWX509             ="http://www.w3.org/2000/09/xmldsig#rawX509Certificate";
	  //the prefix of the namespaces 
  public final static String PREFIX_DIGSIG = "ds";
}
