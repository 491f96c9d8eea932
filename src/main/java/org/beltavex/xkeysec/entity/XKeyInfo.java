/*
 * Models a KeyInfo element both ways: it is built from fields and rendered into a DOM document, or
 * parsed from an existing element. Parsing passes each child element to a handler looked up by
 * local name in htHandlers. The handlers fill the key name, retrieval method, key value and
 * X509Data list, and the KeyValue handler recurses into its first child element. Each setter
 * clears the cached eltKeyInfo, so getElement rebuilds it on the next call.
 */
package org.beltavex.xkeysec.entity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.EncodingDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XKeyInfo represents the ds:KeyInfo element in an XML signature.
 * It holds an optional key name, key value, retrieval method and
 * a list of X509Data entries.
 */
public class XKeyInfo implements EncodingDefinitions, DigSigDefinitions{
	private static DOMOps ops=DOMOps.getInstance();
	Document doc = null;
	/**
	 * Maps a local name to its handler and is filled by init in both constructors; a name not
	 * listed there is ignored during parsing.
	 */
	Hashtable htHandlers = new Hashtable();
    XKeyValue keyValue=null;
	XRetrievalMethod retrievalMethod=null;
	Element eltKeyInfo=null;
	String strKeyName=null;
	/**
	 * Stays null until the first X509Data is added or parsed; readers treat null as an empty list.
	 */
	public Vector vtX509Datas=null;
		
	/**
	 * return [classname:KeyName]
	 */
	public String toString() {
	    return "[" + getClass().getName() + ":" +
	        strKeyName + "]";
	}
	
	public synchronized Enumeration enumX509Datas() {
		if (vtX509Datas == null) {
			// An empty enumeration rather than null lets callers such as getCertChainFromKeyInfo
			// loop without a null check.
			return new Enumeration() {
				public boolean hasMoreElements() {
					return false;
				}

				public Object nextElement() throws NoSuchElementException {
					throw new NoSuchElementException();
				}
			};
		}
		return vtX509Datas.elements();
	}
	public synchronized void clearX509Datas() {
		vtX509Datas=null;
	    eltKeyInfo=null;	    
	}
	public synchronized void addX509(X509Certificate x509cert) throws CertificateException {
		if(vtX509Datas==null)
			vtX509Datas=new Vector();
		vtX509Datas.addElement(new X509Data(x509cert));
		eltKeyInfo=null;	
	}
	public void setRetrievalMethod(XRetrievalMethod vRetrievalMethod) {
		retrievalMethod=vRetrievalMethod;
		eltKeyInfo=null;
	}
	public synchronized void setKeyName(String vKeyName) {
		strKeyName=vKeyName;
		eltKeyInfo=null;
	}
	
	public synchronized String getKeyName() {
		return strKeyName;
	}
	
	public synchronized void setKeyValue(XKeyValue vkeyValue) {
		keyValue=vkeyValue;
		eltKeyInfo=null;
	}

	public synchronized XRetrievalMethod getRetrievalMethod() {
	    return retrievalMethod;
	}
	public synchronized XKeyValue getXKeyValue() {	    
	    return keyValue;
	}

	public synchronized XKeyValue getKeyValue() {	    
	    return keyValue;
	}

	public synchronized PrivateKey getAsPrivateKey() throws
	   NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		return keyValue==null? null : keyValue.getAsPrivateKey();
	}
	
	public synchronized PublicKey getAsPublicKey() throws
       NoSuchAlgorithmException, InvalidKeyException, InvalidKeySpecException {
		return keyValue==null? null : keyValue.getAsPublicKey();
	}

	/**
	 * Builds a new KeyInfo element in doc with its children in a fixed order: retrieval method,
	 * key name, key value, then each X509Data in list order. X509Data elements are deep-copied
	 * into this document with importNode before they are appended, so a source element from
	 * another document is accepted.
	 */
	private synchronized void makeElement() {
	    eltKeyInfo =ops.createElementByExpandedName(doc, "ds", "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
	    Element eltTemp=null;
	    
	    if (retrievalMethod != null) {
	        eltTemp = retrievalMethod.getElement();
	        eltKeyInfo.appendChild(eltTemp);
	    }
	    
	    if (strKeyName != null) {
	    	eltTemp =ops.appendElementByExpandedName(eltKeyInfo, "http://www.w3.org/2000/09/xmldsig#", "ds", "KeyName");
	    	Text text = doc.createTextNode(strKeyName);
	        eltTemp.appendChild(text);
	    }	    
	    if (keyValue != null) {
	        eltTemp = keyValue.getElement();
	        eltKeyInfo.appendChild(eltTemp);
	    }	    
	    if (vtX509Datas != null) {		
		    for (int i = 0; i < vtX509Datas.size(); i++) {
				eltTemp = ((X509Data)vtX509Datas.elementAt(i)).getElement();
				eltKeyInfo.appendChild(eltKeyInfo.getOwnerDocument().importNode(eltTemp,true));
		    }
		}    
    }

	public  Element getElement()  {
		if (eltKeyInfo == null)
		    makeElement();
		return eltKeyInfo;
	}
	
	abstract class KeyInfoHandler {
	    abstract void handle(Element element);
	}
	
	/**
	 * Matches on local name only, ignoring the namespace; names with no handler are skipped.
	 */
	private void dispatch(Element element) {
		String strElementName =ops.getLocalName(element);
		KeyInfoHandler workKeyInfoHandler=(KeyInfoHandler)htHandlers.get(strElementName);
		if(workKeyInfoHandler!=null)
			workKeyInfoHandler.handle(element);
	}		
	/**
	 * Takes only the first text child as the key name, so a CDATA-only name is skipped and text
	 * split by a comment keeps just its first piece. With no text child, strKeyName is left
	 * unchanged.
	 */
	class KeyNameHandler extends KeyInfoHandler {
	    void handle(Element element) {
			Text text=null; 
			NodeList childNodeList = element.getChildNodes();
			for (int i=0; i < childNodeList.getLength(); i++) {
			    if (childNodeList.item(i).getNodeType() == Node.TEXT_NODE) {
					text =(Text) childNodeList.item(i);
					break;
			    }
			}
			if (text != null) {			    		    
					strKeyName=text.getNodeValue();
			}
	    }
	}
	
	/**
	 * Dispatches only the first child element, for example RSAKeyValue, through the same handler
	 * table; any further children are ignored.
	 */
	class KeyValueHandler extends KeyInfoHandler {
	    void handle(Element element) {
			Element tempElement=null; 
			NodeList childNodeList = element.getChildNodes();
			for (int i=0; i < childNodeList.getLength(); i++) {
			    if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
			        tempElement =(Element) childNodeList.item(i);
			        break;
			    }
			}
			if (tempElement != null) {			    		    
			        dispatch(tempElement);
			}
	    }
	}
	
	class RetrievalMethodHandler extends KeyInfoHandler {
	    void handle(Element element) {
			Element transformsElement=null; 
			NodeList childNodeList = element.getChildNodes();
			for (int i=0; i < childNodeList.getLength(); i++) {
			    if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
			        transformsElement =(Element) childNodeList.item(i);
			        break;
			    }
			}
			// Kept only when the element has a child element or a URI attribute; an empty
			// RetrievalMethod is dropped.
			if (transformsElement != null || element.hasAttribute(ATTR_URI)) {
			        retrievalMethod=new XRetrievalMethod(element);			        
			}
	    }
	}
    /**
     * A later RSA, DSA or HMAC value replaces an earlier one, so the last key value in document
     * order wins.
     */
    class RSAKeyValueHandler extends KeyInfoHandler {
	    void handle(Element element) {
    			keyValue = new XRSAKeyValue(element);
	    }
	}    

    class DSAKeyValueHandler extends KeyInfoHandler {
	    void handle(Element element) {
    			keyValue = new XDSAKeyValue(element);
	    }
	}
	/**
	 * Entries accumulate in document order; one whose certificate fails to parse is printed, left
	 * out, and parsing goes on.
	 */
	class X509DataHandler extends KeyInfoHandler {
	    void handle(Element element) {
	        try {
	    	    	if (vtX509Datas == null) {
	    		    	vtX509Datas = new Vector();	            
	    	    	}
	    	    	vtX509Datas.addElement(new X509Data(element));
	        } catch (CertificateException cex) {
	        		cex.printStackTrace();
	        }
	    }
	}

	class HMACKeyValueHandler extends KeyInfoHandler {
	    void handle(Element element) {
    			keyValue = new XHMACKeyValue(element);
	    }
	}

	public XKeyInfo(Document vdoc) {
		doc=vdoc;
	    init();
	}

	/**
	 * The parsed element becomes the cached element, so getElement returns it as is until a setter
	 * clears it. init has to run before the loop because dispatch looks handlers up in htHandlers.
	 */
	public XKeyInfo(Element element) {
		eltKeyInfo = element;
		doc=eltKeyInfo.getOwnerDocument();
		init();
		Element tempElement=null;
		NodeList childNodeList = element.getChildNodes();
		for (int i=0; i < childNodeList.getLength(); i++) {
		    if (childNodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
		        tempElement =(Element) childNodeList.item(i);		        
		        dispatch(tempElement);
		    }
		}
		
	}
    
	private void init() {
		htHandlers.put("KeyName", new KeyNameHandler());
		htHandlers.put("KeyValue", new KeyValueHandler());
		htHandlers.put("RetrievalMethod", new RetrievalMethodHandler());
	    htHandlers.put("RSAKeyValue", new RSAKeyValueHandler()); 
	    htHandlers.put("DSAKeyValue", new DSAKeyValueHandler()); 
	    htHandlers.put("X509Data", new X509DataHandler()); 
	    htHandlers.put("HMACKeyValue", new HMACKeyValueHandler());	    
	}
	/**
	 * Null when no key value was set or parsed.
	 */
	public String getAlgorithm() {
	    if (keyValue != null)
	        return keyValue.getAlgorithm();
	    return null;
	}
}
