/*
 * Builds the signed Locate response for a Locate request. The constructor stores the request and
 * KeyResource and builds the whole document immediately, so getXML returns the finished result
 * right after construction. LocateResult carries the copied TransactionID and a Result of Success,
 * NoMatch or Failure, plus Answer and Status elements only on success. The document is then signed
 * through XKeySecOps.signResponse. A signing failure makes the constructor throw
 * IllegalStateException.
 */
package org.beltavex.xkeysec.service.message;

import org.beltavex.xdsec.util.DOMWriter;
import org.beltavex.xkeysec.entity.XKMSKeyName;
import org.beltavex.xkeysec.entity.XKeyInfo;
import org.beltavex.xkeysec.exception.XKeySecKeyResouceNotFoundException;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.KeyResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKeySecServiceLocRes extends XKeySecServiceResponse {
    private XKeySecServiceLocate xLocate = null;

    private Document docResponse = null;

    private String strResultCode = null;

    private XKeyInfo xKeyInfo;

    static DOMOps ops = DOMOps.getInstance();

    private static DOMWriter domPrinter;
    
    public XKeySecServiceLocRes(XKeySecServiceLocate vLocate,KeyResource kr) throws Exception {
        this.xLocate= vLocate;
        // keyresource, a field inherited from the superclass, must be set before internalLocRes
        // runs, because the build reads it.
        this.keyresource = kr;
        internalLocRes();
    }

    public Document getXML() {
        return docResponse;
    }

    private void internalLocRes() {
    	System.out.println("Trust Service is generating Locate Response Message...");
        docResponse = DOMOps.createDocument();
        docResponse.createProcessingInstruction("xml", "version=\"1.0\" encoding=\"UTF-8\"");

        Element eltLocateResult = XKeySecOps.addXKMSElement(docResponse, "LocateResult");
        // This Id is the target of the "#ref_Signed" reference that signResponse signs, so the
        // signature covers LocateResult and its children.
        eltLocateResult.setAttribute("Id", "ref_Signed");
        Element eltTID = XKeySecOps.addXKMSElement(eltLocateResult, "TransactionID");
        eltTID.appendChild(docResponse.createTextNode(xLocate.getTID()));

        // Result is created before the try, so it exists in every outcome and only its text
        // varies.
        Element eltResult = XKeySecOps.addXKMSElement(eltLocateResult, "Result");
        
        try {
              // if the name is not a known key name, try it as an X.509 DN
              if (keyresource.getItemValue("KeyName","KeyName",xLocate.getXKeyName().getKeyName())==null){
              	// A name that matches an X509DN entry replaces the request's key name with the
              	// value returned by that lookup, so makeKeyInfo and the Status lookup use it. A
              	// name that matches neither entry produces NoMatch.
              	if (keyresource.getItemValue("KeyName","X509DN",xLocate.getXKeyName().getKeyName())==null)
                   throw  new XKeySecKeyResouceNotFoundException("No such key !");            
                else xLocate.xKeyName = new XKMSKeyName(keyresource.getItemValue("KeyName","X509DN",xLocate.getXKeyName().getKeyName())); 
              }
                         
              
              xKeyInfo = new XKeySecOps().makeKeyInfo(xLocate,docResponse,keyresource);
              String keyStatus = keyresource.getItemValue("Status","KeyName",xLocate.getXKeyName().getKeyName());
              // Any status other than "Valid" (compared ignoring case), or none at all, produces
              // NoMatch. The throw comes before Answer and Status are added, so they are absent.
              if (keyStatus==null||!keyStatus.equalsIgnoreCase("Valid"))
              throw  new XKeySecKeyResouceNotFoundException("No such key !");
              
              Element eltAnswer = XKeySecOps.addXKMSElement(eltLocateResult, "Answer");
              Element eltKeyInfo = (xKeyInfo.getElement());
              eltAnswer.appendChild(eltKeyInfo); 
              
              Element eltStatus  =  XKeySecOps.addXKMSElement(eltLocateResult, "Status");
              ops.setTextValue(eltStatus, keyStatus, docResponse);
           
              
              ops.setTextValue(eltResult, "Success", docResponse);
              
              
              ops.dealNS(eltLocateResult);
          
        } catch(XKeySecKeyResouceNotFoundException e){
             ops.setTextValue(eltResult, "NoMatch", docResponse);
        } catch(Exception e){
          	 // Any other exception gives Failure, for example an unsupported key algorithm raised
          	 // by makeKeyInfo.
          	 ops.setTextValue(eltResult, "Failure", docResponse);
        }     
        
     
        try {
        	// Signing runs after both the success and the error branches, so NoMatch and Failure
        	// responses are signed too.
        	new XKeySecOps().signResponse(docResponse, keyresource);
     
        } catch (Exception e) {         
            e.printStackTrace();          
            docResponse = null;
            throw new IllegalStateException("Locate response could not be signed", e);
        }
       
       
    }

}
