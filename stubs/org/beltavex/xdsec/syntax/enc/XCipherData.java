/* Stand-in for the maker's org.beltavex.xdsec library (not available): written from its callers. */
package org.beltavex.xdsec.syntax.enc;

/**
 * The cipher data of an encrypted item: its base64 cipher value.
 */
public class XCipherData {

    private String cipherValue = "";

    public XCipherData() {
    }

    public void setCipherValue(String cipherValue) {
        this.cipherValue = cipherValue;
    }

    public String getCipherValue() {
        return cipherValue;
    }
}
