/*
 * Constants for the XKMS layer: configuration file paths, result codes, element names, namespace
 * URIs and prefixes, respond and status values, key usages, work modes, algorithm names and four
 * one-byte keys. They sit in an interface, so implementing classes use them without qualification,
 * and each String value is inlined into callers at compile time. Values overlap with
 * DigSigDefinitions, for example Exponent, Modulus, RSAKeyValue, RetrievalMethod and X509Data, so
 * a class implementing both must qualify those names.
 */
package org.beltavex.xkeysec.definitions;

/**
 * XKeySec Constants
 */
public interface XKMSDefinitions  {
	//system property key of the user's home directory, and property file paths
	public final static String USER_HOME = "user.home";
	/**
	 * Three fixed absolute paths reached by index. Callers using ConfigFile[0], [1] or [2] depend
	 * on this order, and USER_HOME is not combined with them here.
	 */
	public final static String ConfigFile[] = {"d:/XKeySec/KeyStoreDB.properties","d:/XKeySec/XKeySec.store","d:/XKeySec/Policy.properties"};
	//element names	with out prefix
	public final static String ATTR_ID                 ="Id";
	/**
	 * Six result values. STATUS_PENDING below has the same text as RESULT_PENDING, so the string
	 * alone does not tell a result from a key status.
	 */
	public final static String RESULT_FAILURE 					="Failure";
	public final static String RESULT_INCOMPLETE 				="Incomplete";
	public final static String RESULT_NOMATCH 					="NoMatch";
	public final static String RESULT_PENDING 					="Pending";
	public final static String RESULT_REFUSED 					="Refused";
	public final static String RESULT_SUCCESS 					="Success";
	
	public final static String TAG_ANSWER 				= "Answer";
	public final static String TAG_AUTHINFO 				= "AuthInfo";
	public final static String TAG_AUTHSERVERINFO   ="AuthServerInfo";
	public final static String TAG_AUTHUSERINFO     ="AuthUserInfo";
	public final static String TAG_COMMONNAME 			= "CommonName";
	public final static String TAG_CORPCOMPANY 			= "CorpCompany";
	public final static String TAG_COUNTRY 				= "Country";
	public final static String TAG_EXPONENT 				= "Exponent";
	public final static String TAG_HMACSHA1 				= "HmacSHA1";
	public final static String TAG_KEYBINDINGAUTH   ="KeyBindingAuth";
	public final static String TAG_KEYBINDING 			= "KeyBinding";
	/**
	 * This constant and TAG_PROTOTYPE both resolve to Prototype, so either name produces the same
	 * element, and changing one leaves the other as it was.
	 */
	public final static String TAG_KEYBINDINGREQUEST = "Prototype";
	public final static String TAG_PROTOTYPE 		= "Prototype";
	public final static String TAG_KEYID            ="KeyID";
	public final static String TAG_KEYUSAGE 				= "KeyUsage";
	public final static String TAG_LOCALITY 				= "Locality";
	public final static String TAG_LOCATE 							= "Locate";
	public final static String TAG_LOCATERESULT 	= "LocateResult";
	public final static String TAG_MGMTDATA             ="MgmtData";
	public final static String TAG_MODULUS            ="Modulus";
	public final static String TAG_NOTAFTER 			= "NotAfter";
	public final static String TAG_NOTBEFORE 			= "NotBefore";
	public final static String TAG_ORGUNIT 				= "OrgUnit";
	public final static String TAG_PASSPHRASEAUTH        ="PassPhraseAuth";
	public final static String TAG_PASSPHRASE 			= "PassPhrase";
	public final static String TAG_PGPDATA              ="PGPData";
	public final static String TAG_PKCS10               ="PKCS10";
	public final static String TAG_PRIVATE              ="Private";
	public final static String TAG_PROCESSINFO             ="ProcessInfo";
	public final static String TAG_PROOFOFPOSSESSION       ="ProofOfPossession";
	public final static String TAG_QUERY                 ="Query";
	public final static String TAG_REGISTER 			= "Register";
	public final static String TAG_REGISTERRESULT 			= "RegisterResult";
	public final static String TAG_RESPOND             ="Respond";
	public final static String TAG_RESULTCODE 			= "ResultCode";
	public final static String TAG_REVOKE 				= "Revoke";
	public final static String TAG_REVOKERESULT 	= "RevokeResult";
	public final static String TAG_RECOVER 				= "Recover";
	public final static String TAG_RECOVERRESULT 	= "RecoverResult";
	public final static String TAG_REISSUE 				= "Reissue";
	public final static String TAG_REISSUERESULT 	= "ReissueResult";
	public final static String TAG_RESULT 				= "Result";
	public final static String TAG_RETRIEVALMETHOD 		= "RetrievalMethod";
	public final static String TAG_RSAKEYVALUE          ="RSAKeyValue";
	public final static String TAG_SPKIDATA             ="SPKIData";
	public final static String TAG_STATE 				      ="State";
	public final static String TAG_STATUS               ="Status";
	/**
	 * The only element name here in lower case. XML names are case-sensitive, so it must stay
	 * exactly string.
	 */
	public final static String TAG_STRING               ="string";
	public final static String TAG_TRANSACTIONID 				= "TransactionID";
	public final static String TAG_VALIDATERESULT 		= "ValidateResult";
	public final static String TAG_VALIDATE 				= "Validate";
	public final static String TAG_VALIDITYINTERVAL= "ValidityInterval";
	public final static String TAG_X509DATA             ="X509Data";
	public final static String TAG_ERRORINFO = "ErrorInfo";
	public final static String TAG_ERRORDESCRIPTION = "ErrorDescription";
	public final static String TAG_XKMSSERVICE_NAME = "XKMSService";
	/**
	 * XKMS namespace URI, paired with PREFIX_XKMS. A qualified name such as xkms:Locate is
	 * PREFIX_XKMS, a colon and TAG_LOCATE.
	 */
	public final static String XMLNS_XKMS = "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd";
	public final static String XMLNS_EMPTY = "";
	public final static String PREFIX_XKMS = "xkms";
		
	//Kinds of Key information which may be resent
	public final static String RESPOND_KEYNAME=	        "KeyName";
	public final static String RESPOND_KEYVALUE=	        "KeyValue";
	/**
	 * Respond values are not all element names: this one is X509Cert while the signature element
	 * is X509Certificate, so they cannot stand in for tag constants.
	 */
	public final static String RESPOND_X509CERT=	        "X509Cert";
	public final static String RESPOND_X509CHAIN=	        "X509Chain";
	public final static String RESPOND_X509CRL=	        "X509CRL";
	public final static String RESPOND_OCSP=	        "OCSP";
	public final static String RESPOND_RETRIEVALMETHOD=   "RetrievalMethod";
	public final static String RESPOND_MGMTDATA=          "MgmtData";
	public final static String RESPOND_PGP=	        "PGP";
	public final static String RESPOND_PGPWEB=	        "PGPWeb";
	public final static String RESPOND_SPKI=              "SPKI";
	public final static String RESPOND_MULTIPLE=	        "Multiple";
	public final static String RESPOND_PRIVATE=	        "Private";
	public final static String RESPOND_SIGNEDRESULT=      "SignedResult";
	public final static String RESPOND_VALIDITYINTERVAL=  "ValidityInterval";
	public final static String RESPOND_KEYUSAGE=          "KeyUsage";
	public final static String RESPOND_STATUS=            "Status";

	
	//kinds of key status value which may be used
	public final static String STATUS_VALID=	     "Valid";
	public final static String STATUS_INVALID=	     "Invalid";
	public final static String STATUS_INDETERMINATE ="Indeterminate";
	public final static String STATUS_PENDING=	     "Pending";
	
	//key usage which specify what the key may be used	
	public final static String KEYUSAGE_ENCRYPTION="Encryption";
	/**
	 * The text Signature equals DigSigDefinitions.TAG_SIGNATURE, but here it names a key use, not
	 * an element.
	 */
	public final static String KEYUSAGE_SIGNATURE="Signature";
	public final static String KEYUSAGE_EXCHANGE="Exchange";
	
	//user defined kinds of key information supported and element names
	public final static String TAG_RSAKEYPAIR=	        "RSAKeyPair";
	public final static String TAG_DSAKEYPAIR=	        "DSAKeyPair";
	/**
	 * PrivateExponent and PublicExponent are kept apart from TAG_EXPONENT, which is the plain
	 * Exponent name used inside RSAKeyValue.
	 */
	public final static String TAG_PRIVATEEXPONENT =   "PrivateExponent";
	public final static String TAG_PUBLICEXPONENT=	"PublicExponent";
	public final static String TAG_ENCRYPTEDKEY=	        "EncryptedKey";
	public final static String TAG_CIPHERDATA=	        "CipherData";
	public final static String PREFIX_XENC="xenc";
	/**
	 * This namespace string begins DigSigDefinitions.URI_ALGORITHM_3DES: that URI is XMLNS_XENC
	 * followed by des3-cbc.
	 */
	public final static String XMLNS_XENC = "http://www.w3.org/2001/04/xmlenc#";  
		
	/**
	 * The two work modes differ only by these short strings.
	 */
	public final static String WORK_MODE_CA = "CA";
	public final static String WORK_MODE_RA = "RA";
	
	/**
	 * RSA and DSA are also the standard algorithm names accepted by KeyPairGenerator.getInstance
	 * and KeyFactory.getInstance.
	 */
	public final static String KeyAlg_RSA = "RSA";
	public final static String KeyAlg_DSA = "DSA";
	/**
	 * Id value for the signed element. A same-document Reference points at it with the URI
	 * #ref_Signed.
	 */
	public final static String SIGNED_ELEMENT_ID = "ref_Signed";
	/**
	 * Four separate one-byte arrays, each holding its own value from 0x01 to 0x04, so no two of
	 * these keys are equal.
	 */
	public final static byte    AUTH_HMAC_KEY[] = {0x01};
	public final static byte    PASS_NORMALIZE_HMAC_KEY[] = {0x02};
	public final static byte    PASS_REGISTER_HMAC_KEY[] = {0x03};
	public final static byte    PRIVATE_HMAC_KEY[] = {0x04};
}
