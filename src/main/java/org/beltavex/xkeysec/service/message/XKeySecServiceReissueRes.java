/*
 * Builds the signed XKMS ReissueResult document for a reissue request, and reads and writes key
 * records through the key resource. The constructor picks one of two builders from the request's
 * pending flag. When the flag is false, internalPendRegGen authenticates the request, updates the
 * stored key record and, depending on the trust policy's work mode, answers Valid with key details
 * or Pending. When the flag is true, internalRegGen reports on the record saved earlier under the
 * key name. Both builders put Result before KeyBinding under the root, set Result to Success,
 * Pending, NoMatch or Failure, and sign the finished document.
 */
package org.beltavex.xkeysec.service.message;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.beltavex.xkeysec.entity.EncryptedKey;
import org.beltavex.xkeysec.entity.X509Data;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.exception.XKeySecServiceFailureException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.beltavex.xkeysec.service.TrustPolicy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceReissueRes extends XKeySecServiceResponse
{
	/**
	 * Parsed request that both builders read for the key name, transaction ID, authentication
	 * signatures and requested response parts.
	 */
	private XKeySecServiceReissue xReiGen = null;
	/**
	 * Key information for the response, built by makeKeyInfo only while still null, so one
	 * instance builds it at most once.
	 */
	private XKeyInfo xKeyInfo;
	/**
	 * Certificate whose NotBefore and NotAfter fill ValidityInterval; it comes from the first
	 * X509Data in the key info, or from the key resource by key name when the key info has none.
	 */
	private X509Certificate x509Cert;

	/**
	 * The key resource is assigned before either builder runs because both read the trust policy
	 * or key records from it; the whole response is built and signed here, so getXML only hands
	 * back the finished document.
	 */
	public XKeySecServiceReissueRes(XKeySecServiceReissue xReiGen,KeyResource keyResource) throws Exception 
	{
		this.xReiGen = xReiGen;
		keyresource = keyResource;
		if (!this.xReiGen.getispending())
			internalPendRegGen();
		else internalRegGen();
	}
	public Document getXML()
	{
		return docResponse;
	}
	/**
	 * Authenticates a reissue and writes the key material. With a server KeyBindingAuth signature,
	 * that signature is checked with the shared-secret key; without it, the user's KeyBindingAuth
	 * signature and a proof-of-possession signature over the request public key are both checked.
	 * In CA mode the record becomes Valid and the response carries key info, the requested parts
	 * and, when the server generated a key pair, the encrypted private key; otherwise the record
	 * becomes Pending.
	 */
	private void internalPendRegGen()
	{
		System.out.println("Trust Service is generating Reissue Response...");
		TrustPolicy tp = keyresource.getTrustPlicy();
		docResponse = DOMOps.createDocument();
		docResponse.createProcessingInstruction("xml","version=\"1.0\" encoding=\"UTF-8\"");
		Element eltReissueResult = XKeySecOps.addXKMSElement(docResponse,"ReissueResult");		
		eltReissueResult.setAttribute( "Id","ref_Signed");	
		// Result sits ahead of KeyBinding in document order, and its text is filled in only once
		// the outcome is known.
		Element eltResult = XKeySecOps.addXKMSElement(eltReissueResult,"Result");
		
		Element eltKeyBinding = XKeySecOps.addXKMSElement(eltReissueResult,"KeyBinding");
		try 
		{
			Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding,"TransactionID");
			// The transaction ID is written before any check, so NoMatch and Failure responses
			// from the later checks still carry it.
			ops.setTextValue(eltTID,xReiGen.getTID(), docResponse);	
			String strKeyName = xReiGen.getXKeyName().getKeyName();
			PublicKey requestPublicKey = xReiGen.getXKeyInfo().getAsPublicKey(); 
			// The request must name the key or carry a public key; with neither it fails at once.
			if ((strKeyName == null || "".equals(strKeyName)) && requestPublicKey == null)
				throw new XKeySecServiceFailureException(xReiGen.getXML());
			
			// A key name with no stored record raises the dedicated exception, which is reported
			// as NoMatch rather than Failure.
			if  (keyresource.getItemValue("KeyName","KeyName",strKeyName)==null)
				throw new XKeySecKeyResouceNotFoundException("No such key !");
			
			String strRecoverSharedSecret = null;
			String strSharedSecret  = null;
			
			java.security.PrivateKey returnPrivateKey = null;
			// A key name is still required even when a public key came with the request, because
			// every later lookup and update is keyed by name.
			if (strKeyName==null || "".equals(strKeyName))
				throw new XKeySecServiceFailureException(xReiGen.getXML());
			
			strSharedSecret =keyresource.getItemValue("SharedSecret","KeyName",strKeyName);
			// Derives the authentication key from the stored shared secret; it checks the
			// KeyBindingAuth signatures, while the raw secret string later protects any returned
			// private key.
			byte[] abyteKeyAuth = XKeySecOps.makeSharedKey(strSharedSecret, true);
			// A server-side KeyBindingAuth signature selects the server path, which needs no
			// public key from the request.
			if (xReiGen.eltAuthServer_KeyAuth_Sig != null)
			{
				if (!XKeySecOps.verifyRequest(xReiGen.getXML(),xReiGen.eltAuthServer_KeyAuth_Sig,abyteKeyAuth))
					throw new XKeySecServiceFailureException(xReiGen.getXML());
				if (tp.getWorkMode().equalsIgnoreCase("CA"))
				{
					// In CA mode a fresh key pair of the policy's algorithm is stored under the
					// key name, and its private half is returned encrypted further down.
					KeyPair kp = keyresource.addKeyEntry(null,null,tp.getKeyAlg(),strKeyName,null);
					returnPrivateKey = kp.getPrivate();
				}
			} else
			{
				// The user path needs the request public key, both to verify the proof of
				// possession and to be stored as KeyBase64 and KeyAlg.
				if (requestPublicKey == null)
					throw new XKeySecServiceFailureException(xReiGen.getXML());
				if (!XKeySecOps.verifyRequest(xReiGen.getXML(), xReiGen.eltAuthUser_KeyAuth_Sig,abyteKeyAuth))
					throw new XKeySecServiceFailureException(xReiGen.getXML());
				if (!XKeySecOps.verifyRequest(xReiGen.getXML(), xReiGen.eltAuthUser_Pop_Sig,requestPublicKey))
					throw new XKeySecServiceFailureException(xReiGen.getXML());
				if (tp.getWorkMode().equalsIgnoreCase("CA"))
					keyresource.addKeyEntry(null,requestPublicKey,requestPublicKey.getAlgorithm(),strKeyName,null);
				
				keyresource.setItemValue("KeyBase64",KeyResource.Key2Base64(requestPublicKey),"KeyName",strKeyName);
				keyresource.setItemValue("KeyAlg",requestPublicKey.getAlgorithm(),"KeyName",strKeyName);
			}
			    // These fields are written on both paths before the status is decided;
			    // internalRegGen later compares its request against the TransactionID saved here.
			    keyresource.setItemValue("TransactionID",xReiGen.getTID(),"KeyName",strKeyName);
			    keyresource.setItemValue("PassPhrase",xReiGen.getPassPhrase() ,"KeyName",strKeyName);
			    keyresource.setItemValue("KeyUsage",xReiGen.getKeyUsage(),"KeyName",strKeyName);
			    
			    if (tp.getWorkMode().equalsIgnoreCase("CA"))
			    {
				    keyresource.setItemValue("Status","Valid","KeyName",strKeyName);
					// The resource is closed and reinitialised right after the status write,
					// before makeKeyInfo and the later lookups read from it.
					keyresource.closecon(); 
					keyresource.initialize();
					Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding,"Status");
					eltStatus.appendChild(docResponse.createTextNode("Valid"));
				if (xKeyInfo == null)
					xKeyInfo = new XKeySecOps().makeKeyInfo(xReiGen,docResponse,keyresource);
				Element eltKeyInfo = xKeyInfo.getElement();
				eltKeyBinding.appendChild(eltKeyInfo);
			
	            if (ops.locateElement(eltKeyInfo,"http://www.w3.org/2000/09/xmldsig#", "X509Data")==null)
	            {
	                x509Cert = keyresource.getX509Cert(xKeyInfo.getKeyName());
	               
	            }
	            else
	            {
	               Enumeration enumX509 =  xKeyInfo.enumX509Datas();
	               if (enumX509.hasMoreElements())
		           {
	            	   x509Cert =((X509Data)enumX509.nextElement()).getCertificate();
		           }
	            }		
	            // Of the requested parts, only ValidityInterval and KeyUsage are honoured. Both
	            // are appended after the loop, so ValidityInterval always comes before KeyUsage,
	            // and a name listed twice leaves only the element built last. For example, a
	            // request for KeyUsage and then ValidityInterval yields ValidityInterval followed
	            // by KeyUsage.
	            String [] respond = xReiGen.getResponds();
	            Element eltValInterval = null;
	            Element eltKeyUsage = null;
	            for (int i = 0; i<respond.length;i++)
	            {
	            	if ("ValidityInterval".equals(respond[i]))
	            	{
	            	eltValInterval = ops.createElementByExpandedName(docResponse,"xkms","http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","ValidityInterval");
				
					Element eltNotBefore = XKeySecOps.addXKMSElement(eltValInterval,"NotBefore");
					// If no certificate was found, this throws, and the general handler reports
					// Failure.
					String strNotBefore =ops.formatISODate(x509Cert.getNotBefore());
					eltNotBefore.appendChild(docResponse.createTextNode(strNotBefore));
					Element eltNotAfter = XKeySecOps.addXKMSElement(eltValInterval,"NotAfter");
					String strNotAfter = ops.formatISODate( x509Cert.getNotAfter());
					eltNotAfter.appendChild(docResponse.createTextNode(strNotAfter));
	            	}
	            	else if ("KeyUsage".equals(respond[i])) 
	            	{
	            		eltKeyUsage = ops.createElementByExpandedName(docResponse,"xkms","http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyUsage");
	            		// Usage is read back from the record written above, looked up by the key
	            		// info's name.
	            		String strKeyUsage =  keyresource.getItemValue("KeyUsage","KeyName",xKeyInfo.getKeyName());
	            		eltKeyUsage.appendChild(docResponse.createTextNode(strKeyUsage));
  				}	
	            }
	            if (eltValInterval != null) eltKeyBinding.appendChild(eltValInterval);
	            if (eltKeyUsage != null) eltKeyBinding.appendChild(eltKeyUsage);
	            // Only the CA-mode server path sets a private key, so only it gets a Private
	            // element, which is appended to the root after KeyBinding and encrypted with the
	            // shared secret string.
	            if (returnPrivateKey !=null)
	            {
	            EncryptedKey ek = new EncryptedKey(returnPrivateKey);
	            String strAuth = strSharedSecret;
	            ek.setAuth(strAuth);
	            Element eltPrivate = XKeySecOps.addXKMSElement(eltReissueResult,"Private");
	            ek.encrypt(eltPrivate,docResponse);
	            }
				ops.setTextValue(eltResult,"Success", docResponse);	
				ops.dealNS(eltReissueResult);
			    }
			    else
			    {
					// Outside CA mode the record is left Pending, and the response carries no
					// Status, key info or private key.
					keyresource.setItemValue("Status","Pending","KeyName",strKeyName);
					keyresource.closecon(); 
					keyresource.initialize();
					ops.setTextValue(eltResult,"Pending",docResponse);	
					ops.dealNS(eltReissueResult);
			    }

		   } 
		   catch (XKeySecKeyResouceNotFoundException e)
		   {
			   ops.setTextValue(eltResult,"NoMatch", docResponse);	
		   }catch (Exception e)
		   {
			   e.printStackTrace();
			   ops.setTextValue(eltResult,"Failure", docResponse);	
		   }
		   try
		   {
				// Signing runs for every outcome; if it fails, the constructor throws
				// IllegalStateException rather than returning an unsigned document.
				new XKeySecOps().signResponse(docResponse,keyresource);
		   }
		   catch (Exception e) {e.printStackTrace(); throw new IllegalStateException("Reissue response could not be signed", e);}
	}
	/**
	 * Answers a follow-up reissue for an earlier stored record, after checking that the request's
	 * transaction ID matches the one saved for the key name. Pending and Invalid records get only
	 * a Status element and are signed and returned at once. Any other status is reported as Valid,
	 * with key info, the requested parts and, if the resource holds one, the stored private key
	 * encrypted with the stored shared secret.
	 */
	private void internalRegGen()
	{
		System.out.println("Trust Service is generating Reissue Response...");
		docResponse = DOMOps.createDocument();
		docResponse.createProcessingInstruction("xml","version=\"1.0\" encoding=\"UTF-8\"");
		Element eltReissueResult = XKeySecOps.addXKMSElement(docResponse,"ReissueResult");		
		eltReissueResult.setAttribute( "Id","ref_Signed");	
		Element eltResult = XKeySecOps.addXKMSElement(eltReissueResult,"Result");
		
		Element eltKeyBinding = XKeySecOps.addXKMSElement(eltReissueResult,"KeyBinding");
		try 
		{
			 String strKeyName = xReiGen.getXKeyName().getKeyName();
			 if (strKeyName ==null || "".equals(strKeyName))
			 throw new XKeySecServiceFailureException(xReiGen.getXML());
			 
			 String trasactionid = keyresource.getItemValue("TransactionID","KeyName",strKeyName);
			 // A mismatched ID fails before the TransactionID element is added, so that Failure
			 // response has an empty KeyBinding.
			 if (!trasactionid.equals(xReiGen.getTID()))
			 throw new XKeySecServiceFailureException(xReiGen.getXML());
			Element eltTID = XKeySecOps.addXKMSElement(eltKeyBinding,"TransactionID");
			ops.setTextValue(eltTID,xReiGen.getTID(), docResponse);	
		
			 
			if  (keyresource.getItemValue("KeyName","KeyName",strKeyName)==null)
			throw new XKeySecKeyResouceNotFoundException("No such key !");
			
			String keystatus = keyresource.getItemValue("Status","KeyName",strKeyName);
			
			Element eltStatus = XKeySecOps.addXKMSElement(eltKeyBinding,"Status");
			
			 // The comparison ignores case, but the canonical spelling is written; a stored
			 // "pending" is reported as Pending.
			 if (keystatus.equalsIgnoreCase("Pending"))
			 {
				eltStatus.appendChild(docResponse.createTextNode("Pending"));
				ops.setTextValue(eltResult,"Success", docResponse);	
				try {
					new XKeySecOps().signResponse(docResponse,keyresource);
					}
				catch (Exception e) {e.printStackTrace(); throw new IllegalStateException("Reissue response could not be signed", e);}
				// Returning here skips the signing at the end of the method, so the document is
				// signed only once.
				return;
			 }
			 if (keystatus.equalsIgnoreCase("Invalid"))
			 {
				eltStatus.appendChild(docResponse.createTextNode("Invalid"));
				ops.setTextValue(eltResult,"Success", docResponse);	
				try 
				{
					new XKeySecOps().signResponse(docResponse,keyresource);		
				}
				catch (Exception e) {e.printStackTrace(); throw new IllegalStateException("Reissue response could not be signed", e);}
				return;
			 }
	          
				// Any status other than Pending or Invalid, including an unexpected value, is
				// reported as Valid.
				eltStatus.appendChild(docResponse.createTextNode("Valid"));
				if (xKeyInfo == null)
					xKeyInfo = new XKeySecOps().makeKeyInfo(xReiGen,docResponse,keyresource);
				Element eltKeyInfo  = xKeyInfo.getElement();
				eltKeyBinding.appendChild(eltKeyInfo);
			
	            if (ops.locateElement(eltKeyInfo,"http://www.w3.org/2000/09/xmldsig#", "X509Data")==null)
	            {
	                x509Cert = keyresource.getX509Cert(xKeyInfo.getKeyName());
	               
	            }
	            else
	            {
	               Enumeration enumX509 =  xKeyInfo.enumX509Datas();
	               if (enumX509.hasMoreElements())
		           {
	            	   x509Cert =((X509Data)enumX509.nextElement()).getCertificate();
		           }
	            }		
	            String [] respond = xReiGen.getResponds();
	            Element eltValInterval = null;
	            Element eltKeyUsage = null;
	            for (int i = 0; i<respond.length;i++)
	            {
	            	if ("ValidityInterval".equals(respond[i]))
	            	{
	            	eltValInterval = ops.createElementByExpandedName(docResponse,"xkms","http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","ValidityInterval");
				
					Element eltNotBefore = XKeySecOps.addXKMSElement(eltValInterval,"NotBefore");
					String strNotBefore =ops.formatISODate(x509Cert.getNotBefore());
					eltNotBefore.appendChild(docResponse.createTextNode(strNotBefore));
					Element eltNotAfter = XKeySecOps.addXKMSElement(eltValInterval,"NotAfter");
					String strNotAfter = ops.formatISODate( x509Cert.getNotAfter());
					eltNotAfter.appendChild(docResponse.createTextNode(strNotAfter));
	            	}
	            	else if ("KeyUsage".equals(respond[i])) 
	            	{
	            		eltKeyUsage = ops.createElementByExpandedName(docResponse,"xkms","http://www.xmltrustcenter.org/xkms/docs/xkms-2001-10-31.xsd","KeyUsage");
	            		String strKeyUsage =  keyresource.getItemValue("KeyUsage","KeyName",xKeyInfo.getKeyName());
	            		eltKeyUsage.appendChild(docResponse.createTextNode(strKeyUsage));
  				}	
	            }
	            if (eltValInterval != null) eltKeyBinding.appendChild(eltValInterval);
	            if (eltKeyUsage != null) eltKeyBinding.appendChild(eltKeyUsage);
	            PrivateKey returnPrivateKey = null;
	           
	            // The private key is looked up by the key info's name, and the Private element
	            // with its encryption is added only when one is stored.
	            if  ((returnPrivateKey = keyresource.getPrivateKey(xKeyInfo.getKeyName(),null) )!=null)
	            {
	            	EncryptedKey ek = new EncryptedKey(returnPrivateKey);
	            	String strAuth = keyresource.getItemValue("SharedSecret","KeyName",xKeyInfo.getKeyName());
	            	ek.setAuth(strAuth);
	            	Element eltPrivate = XKeySecOps.addXKMSElement(eltReissueResult,"Private");
	            	ek.encrypt(eltPrivate,docResponse);
	            }
				ops.setTextValue(eltResult,"Success", docResponse);	
				ops.dealNS(eltReissueResult);
				
		   } 
		   catch (XKeySecKeyResouceNotFoundException e)
		   {
			   ops.setTextValue(eltResult,"NoMatch", docResponse);	
		   }catch (Exception e)
		   {
			   e.printStackTrace();
			   ops.setTextValue(eltResult,"Failure", docResponse);	
		   }
		   try
		   {
				new XKeySecOps().signResponse(docResponse,keyresource);
		   }
		   catch (Exception e) {e.printStackTrace(); throw new IllegalStateException("Reissue response could not be signed", e);}
		
	}
}
