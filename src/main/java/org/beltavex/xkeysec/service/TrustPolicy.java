/*
 * Holds the service's trust policy. The constructor reads workmode, validity, keyspace, keyalg,
 * consign and revoke from the first XKMSService element and keeps the parsed Document. Each setter
 * updates its field and the matching element's text in that Document. Nothing reaches disk until
 * save() writes the whole Document back over the file it came from, so callers set values first
 * and then save.
 */
package org.beltavex.xkeysec.service;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.beltavex.xkeysec.definitions.XKMSDefinitions;
import org.beltavex.xkeysec.ops.DOMOps;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 安全策略读取类:
 *   从 XML 文件的 XKMSService 元素中读取以下策略项，
 *   修改后可保存回同一文件
 *      workmode
 *      validity
 *      keyspace
 *      keyalg
 *      consign
 *      revoke
 */
public class TrustPolicy implements XKMSDefinitions {

    // 策略文件路径
    String strPolicyFile;

    // CA or RA
    private String workMode;
    // 证书过期期限
    private int validity_month;          //月份为单位
    // 密钥长度
    private int intKeySpace;
    // 加密算法
    private String keyAlg;

    private boolean blnConsign;
    private boolean blnRevoke;

    private Properties props;

    /**
     * Kept for the object's lifetime so setters can edit the parsed tree in place and save can
     * write it out.
     */
    private Document doc;

    //DOM Node
    private Element workModeelt;
    private Element monthelt;
    private Element keyspaceelt;
    private Element keyalgelt;
    private Element consignelt;
    private Element revokeelt;

    public TrustPolicy(String vPolicyFile) throws Exception {
        DocumentBuilder db = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        db = dbf.newDocumentBuilder();
        File file = new File(vPolicyFile);
        doc = db.parse(file);

        Element ser = (Element) doc.getDocumentElement().getElementsByTagName("XKMSService").item(0);
        workMode = this.getElementvalue(ser, "workmode");
        // Integer.parseInt throws NumberFormatException for an empty or non-numeric validity or
        // keyspace, so construction fails instead of defaulting.
        validity_month = Integer.parseInt(this.getElementvalue(ser, "validity"));
        intKeySpace = Integer.parseInt(this.getElementvalue(ser, "keyspace"));
        keyAlg = getElementvalue(ser, "keyalg");
        // Only the exact text "TRUE" sets the flag, so "true" or an empty element reads as false.
        // The setters write "TRUE" or "FALSE" to match.
        if ("TRUE".equals(getElementvalue(ser, "consign"))) {
            blnConsign = true;
        } else {
            blnConsign = false;
        }

        if ("TRUE".equals(getElementvalue(ser, "revoke"))) {
            blnRevoke = true;
        } else {
            blnRevoke = false;
        }
        // Recorded only after every read succeeds, and save writes back to this same path.
        strPolicyFile = vPolicyFile;
    }

    public String getWorkMode() {
        return workMode;
    }

    public int getValidity() {
        return validity_month;
    }

    public int getKeySpace() {
        return intKeySpace;
    }

    public String getKeyAlg() {
        return keyAlg;
    }

    public boolean isConsign() {
        return blnConsign;
    }

    public boolean isRevoke() {
        return blnRevoke;
    }

    public void setWorkMode(String vWorkMode) {
        workMode = vWorkMode;
        // The element is found by tag name across the whole document, taking the first match in
        // document order.
        this.setNodevalue(doc.getElementsByTagName("workmode").item(0), workMode);
    }

    public void setValidity(int vMonth) {
        validity_month = vMonth;
        // Example: setValidity(24) stores 24 and turns <validity>12</validity> into
        // <validity>24</validity>, in memory only.
        this.setNodevalue(doc.getElementsByTagName("validity").item(0),
                String.valueOf(vMonth));
    }

    public void setKeySpace(int vKeySpace) {
        intKeySpace = vKeySpace;
        this.setNodevalue(doc.getElementsByTagName("keyspace").item(0),
                String.valueOf(vKeySpace));
    }

    public void setKeyAlg(String vKeyAlg) {
        keyAlg = vKeyAlg;
        this.setNodevalue(doc.getElementsByTagName("keyalg").item(0), vKeyAlg);
    }

    public void setConsign(boolean vConsign) {
        blnConsign = vConsign;
        if (vConsign) {
            this.setNodevalue(doc.getElementsByTagName("consign").item(0), "TRUE");
        } else {
            this.setNodevalue(doc.getElementsByTagName("consign").item(0), "FALSE");
        }

    }

    public void setRevoke(boolean vRevoke) {
        blnRevoke = vRevoke;
        if (vRevoke) {
            this.setNodevalue(doc.getElementsByTagName("revoke").item(0), "TRUE");
        } else {
            this.setNodevalue(doc.getElementsByTagName("revoke").item(0), "FALSE");
        }
    }

    public void save() throws Exception {
        try (FileOutputStream fos = new FileOutputStream(strPolicyFile)) {
            // Overwrites the file with the serialized Document. getBytes() uses the platform
            // default charset, and try-with-resources closes the stream even if the write fails.
            fos.write(DOMOps.nodeToString(doc).getBytes());
        }
    }

    /**
     * Finds the first matching descendant and takes its first child's text, giving "" for an empty
     * element or a null node value.
     */
    public String getElementvalue(Element doc, String NodeName) {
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

    public void setNodevalue(Node node, String nodevalue) {

        // Only the first child is replaced, so text content is swapped for the new text node. An
        // element with no children gets a new text node appended.
        if (node.getChildNodes().getLength() > 0) {

            node.replaceChild(node.getOwnerDocument().createTextNode(nodevalue), node.getFirstChild());
        } else {

            node.appendChild(node.getOwnerDocument().createTextNode(nodevalue));

        }
    }

}
