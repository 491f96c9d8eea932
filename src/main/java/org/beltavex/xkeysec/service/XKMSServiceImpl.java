/*
 * Serves the six XKMS operations over one KeyResource built at construction from Config.xml in the
 * user's home directory. Every operation follows the same path. It takes the first Element of the
 * input Vector and rebuilds it from its string form. The matching request class parses it, and the
 * matching response class builds a reply against the shared KeyResource. That reply is rebuilt the
 * same way, and its root Element is returned as the only item of a new Vector. Exceptions are
 * printed and rethrown.
 */
package org.beltavex.xkeysec.service;

import java.io.FileOutputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.beltavex.xdsec.util.DOMWriter;
import org.beltavex.xkeysec.ops.DOMOps;
import org.beltavex.xkeysec.service.message.XKeySecServiceLocRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceLocate;
import org.beltavex.xkeysec.service.message.XKeySecServiceRecover;
import org.beltavex.xkeysec.service.message.XKeySecServiceRecoverRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceRegister;
import org.beltavex.xkeysec.service.message.XKeySecServiceRegisterRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceReissue;
import org.beltavex.xkeysec.service.message.XKeySecServiceReissueRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceRevoke;
import org.beltavex.xkeysec.service.message.XKeySecServiceRevokeRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceValRes;
import org.beltavex.xkeysec.service.message.XKeySecServiceValidate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XKMSServiceImpl implements XKMSService {


    /**
     * Created once in the constructor and shared by every request; being public, other code can
     * reach the same instance.
     */
    public KeyResource keyresource;

    public XKMSServiceImpl() throws Exception {

        try {
            Document doc = null;
            // Parse the configure file of XKMS.
            DocumentBuilder db = null;
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            db = dbf.newDocumentBuilder();

            // Reads Config.xml, not the XKMS_Config.xml that ServiceControl defaults to, and this
            // path is also handed to KeyResource.
            String file = System.getProperty("user.home") + java.io.File.separator + "Config.xml";
            doc = db.parse(file);

            // keystore: 0: file, 1: password
            Vector keystore = new Vector();
            // Unlike ServiceControl, lookups search the whole document for the first element of
            // each name, not only under XKMSService.
            keystore.addElement(this.getNodeValue(doc, "keystorefile"));
            keystore.addElement(this.getNodeValue(doc, "keystorepassword"));
            // database: 0: driver, 1: url, 2: username, 3: dbpassword
            Vector database = new Vector();
            database.addElement(this.getNodeValue(doc, "drivers"));
            database.addElement(this.getNodeValue(doc, "url"));
            database.addElement(this.getNodeValue(doc, "username"));
            database.addElement(this.getNodeValue(doc, "databasepassword"));
            String keyname = this.getNodeValue(doc, "sigKeyName");
            // If any required element is missing, getNodeValue throws and the constructor prints
            // and rethrows, so no instance exists without a KeyResource.
            keyresource = new KeyResource(keystore, database, file, keyname);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    public Vector Locate(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            // The console message and marker file write run before the request is read, so they
            // happen even for malformed input.
            this.printReceive();
            //转换入口消息
            Element doc = (Element) vectorIn.firstElement();
            // Serializing and reparsing gives the request its own Document, detached from the
            // caller's tree, before the message class reads it.
            Document docLoc = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            //解析消息
            XKeySecServiceLocate xLocate = new XKeySecServiceLocate(docLoc);
            //返回消息
            XKeySecServiceLocRes xLocRes = new XKeySecServiceLocRes(xLocate, keyresource);
            Document docLocRes = xLocRes.getXML();
            // The response is rebuilt the same way, so the returned Element belongs to a new
            // Document, not the one the response object built.
            docLocRes = DOMOps.StringToDocument(DOMOps.nodeToString(docLocRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            vectorOut.addElement(docLocRes.getDocumentElement());
            // The response XML is echoed to standard output here and in every other operation
            // except Validate.
            System.out.println(DOMWriter.nodeToString((Element) vectorOut.firstElement()));
            this.printSend();
        } catch (Exception Loce) {
            Loce.printStackTrace();
            // Rethrown after printing so the caller sees the failure; no Vector is returned in
            // that case.
            throw Loce;
        }
        return vectorOut;
    }

    public Vector Validate(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            this.printReceive();
            //转换入口消息
            Element doc = (Element) vectorIn.firstElement();
            Document docVal = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            //解析消息
            XKeySecServiceValidate xValidate = new XKeySecServiceValidate(docVal);
            //返回消息
            XKeySecServiceValRes xValRes = new XKeySecServiceValRes(xValidate, keyresource);
            Document docValRes = xValRes.getXML();
            docValRes = DOMOps.StringToDocument(DOMOps.nodeToString(docValRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            // Validate returns its response without echoing it to the console.
            vectorOut.addElement(docValRes.getDocumentElement());
            this.printSend();
        } catch (Exception vale) {
            vale.printStackTrace();
            throw vale;
        }


        return vectorOut;

    }

    public Vector Register(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            this.printReceive();
            Element doc = (Element) vectorIn.firstElement();
            Document docReg = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            // Register, Recover, Revoke and Reissue repeat Locate's steps, differing only in their
            // request and response classes.
            XKeySecServiceRegister xRegGen = new XKeySecServiceRegister(docReg);
            XKeySecServiceRegisterRes xRegRes = new XKeySecServiceRegisterRes(xRegGen, keyresource);
            Document docRegRes = xRegRes.getXML();
            docRegRes = DOMOps.StringToDocument(DOMOps.nodeToString(docRegRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            vectorOut.addElement(docRegRes.getDocumentElement());
            System.out.println(DOMWriter.nodeToString((Element) vectorOut.firstElement()));
            this.printSend();
        } catch (Exception rege) {
            rege.printStackTrace();
            throw rege;
        }

        return vectorOut;
    }

    public Vector Recover(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            this.printReceive();
            Element doc = (Element) vectorIn.firstElement();
            Document docRec = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            XKeySecServiceRecover xRecGen = new XKeySecServiceRecover(docRec);
            XKeySecServiceRecoverRes xRecRes = new XKeySecServiceRecoverRes(xRecGen, keyresource);
            Document docRecRes = xRecRes.getXML();
            docRecRes = DOMOps.StringToDocument(DOMOps.nodeToString(docRecRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            vectorOut.addElement(docRecRes.getDocumentElement());
            System.out.println(DOMWriter.nodeToString((Element) vectorOut.firstElement()));
            this.printSend();
        } catch (Exception rece) {
            rece.printStackTrace();
            throw rece;
        }

        return vectorOut;
    }

    /**
     * Revocation itself is decided inside XKeySecServiceRevokeRes, using the shared KeyResource.
     */
    public Vector Revoke(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            this.printReceive();
            Element doc = (Element) vectorIn.firstElement();
            Document docRev = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            XKeySecServiceRevoke xRevGen = new XKeySecServiceRevoke(docRev);
            XKeySecServiceRevokeRes xRevRes = new XKeySecServiceRevokeRes(xRevGen, keyresource);
            Document docRevRes = xRevRes.getXML();
            docRevRes = DOMOps.StringToDocument(DOMOps.nodeToString(docRevRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            vectorOut.addElement(docRevRes.getDocumentElement());
            System.out.println(DOMWriter.nodeToString((Element) vectorOut.firstElement()));
            this.printSend();
        } catch (Exception reve) {
            reve.printStackTrace();
            throw reve;
        }

        return vectorOut;
    }

    public Vector Reissue(Vector vectorIn) throws Exception {
        Vector vectorOut = new Vector();
        try {
            this.printReceive();
            Element doc = (Element) vectorIn.firstElement();
            Document docRei = DOMOps.StringToDocument(DOMOps.nodeToString(doc), true);
            XKeySecServiceReissue xReiGen = new XKeySecServiceReissue(docRei);
            XKeySecServiceReissueRes xReiRes = new XKeySecServiceReissueRes(xReiGen, keyresource);
            Document docReiRes = xReiRes.getXML();
            docReiRes = DOMOps.StringToDocument(DOMOps.nodeToString(docReiRes.getDocumentElement()), true);
            vectorOut.removeAllElements();
            vectorOut.addElement(docReiRes.getDocumentElement());
            System.out.println(DOMWriter.nodeToString((Element) vectorOut.firstElement()));
            this.printSend();
        } catch (Exception reie) {
            reie.printStackTrace();
            throw reie;
        }

        return vectorOut;
    }

    private void printReceive() {
        try {
            // 把一个标记字节写入 d:diei.txt
            FileOutputStream file = new FileOutputStream("d:diei.txt");
            file.write(38848);
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("The Service receiving is the Request...");
    }

    private void printSend() {
        System.out.println("The Service is sending the Response...");
        System.out.println("-------------");
        // Four empty lines after the separator keep consecutive request logs apart on the console.
        for (int i = 0; i < 4; i++) {
            System.out.println("");
        }
    }

    private String getNodeValue(Document doc, String NodeName) {
        // Document-wide form of the lookup in ServiceControl. It returns the first matching
        // element's first child text, or "" when the element is empty or that child has no value,
        // and throws NullPointerException when the tag is absent.
        Node node = doc.getElementsByTagName(NodeName).item(0);
        String value;
        if (node.getChildNodes().getLength() > 0) {
            Node child = node.getChildNodes().item(0);
            value = child.getNodeValue();
            if (value == null) value = "";
        } else {
            value = "";
        }

        return value;

    }

}
