/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.syntax.enc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * What XML Encryption's encrypted items share: Type, EncryptionMethod and CipherData.
 */
public abstract class XEncryptedItem {

    /** Namespace of XML Encryption. */
    public static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

    private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

    private String type;

    private String encryptionMethod;

    private XCipherData cipherData;

    public void setType(String type) {
        this.type = type;
    }

    public void setEncryptionMethod(String algorithm) {
        this.encryptionMethod = algorithm;
    }

    public void setCipherData(XCipherData cipherData) {
        this.cipherData = cipherData;
    }

    /** Sets the cipher value of the cipher data set before. */
    public void setCipherValue(String cipherValue) {
        cipherData.setCipherValue(cipherValue);
    }

    /** Builds the xenc element named localName with its Type, EncryptionMethod and CipherData. */
    protected Element toElement(Document doc, String localName) {
        Element item = doc.createElementNS(XENC_NS, "xenc:" + localName);
        item.setAttributeNS(XMLNS_NS, "xmlns:xenc", XENC_NS);
        item.setAttribute("Type", type);
        Element method = doc.createElementNS(XENC_NS, "xenc:EncryptionMethod");
        method.setAttribute("Algorithm", encryptionMethod);
        item.appendChild(method);
        Element data = doc.createElementNS(XENC_NS, "xenc:CipherData");
        Element value = doc.createElementNS(XENC_NS, "xenc:CipherValue");
        value.appendChild(doc.createTextNode(cipherData.getCipherValue()));
        data.appendChild(value);
        item.appendChild(data);
        return item;
    }
}
