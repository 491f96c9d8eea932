/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.syntax.enc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The xenc:EncryptedData structure.
 */
public class XEncryptedData extends XEncryptedItem {

    public XEncryptedData() {
    }

    /** Builds the xenc:EncryptedData element in doc (not yet placed in the tree). */
    public Element toElement(Document doc) {
        return toElement(doc, "EncryptedData");
    }
}
