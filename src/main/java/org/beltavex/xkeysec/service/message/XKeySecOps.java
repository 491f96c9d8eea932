/*
 * Reads fields out of XKMS request elements and builds, signs and checks the signed parts of XKMS
 * response documents. The static readers pull the key name, transaction id, key info and requested
 * Respond values from a request, and addXKMSElement appends elements in the xkms namespace.
 * makeKeyInfo combines a parsed request with a KeyResource to fill the response key info, and
 * signResponse then signs the finished document with the service key. The verifyRequest overloads
 * check Signature elements against either a public key or raw shared key bytes. The getMac-based
 * helpers derive shared keys and pass phrases from secrets, and the two pass phrase helpers chain
 * together.
 */
package org.beltavex.xkeysec.service.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

import javax.crypto.spec.SecretKeySpec;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.entity.XDSAKeyValue;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.entity.XKeyValue;
import org.beltavex.xkeysec.entity.XRSAKeyValue;
import org.beltavex.xkeysec.exception.XKeySecIllegalArgException;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.exception.XKeySecKeyResourceErrorException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.ops.DigSigner;
import org.beltavex.xkeysec.ops.EncodingHelper;
import org.beltavex.xkeysec.ops.UtfDataOutputStream;
import org.beltavex.xkeysec.ops.XHMAC_SHA1;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XKeySecOps
	implements DigSigDefinitions, XKMSDefinitions {

    /**
     * Shared DOMOps instance used by every static helper here; XKeySecServiceRecover also reaches
     * it directly as XKeySecOps.ops.
     */
    static DOMOps ops = DOMOps.getInstance();
    
    private static String verifyName= "http://xkeysec.example/";
  
  public static XKMSKeyName getXKMSKeyName(Element vRoot){
  	 
  	 // The name comes from the xmldsig KeyName element that locateElement finds under vRoot, and
  	 // is wrapped as-is in an XKMSKeyName.
  	 Element eltKeyName= ops.locateElement(vRoot, "http://www.w3.org/2000/09/xmldsig#", "KeyName");
     String strKeyName =ops.stringValueOfNode(eltKeyName);
     XKMSKeyName xKeyName =new XKMSKeyName(strKeyName);
     
     return xKeyName;
  }
  
  
  public static String getTID(Element vRoot){
  	 
  	 Element eltTID= ops.locateElement(vRoot, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "TransactionID");
     String strTID =ops.stringValueOfNode(eltTID);
     return strTID;
  }
  
 
  public static XKeyInfo getKeyInfo(Element vRoot){
  	 
  	 Element eltKeyInfo= ops.locateElement(vRoot, "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
     XKeyInfo xKeyInfo =new XKeyInfo(eltKeyInfo);
     xKeyInfo.getElement();           
     return xKeyInfo;
  }
  
  
  public static String[] getResponds(Element vRoot){
  	 
  	 // getElementsByTagNameNS searches all descendants of vRoot in document order, so the array
  	 // keeps that order and has length zero when no Respond element exists.
  	 NodeList nlist = vRoot.getElementsByTagNameNS("http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","Respond");
     String[] astrRespond =new String[nlist.getLength()];
     
  	 for(int i =0;i<nlist.getLength();i++)
  	     astrRespond[i]=ops.stringValueOfNode(nlist.item(i));
     return astrRespond;     
  }

  public static Element addXKMSElement(Node vparent, String vlocalname) {
    // The new element gets the prefix "xkms" and is returned so callers can append children to it.
    return ops.appendElementByExpandedName(vparent, "http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd", "xkms", vlocalname);
  }  

  
  /**
   * The key named by getsigKeyName supplies both the private key and the signature method, which
   * is the key's algorithm name, e.g. "RSA". The reference "#ref_Signed" targets the element whose
   * Id is "ref_Signed", which XKeySecServiceLocRes sets on LocateResult. Failures inside the try
   * are wrapped in XKeySecIllegalArgException, while failures from getPrivateKey propagate
   * unchanged.
   */
  public void signResponse(Document docResponse, KeyResource keyresource) throws Exception{

        String keyname = keyresource.getsigKeyName();
        
        PrivateKey signKey = keyresource.getPrivateKey(keyname,null);
        
        
        String strAlg = signKey.getAlgorithm();

        try {
            DigSigner digsigner= new DigSigner(docResponse,keyname);
            digsigner.setSigMethod(strAlg);
            digsigner.setReferenceURI("#ref_Signed", true);

            Element eltTemp = docResponse.getDocumentElement();
            // The Signature element is attached as the last child of the document element before
            // sign runs, so it is already in the tree when signing happens.
            eltTemp.appendChild(digsigner.getElement());
            digsigner.sign(signKey);
         
        } catch (Exception e) {
            e.printStackTrace();
            throw new XKeySecIllegalArgException(e);
        }

  }
  
 
  
  /**
   * Returns the result of digsigner.verify. Any exception during verification is printed and
   * turned into false, so a caller sees an error and a mismatch alike.
   */
  public static boolean verifyRequest(Node node, Element eltSig, PublicKey vpublickey){
  	
    System.out.println("Begin to Verify the POP...");
    
    try {
   
     DigSigner digsigner = new DigSigner();

     boolean blnResult = digsigner.verify(eltSig, vpublickey);
     
     System.out.println("ProofOfPossesion is Authenticated!");

   
    return blnResult;
    
    } catch (Exception e) {
            e.printStackTrace();
    	    return false; 
        }

  }
  
  
  public static boolean verifyRequest(Node node, Element eltSig, byte[] sharedKey){
  	
    System.out.println("The Service is verifying the KeyBindingAuth...");
    
    
    try {
    // Wraps the bytes under the algorithm label "RAW"; makeSharedKey produces such bytes from a
    // shared secret.
    SecretKeySpec sks = new SecretKeySpec(sharedKey, "RAW");
    DigSigner digsigner = new DigSigner();

     boolean blnResult = digsigner.verify(eltSig, sks);
     System.out.println("KeyBindingAuth is Authenticated!");
     
    return blnResult;
    
    } catch (Exception e) {
            e.printStackTrace();
    	      return false;  
    }
  }
  
   /**
    * The key is chosen by precedence: a non-empty key name in the request wins, and otherwise the
    * request's public key is used with its name looked up in keyresource. If neither is present,
    * every Respond entry adds nothing. Each Respond value then selects content: "KeyName",
    * "KeyValue", "X509Cert" (the first certificate) or "X509Chain" (all certificates).
    * Unrecognised values are ignored, and repeated values add their content again.
    */
   public XKeyInfo makeKeyInfo(XKeySecServiceRequest xRequest, Document docResponse, KeyResource keyresource)
    throws XKeySecKeyResouceNotFoundException, XKeySecKeyResourceErrorException, Exception {
        PublicKey publickey = null;
        String keyname = null;      
        X509Certificate[] x509Certs = null;
        XKeyValue xkeyvalue = null;
        String strKeyName = xRequest.getXKeyName().getKeyName();
        
        PublicKey requestPublicKey = xRequest.getXKeyInfo().getAsPublicKey();

        if (strKeyName != null && !"".equals(strKeyName)) {
            keyname = strKeyName; 
            publickey = keyresource.getPublicKey(strKeyName);
            x509Certs = keyresource.getX509CertChain(strKeyName);
        } else if (requestPublicKey != null) {
            keyname = keyresource.getKeyName(requestPublicKey);
            publickey = requestPublicKey;
            x509Certs = keyresource.getX509CertChain(requestPublicKey);
        }

        XKeyInfo xKeyInfo = new  XKeyInfo(docResponse);

        String[] respond = xRequest.getResponds();
        // A missing Respond list yields null rather than an empty XKeyInfo.
        if (respond == null)
            return null;
        for (int i = 0; i < respond.length; i++) {
            if ("KeyName".equals(respond[i])) {
                if (keyname != null) {
                    xKeyInfo.setKeyName(keyname);
                }
            } else if ("KeyValue".equals(respond[i])) {
                if (publickey != null) {
                    // The algorithm name picks the encoding: "RSA" gives XRSAKeyValue and "DSA"
                    // gives XDSAKeyValue. Any other name, e.g. "EC", throws and aborts the whole
                    // build.
                    if ("RSA".equals(publickey.getAlgorithm()))
                        xkeyvalue = new XRSAKeyValue(docResponse, (RSAKey) publickey);
                    else if ("DSA".equals(publickey.getAlgorithm()))
                        xkeyvalue = new XDSAKeyValue(docResponse, (DSAKey) publickey);
                    else
                        throw new Exception("Cannot handle keys of '" + publickey.getAlgorithm() + "' algorithm");                   
                        xKeyInfo.setKeyValue(xkeyvalue);                   
                }
            } else if ("X509Cert".equals(respond[i])) {
                if (x509Certs != null) {
                     // Only element 0 of the chain is added; an empty array here throws
                     // ArrayIndexOutOfBoundsException.
                     xKeyInfo.addX509(x509Certs[0]);
                }
            } else if ("X509Chain".equals(respond[i])) {
                if (x509Certs != null) {
                    for (int j = 0; j < x509Certs.length; j++)
                        xKeyInfo.addX509(x509Certs[j]);
                }
            }

        }

        return xKeyInfo;
    }

	public static String getElemntValue(Document doc, String namespaceURI, String tagName) {
        // Returns null when no matching element exists, otherwise the element's string value.
        Element eltFocus = ops.locateElement(doc, namespaceURI, tagName);
        return (eltFocus == null) ? null : ops.stringValueOfNode(eltFocus);
    }
		
	public static byte[] getUTF(String s)	throws IOException{
										
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The bytes written by writeUTFOnly are collected in baos and returned as the HMAC input
		// for the key and pass phrase helpers below.
		UtfDataOutputStream udos = new UtfDataOutputStream(baos);
		
		udos.writeUTFOnly(s);			
							
		return baos.toByteArray();
     }
     
    
    public static byte[] makeSharedKey(String sharedSecret, boolean isSig)throws IOException{
  	
  	 XHMAC_SHA1 xhmac_sha1= new XHMAC_SHA1();
  	 byte[] abyteSource = getUTF(sharedSecret); 
  	 byte[] abyteResult;
  	 
  	 // The same secret yields two different keys: AUTH_HMAC_KEY is used when isSig is true and
  	 // PRIVATE_HMAC_KEY otherwise.
  	 if (isSig) abyteResult = xhmac_sha1.getMac(abyteSource,AUTH_HMAC_KEY);
             else abyteResult = xhmac_sha1.getMac(abyteSource,PRIVATE_HMAC_KEY);
  	
  	 return 	abyteResult;  	
  }
  
     
    public static String make2PassPhrase(String v1PassPhrase){
     	
     	// Applies the second round of makePassPhrase to an already-encoded first round. Base64
     	// decoding reverses the first round's encoding, so make2PassPhrase(makePassPhrase(s,
     	// false)) equals makePassPhrase(s, true).
     	byte[] abyteMid = EncodingHelper.decode(v1PassPhrase, EncodingHelper.BASE64_ENCODING);	
	 	XHMAC_SHA1 xhmac_sha1 = new XHMAC_SHA1();
	 	byte[] abyteResult = xhmac_sha1.getMac(abyteMid,PASS_REGISTER_HMAC_KEY);   
	 	String str2PassPhrase = EncodingHelper.encode(abyteResult, EncodingHelper.BASE64_ENCODING);
     	
     	return str2PassPhrase;
     }
     
    
    public static String makePassPhrase(String strSource, boolean isTwice)throws IOException {

		String strPassPhrase = null;
		byte[] abyteSource = getUTF(strSource);

		XHMAC_SHA1 xhmac_sha1 = new XHMAC_SHA1();
		// The first round always uses PASS_NORMALIZE_HMAC_KEY. When isTwice is true, its raw
		// bytes, not the Base64 text, feed the second round under PASS_REGISTER_HMAC_KEY.
		byte[] abyteOnce = xhmac_sha1.getMac(abyteSource,
				PASS_NORMALIZE_HMAC_KEY);

		if (!isTwice)
			strPassPhrase = EncodingHelper
					.encode(abyteOnce, EncodingHelper.BASE64_ENCODING);
		else {
			byte[] abyteTwice = xhmac_sha1.getMac(abyteOnce,
					PASS_REGISTER_HMAC_KEY);
			strPassPhrase = EncodingHelper.encode(abyteTwice,
					EncodingHelper.BASE64_ENCODING);
		}
		return strPassPhrase;
	}

}
