/*
 * Sends an XKeySec request document inside a SOAP envelope to a URL and turns the reply body back
 * into a standalone Document. sendRequest checks the request's secure-transport demand against
 * blnIsSecure, then passes the request XML to call, which builds the SOAP message, posts it over a
 * SAAJ connection and extracts the first element of the reply body. The URL and its derived
 * security flag are shared state that the constructors and setURL keep in step.
 */
package org.beltavex.xkeysec.client.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.SOAPBodyElement;
import org.beltavex.xkeysec.client.message.XKeySecRequest;
import org.beltavex.xkeysec.client.message.XKeySecResponse;
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SOAP transport for XKeySec message
 */
public class XKeySecTransportSOAP implements XKeySecTransport {
	/**
	 * Every change goes through a constructor or setURL, so blnIsSecure is recomputed with it.
	 */
	private URL url = null;
	private String strMethodName = null;
	private String strWebServiceName = null;
	private boolean blnIsSecure = false;
	/**
	 * vurl must not be null, because checkSecure calls getProtocol on it.
	 */
	public XKeySecTransportSOAP(URL vurl,String vServiceName,String vMethodName){
		url = vurl;
		strMethodName = vMethodName;
		strWebServiceName = vServiceName;
		blnIsSecure = checkSecure(vurl);
	}
	
	public XKeySecTransportSOAP(URL vurl,String vMethodName){
		url = vurl;
		strMethodName = vMethodName;
		blnIsSecure = checkSecure(vurl);
	}
	
	public void setURL(URL vurl){
		url = vurl;
		blnIsSecure = checkSecure(vurl);
	}
	
	public void setMethodName(String vMethodName){
		strMethodName = vMethodName;
	}	
	
	public void setWebServiceName(String vServiceName){
		strWebServiceName = vServiceName;
	}		 
	/**
	 * POST this request to the provided URL
	 * @param xRequest
	 * 			xml request
	 * @return 
	 * 			xml response
	 * @throws Exception
	 */
	public XKeySecResponse sendRequest(XKeySecRequest xRequest) throws IOException, XmlMessageException, Exception{
		// The check runs before any network traffic, so a request that needs secure transport and
		// is aimed at an http URL fails here with XmlMessageException.
		if ((xRequest.isSecureTransportRequired()) && (!blnIsSecure)){
			throw new XmlMessageException("HTTP is not secure");
		}
		Document docResponse = this.call(xRequest.getXML());
		return  xRequest.makeResponse(docResponse);
	}
	
	public org.w3c.dom.Document call(org.w3c.dom.Document doc) throws IOException, XmlMessageException, Exception{
		Document docRes = null;
		 try {
			 System.out.println("Sending the Request...");
			 if(url==null){
				 throw new XmlMessageException("The URL for Web Service Site Can't be Null!");
			 } 
			 
			 // The method name is only checked, never sent, so call fails until some name is set.
			 if(strMethodName==null){
				 throw new XmlMessageException("The Name for Method Can't be Null!");
			 }
			 
			 MessageFactory messageFactory = MessageFactory.newInstance();			 
			 SOAPMessage msg = messageFactory.createMessage();				
			 SOAPBody body = msg.getSOAPPart().getEnvelope().getBody();
			 // The request root is serialized to UTF-8 bytes so the Axis SOAPBodyElement can parse
			 // it from a stream into a body child.
			 ByteArrayInputStream ins=new ByteArrayInputStream(DOMOps.nodeToString(doc.getDocumentElement()).getBytes("UTF-8"));
             
             // wrap the request document as the SOAP body content
             SOAPBodyElement bodyElt = new SOAPBodyElement(ins);
             body.addChildElement(bodyElt);

             System.out.println(DOMOps.nodeToString(doc.getDocumentElement()));
			 System.out.println(msg.getSOAPPart().getEnvelope().getBody().toString());
			 SOAPConnectionFactory connFactory = SOAPConnectionFactory.newInstance();	
			 SOAPConnection con = connFactory.createConnection(); 			 
	         // Blocking exchange: the message is posted to url and the reply message is returned.
	         SOAPMessage resMsg = con.call(msg,url);
	         String s = resMsg.getSOAPPart().getEnvelope().getBody().toString();
             System.out.println("------------------------------收到的报文………………………………………………………………………………………………");
			 System.out.println(s);
			 System.out.println("------------------------------………………………………………………………………………………………………");
             // The reply body is turned into text and parsed again so it can be navigated with
             // plain DOM calls.
             Document soapdoc =DOMOps.StringToDocument(s,true);
			 System.out.println(DOMOps.nodeToString(soapdoc));
			 // the response document is the first child of the SOAP body
			 Element soapbody=(Element)soapdoc.getDocumentElement().getFirstChild();
			 // Serializing and reparsing detaches the element into a new Document with that
			 // element as its root. If either helper fails it returns null, so call can return
			 // null.
			 docRes = Bytes2Dom(Dom2Bytes(soapbody));
			 
			 System.out.println("Response is arriving...");
			 System.out.println(DOMOps.nodeToString(docRes));
			 return docRes;
		 }catch(Exception e){
			 e.printStackTrace();
			 throw e;
		 }
	}
	
	private boolean checkSecure(URL vurl){
		// Only the exact protocol string https counts as secure, so http and any other protocol
		// give false.
		if("https".equals(vurl.getProtocol())) return true;
		else return false;
	}
	
	/**
	 * Decodes with the platform default charset, matching Dom2Bytes. Any failure, including a null
	 * array, is printed and turned into a null result.
	 */
	public Document Bytes2Dom(byte[] abyteSource){
		try{
			return DOMOps.StringToDocument(new String( abyteSource), true);
		}catch(Exception e){
			System.out.println(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Encodes with the platform default charset rather than UTF-8. Failures are printed and yield
	 * null.
	 */
	public byte[] Dom2Bytes (Node doc){
		try{
			return DOMOps.nodeToString(doc).getBytes();
		}catch(Exception e){
			System.out.println(e.getMessage());
			return null;
		}
	}
}
