package org.beltavex.xkeysec.client.message;

import java.security.PublicKey;

import org.beltavex.xkeysec.definitions.DigSigDefinitions;
import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.exception.XmlMessageException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;

/**
 * Base of client requests: subclasses fill docRequest and override makeResponse, which returns
 * null here.
 */
public class XKeySecRequest implements DigSigDefinitions, XKMSDefinitions {
  /**
   * outlet for the request SOAP message
   */
  Document docRequest;

  String[] astrResponds;

  String strRequestKeyName;

  PublicKey requestKeyValue;

  DOMOps ops = DOMOps.getInstance();

  String strRequestTID;

  /**
   * Passed by XKeySecReissueResponse to its superclass constructor.
   */
  String CertFile=null;

  public XKeySecRequest() {
  }

  /**
   *  xml body of the SOAP message
   * @return Document
   */
  public Document getXML() throws
      XmlMessageException {
    return docRequest;
  }

  /**
   * set the certFile
   * @param cert cert's filename
   */
  public void setVerifyCert(String cert){
    // A null argument leaves the previous certificate file in place.
    if (cert!=null)
      CertFile=cert;
  }

  /**
   * builds the response for this request; the base returns null
   * @return XKeySecResponse
   */
  public XKeySecResponse makeResponse(Document response)throws
      Exception {
    return null;
  }

  /**
   * used for tell the above layer if it need link layer security,here
   * returns false
   */
  public boolean isSecureTransportRequired() {
    return false;

  }

}
